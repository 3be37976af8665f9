/*
 * Callback for errors of a device, such as a missing USB permission.
 */
package pelvatia.kdc.sdk;

public interface KDCErrorListener {

    void ErrorReceived(KDCDevice<?> device, int errorCode);
}
