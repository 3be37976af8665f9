/*
 * Callback once the reader behind the EzVSP service is activated.
 */
package pelvatia.kdc.sdk;

public interface KVSPActivateStateListener {

    void onActivated();
}
