/*
 * Callback for connection-state changes of a KDCDevice, delivering the new state code together
 * with an extra Bundle.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;

public interface KDCConnectionListenerEx2 {

    /**
     * If the connection status has changed, this listener will be called.
     *
     * @param device          KDCDevice instance.
     * @param connectionState connection state
     * @param extraData       for extra
     */
    void ConnectionChangedEx(KDCDevice<?> device, int connectionState, Bundle extraData);
}
