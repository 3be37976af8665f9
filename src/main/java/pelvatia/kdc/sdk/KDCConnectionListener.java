/*
 * First-generation connection callback: the Bluetooth device (null for other transports) and the
 * new connection state.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

public interface KDCConnectionListener {

    void ConnectionChanged(BluetoothDevice device, int state);
}
