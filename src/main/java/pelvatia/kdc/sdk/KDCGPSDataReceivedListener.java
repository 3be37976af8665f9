/*
 * Callback for GPS packets and for barcode packets that carry GPS data.
 */
package pelvatia.kdc.sdk;

public interface KDCGPSDataReceivedListener {

    void GPSDataReceived(KDCData data);
}
