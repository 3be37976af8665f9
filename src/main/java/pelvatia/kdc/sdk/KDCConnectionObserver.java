/*
 * Groups the package-private callback interfaces for scan results and scan failures, connection
 * changes, errors and raw received bytes; the connection agent implements HandleDataListener to
 * receive incoming data.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

class KDCConnectionObserver {

    interface ScanListener {

        void onDeviceScanned(String name, String address, String product, BluetoothDevice device, String connectionType);

        void onScanFailed(int errorCode);
    }

    interface ConnectionStateListenerEx2 {

        void onConnectionChangedEx(KDCDevice device, int connectionState, Bundle extraData);
    }

    interface ErrorListener {

        void onError(KDCDevice device, int errorCode);
    }

    interface HandleDataListener {

        void onHandleReceivedData(byte[] data, int dataLen);
    }

}
