/*
 * State of the EzVSP service as KVSPServiceStateListener receives it.
 */
package pelvatia.kdc.sdk;

public class KVSPServiceInfo {

    public enum KVSPState {
        CONNECTED,
        DISCONNECTED,
        SERVICE_NOT_EXIST,
        SECURITY_PROBLEM,
        START_SERVICE_FAILED,
        BIND_SERVICE_FAILED,
        NULL_POINTER
    }

    private KVSPState stateCode;

    void setStateCode(KVSPState stateCode) {
        this.stateCode = stateCode;
    }
}
