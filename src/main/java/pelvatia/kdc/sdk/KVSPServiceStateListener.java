/*
 * Callback for state changes of the EzVSP service.
 */
package pelvatia.kdc.sdk;

public interface KVSPServiceStateListener {

    void onServiceStateChanged(KVSPServiceInfo info);
}
