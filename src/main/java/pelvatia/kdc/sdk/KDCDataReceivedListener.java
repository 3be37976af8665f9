/*
 * Callback for every packet the reader sends when no more specific data listener takes it.
 */
package pelvatia.kdc.sdk;

public interface KDCDataReceivedListener {

    void DataReceived(KDCData data);
}
