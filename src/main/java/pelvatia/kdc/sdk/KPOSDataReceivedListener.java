/*
 * Callback for unsolicited POS frames.
 */
package pelvatia.kdc.sdk;

public interface KPOSDataReceivedListener {

    void POSDataReceived(KPOSData data);
}
