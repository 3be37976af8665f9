/*
 * Second-generation connection callback: the KDCDevice and the new connection state.
 */
package pelvatia.kdc.sdk;

public interface KDCConnectionListenerEx {

    void ConnectionChangedEx(KDCDevice<?> device, int state);
}
