/*
 * Callback for barcode packets.
 */
package pelvatia.kdc.sdk;

public interface KDCBarcodeDataReceivedListener {

    void BarcodeDataReceived(KDCData data);
}
