/*
 * Listens for USB attach and detach broadcasts and passes those for supported KDC devices on to a
 * KDCReader. On attach it reports the change to the reader. On detach it first disconnects the
 * reader if the removed device is the one connected over USB, then reports the change.
 */
package pelvatia.kdc.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

class KDCUsbBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "KDCBroadcastReceiver";
    /**
     * A weak reference, so the registered receiver does not keep the reader alive. Once the reader
     * is collected, broadcasts are ignored.
     */
    private WeakReference<KDCReader> wrKDCReader;

    KDCUsbBroadcastReceiver(KDCReader rdr) {
        wrKDCReader = new WeakReference<>(rdr);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KDCReader rdr = wrKDCReader.get();
        String action = intent.getAction();

        if (rdr != null) {
            // The connection and the connected device are read before the action is checked, and
            // either may be null.
            KDCConnection conn = rdr.getConnection();
            KDCDevice dev = rdr.GetConnectedDeviceEx();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { // USB host API needs API level 12
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Broadcasts without a device extra, or for unsupported devices, are ignored.
                if (usbDevice != null && KDCUsbConnection.isSupportedDevice(usbDevice)) {
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED: " + usbDevice.getDeviceName());
                        rdr.handleUsbStatusChanged(true);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        Log.d(TAG, "ACTION_USB_DEVICE_DETACHED: " + usbDevice.getDeviceName());
                        if (dev != null && conn instanceof KDCUsbConnection) {
                            // Devices are matched by device name, so detaching a different
                            // supported reader leaves this connection alone. Disconnect runs
                            // before the status callback.
                            if (usbDevice.getDeviceName().equals(dev.GetDeviceName())) {
                                rdr.Disconnect();
                                rdr.handleUsbStatusChanged(false);
                            }
                        } else {
                            Log.i(TAG, "Usb connection is not established yet.");
                        }
                    }
                }
            }
        }
    }
}
