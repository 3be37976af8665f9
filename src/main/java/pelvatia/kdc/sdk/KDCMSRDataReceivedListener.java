/*
 * Callback for magnetic stripe packets.
 */
package pelvatia.kdc.sdk;

public interface KDCMSRDataReceivedListener {

    void MSRDataReceived(KDCData data);
}
