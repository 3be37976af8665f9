/*
 * Callback for devices found by a Bluetooth scan, delivered on the main looper.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

public interface KDCScanResultListener {

    void onDeviceScanned(KDCDevice<BluetoothDevice> device);

    void onScanFailed(int errorCode);
}
