/*
 * Callback for NFC packets and UHF tag lists.
 */
package pelvatia.kdc.sdk;

public interface KDCNFCDataReceivedListener {

    void NFCDataReceived(KDCData data);
}
