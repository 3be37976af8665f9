/*
 * Manages one Bluetooth Low Energy connection to a device with the UART service, and LE scanning
 * that reports named devices with their manufacturer-specific data. connect opens the GATT link,
 * and the GATT callback takes over from there. On link-up it waits 1 s and discovers services,
 * keeps the TX characteristic, and enables RX notifications by writing the CCCD. Only a successful
 * CCCD write reports CONNECTED to the listener. writeCommand sends data in 20-byte packets and
 * waits for each write callback; RX values reach the data listener on a dedicated handler thread.
 * Every state change goes through setState, which wakes blocked writers on any disconnect and
 * reports on one executor thread until release shuts it down.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as both the connection and the scanner, so both roles share the adapter fetched in the
 * constructor and the listeners given to it.
 */
class KDCLeSmartConnection implements KDCConnection, KDCLeSmartScanner {

    private static final String TAG = "KDCLeSmartConn";

    private static final String LE_NOTIFY_THREAD_NAME = "LeNotifyThread";
    private static final String LE_STATE_THREAD_NAME = "LeStateThread";

    /**
     * Key under which manufacturer-specific advertisement data is looked up in both scan paths;
     * only data stored under this key is passed on as scanData.
     */
    private static final int PELVATIA_COMPANY_IDENTIFIER = 0x0778;    // Pelvatia company identifier

    /**
     * Largest chunk writeCommand puts into one characteristic write; longer data goes out as
     * several writes.
     */
    private static final int BLE_MAX_PACKET_SIZE = 20;

    /**
     * Time each CCCD write is given to reach onDescriptorWrite before the retry check posted by
     * enableNotification runs.
     */
    private static final int WRITE_DESCRIPTOR_CALLBACK_WAIT_TIME = 2000;    //msec
    /**
     * Retries after the first CCCD write. At 2000 ms per check, a CCCD write that never gets a
     * callback is abandoned at the 31st check, about 62 s after the first attempt.
     */
    private static final int WRITE_DESCRIPTOR_CALLBACK_MAX_RETRY = 30;

    /**
     * Longest wait for onCharacteristicWrite after each packet before writeCommand stops sending.
     */
    private static final int WRITE_TIMEOUT = 1000;  //msec
    /**
     * Delay between link-up and the start of service discovery.
     */
    private static final int DISCOVER_SERVICE_DELAY_TIME = 1000;    //msec
    /**
     * Scale applied to writeCommand's msecdelay: a msecdelay of 5 pauses 50 ms between packets.
     */
    private static final int DELAY_IO_MULTIPLY = 10;

    // Enumeration of inner state
    private enum InnerState {
        /**
         * Tracks the link itself. It reads CONNECTED as soon as the link is up, before the
         * listener has been told CONNECTED, because the CCCD write comes later.
         */
        DISCONNECTED, CONNECTING, CONNECTED
    }

    // Service
    static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID HID_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    // TX Characteristic
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    // RX Characteristic
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    // CCCD
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Held weakly so this object does not keep the context alive; connect returns false once it
     * has been collected.
     */
    private WeakReference<Context> mWrContext;

    /**
     * Last state passed to setState, read and written only under the object's monitor.
     */
    private int mState;
    /**
     * Volatile because the writer thread, GATT callback threads and the handler thread all read it
     * without locking.
     */
    private volatile InnerState mInnerState = InnerState.DISCONNECTED;
    /**
     * Stays false below API 26 and when no adapter exists; it picks the PHY mask in connect and
     * after the CCCD write.
     */
    private boolean mIsPhy2MSupported;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanByScannerCallback;
    private BluetoothAdapter.LeScanCallback mScanByAdapterCallback;
    private BluetoothGattCallback mGattCallback;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only when service discovery finds the TX characteristic. writeCommand refuses to send
     * while it is null, and both stop paths clear it.
     */
    private BluetoothGattCharacteristic mTxCharacter;

    /**
     * Thread whose handler runs delayed discovery, CCCD retry checks, PHY setup and data delivery;
     * clearing its queue cancels all of these at once.
     */
    private HandlerThread mLeHandlerThread;
    private Handler mLeHandler;
    /** One thread for the state reports keeps them in the order setState made them. */
    private final ExecutorService mStateExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, LE_STATE_THREAD_NAME));

    /**
     * Held by writeCommand for a whole multi-packet send, so concurrent callers send one after
     * another; onCharacteristicWrite and setState signal mWriteCond under it.
     */
    private final ReentrantLock mWriteLock = new ReentrantLock();
    private final Condition mWriteCond = mWriteLock.newCondition();
    /**
     * Used only for the pause between packets; setState signals it so that a disconnect ends the
     * pause at once.
     */
    private final ReentrantLock mDelayLock = new ReentrantLock();
    private final Condition mDelayCond = mDelayLock.newCondition();

    /**
     * Device passed to connect, or one built on link-up when none was set; every error and state
     * report carries it.
     */
    private KDCDevice<BluetoothDevice> connectedDevice;

    /**
     * Remaining CCCD retries: reset in onServicesDiscovered and decremented by each retry check on
     * the handler thread.
     */
    private volatile int mDescriptorRetry;

    // Listener
    private KDCConnectionObserver.ConnectionStateListenerEx2 mStateListenerEx2;
    private KDCConnectionObserver.HandleDataListener mDataListener;
    private KDCConnectionObserver.ScanListener mScanListener;
    private KDCConnectionObserver.ErrorListener mErrorListener;

    /**
     * Filled once per process with only the GATT constants the running API level defines; codes
     * not present fall back in translateErrorCode.
     */
    private static SparseIntArray mappingTable = new SparseIntArray();

    static {
        // GATT status code -> Connection error code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mappingTable.put(BluetoothGatt.GATT_FAILURE, KDCConstants.RCODE_GATT_FAILURE);
            mappingTable.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, KDCConstants.RCODE_GATT_READ_NOT_PERMITTED);
            mappingTable.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, KDCConstants.RCODE_GATT_WRITE_NOT_PERMITTED);
            mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, KDCConstants.RCODE_GATT_INSUFFICIENT_AUTHENTICATION);
            mappingTable.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, KDCConstants.RCODE_GATT_REQUEST_NOT_SUPPORTED);
            mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, KDCConstants.RCODE_GATT_INSUFFICIENT_ENCRYPTION);
            mappingTable.put(BluetoothGatt.GATT_INVALID_OFFSET, KDCConstants.RCODE_GATT_INVALID_OFFSET);
            mappingTable.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, KDCConstants.RCODE_GATT_INVALID_ATTRIBUTE_LENGTH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mappingTable.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, KDCConstants.RCODE_GATT_CONNECTION_CONGESTED);
        }
    }

    /**
     * Only builds objects and starts the handler thread; no Bluetooth activity starts until
     * startScan or connect. A missing BluetoothManager leaves mBluetoothAdapter null, so connect
     * and adapter scanning then return false.
     */
    KDCLeSmartConnection(Context context,
                         KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2,
                         KDCConnectionObserver.HandleDataListener dataListener,
                         KDCConnectionObserver.ScanListener scanListener,
                         KDCConnectionObserver.ErrorListener errorListener) {

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        mWrContext = new WeakReference<>(context);

        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // mBluetoothAdapter is null when no adapter is available, and 2M PHY then counts as
            // unsupported.
            mIsPhy2MSupported = mBluetoothAdapter != null && mBluetoothAdapter.isLe2MPhySupported();
        }

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Phy2MSupported:" + mIsPhy2MSupported);

        mStateListenerEx2 = stateListenerEx2;
        mDataListener = dataListener;
        mScanListener = scanListener;
        mErrorListener = errorListener;

        // The thread started here runs until release quits it.
        mLeHandlerThread = new HandlerThread(LE_NOTIFY_THREAD_NAME);
        mLeHandlerThread.start();
        mLeHandler = new Handler(mLeHandlerThread.getLooper());

        // Scan callback for the adapter path used on API 18 to 20; it parses the raw advertisement
        // bytes itself.
        mScanByAdapterCallback = new BluetoothAdapter.LeScanCallback() {
            public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
                KDCConnectionObserver.ScanListener scanListener = mScanListener;
                // Unnamed devices are not reported. The listener is read once into a local, so a
                // stopScan that clears the field during the callback cannot cause a
                // NullPointerException.
                if (scanListener != null && device.getName() != null) {
                    String scanData = null;
                    if (scanRecord != null) {
                        // Each AD structure is a length byte, then a type byte and length-1 data
                        // bytes. The loop stops at a zero length or at a structure that would run
                        // past the end.
                        for (int i = 0; i < scanRecord.length; ) {
                            int length, type;

                            length = scanRecord[i++] & 0xff;
                            if (length == 0) {
                                // completed parsing.
                                break;
                            }

                            if (i + length > scanRecord.length) {
                                // AD structure extends beyond the scan record.
                                break;
                            }

                            type = scanRecord[i++] & 0xff;

                            // Vendor Specific Data
                            if (type == 0xFF && length >= 3) {
                                // The company identifier is the first two data bytes, low byte
                                // first.
                                int id = (scanRecord[i + 1] << 8) | (scanRecord[i] & 0xff);
                                if (id == PELVATIA_COMPANY_IDENTIFIER && length > 3) {
                                    // Copies the data after the identifier: a length of 7 covers
                                    // the type byte, 2 identifier bytes and the 4 bytes copied
                                    // here.
                                    byte[] sData = new byte[length - 3];
                                    System.arraycopy(scanRecord, i + 2, sData, 0, (length - 3));
                                    scanData = new String(sData);
                                    break;
                                }
                            }

                            // Move to next AD structure.
                            // Note: The i have to move this position before the for-loop finishes.
                            i += length - 1;
                        }
                    }

                    // scanData stays null when the advertisement has no data under the company
                    // identifier.
                    scanListener.onDeviceScanned("BLUETOOTH", "SMART",
                            device.getName(), device, scanData);
                }
            }
        };

        // Runs on platform callback threads. Work that must be delayed or kept in order is posted
        // to mLeHandler.
        mGattCallback = new BluetoothGattCallback() {

            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onPhyUpdate. " + txPhy + " " + rxPhy + " " + status);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onDescriptorRead. " + status);
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onDescriptorWrite. " + status);

                // Only the CCCD write counts. It clears every queued handler task, including the
                // pending retry check from enableNotification, so that check cannot fail a write
                // that has already completed.
                if (CCCD.equals(descriptor.getUuid())) {
                    if (isLeHandlerAlive()) {
                        mLeHandler.removeCallbacksAndMessages(null);
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Success finishes setup. The preferred PHY is requested with the same
                        // mask used in connect, and then CONNECTED is reported, which is the first
                        // time the listener hears that the link is usable.
                        mLeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    final int phy = mIsPhy2MSupported
                                            ? (BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK)
                                            : BluetoothDevice.PHY_LE_1M_MASK;
                                    mBluetoothGatt.setPreferredPhy(phy, phy, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                                }
                                setState(KDCConstants.CONNECTION_STATE_CONNECTED, null);
                            }
                        });
                    } else {
                        // A rejected CCCD write is reported as an error and ends the connection,
                        // with the GATT status kept in the bundle.
                        if (mErrorListener != null) {
                            mErrorListener.onError(connectedDevice, KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL);
                        }
                        Bundle connectionInfo = new Bundle();
                        connectionInfo.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL);
                        connectionInfo.putInt("KEY_ERROR_INTERNAL", status);
                        connectionInfo.putString("KEY_ERROR_DESCRIPTION", "BLE write CCCD failed");
                        stopInternal(connectionInfo);
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicWrite. " + status);
                // Success wakes the writeCommand call that is waiting for this packet.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        mWriteLock.lock();
                        mWriteCond.signalAll();
                    } finally {
                        mWriteLock.unlock();
                    }
                } else {
                    Log.e(TAG, "onCharacteristicWrite get failed. " + status);
                    // An unmapped status becomes the write-specific error code.
                    int errorCode = translateErrorCode(status);
                    if (errorCode == KDCConstants.RCODE_UNKNOWN_FAILED) {
                        errorCode = KDCConstants.RCODE_GATT_WRITE_VALUE;
                    }
                    if (mErrorListener != null) {
                        mErrorListener.onError(connectedDevice, errorCode);
                    }
                    // Close connection.
                    if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                        Bundle connectionInfo = new Bundle();
                        connectionInfo.putInt("KEY_ERROR_CODE", errorCode);
                        connectionInfo.putInt("KEY_ERROR_INTERNAL", status);
                        connectionInfo.putString("KEY_ERROR_DESCRIPTION", "BLE read characteristic failed");
                        stopInternal(connectionInfo);
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Only RX notifications are delivered. The value is taken on the callback thread,
                // and delivery is posted to the handler thread so listener work runs off the
                // callback thread, in arrival order.
                if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicChanged.");
                    final byte[] buffer = characteristic.getValue();

                    mLeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            KDCConnectionObserver.HandleDataListener dataListener = mDataListener;
                            if (dataListener != null) {
                                dataListener.onHandleReceivedData(buffer, buffer.length);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Read responses from RX go through the same delivery path as notifications; a
                // failed read is reported but does not end the connection.
                if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        final byte[] buffer = characteristic.getValue();

                        mLeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                KDCConnectionObserver.HandleDataListener dataListener = mDataListener;
                                if (dataListener != null) {
                                    dataListener.onHandleReceivedData(buffer, buffer.length);
                                }
                            }
                        });
                    } else {
                        Log.e(TAG, "onCharacteristicRead get failed. " + status);
                        KDCConnectionObserver.ErrorListener errorListener = mErrorListener;
                        if (errorListener != null) {
                            // An unmapped status becomes the read-specific error code.
                            int errorCode = translateErrorCode(status);
                            if (errorCode == KDCConstants.RCODE_UNKNOWN_FAILED) {
                                errorCode = KDCConstants.RCODE_GATT_READ_VALUE;
                            }
                            errorListener.onError(connectedDevice, errorCode);
                        }
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothDevice device = gatt.getDevice();

                // Starts as the discovery error and becomes 0 only when the TX characteristic is
                // found, so a missing UART service is reported as RCODE_GATT_DISCOVER_SERVICE.
                int errorCode = KDCConstants.RCODE_GATT_DISCOVER_SERVICE;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService uartService = null;

                    if (mBluetoothGatt != null) {
                        uartService = mBluetoothGatt.getService(UART_SERVICE_UUID);
                    }

                    if (uartService != null) {
                        mTxCharacter = uartService.getCharacteristic(TX_CHAR_UUID);
                        if (mTxCharacter != null) {
                            // TX packets are sent as writes without response.
                            mTxCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            errorCode = 0;
                        } else {
                            Log.e(TAG, "TX Characteristic is null.");
                            errorCode = KDCConstants.RCODE_GATT_DISCOVER_CHARACTERISTIC;
                        }

                        if (errorCode == 0) {
                            // Resets the retry budget before the first CCCD write. A false return
                            // means the service or characteristic was missing or the write could
                            // not be issued, and the connection is stopped.
                            mDescriptorRetry = WRITE_DESCRIPTOR_CALLBACK_MAX_RETRY;
                            final boolean descriptorResult = enableNotification();
                            if (!descriptorResult) {
                                errorCode = KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL;
                            }
                        }
                    } else {
                        Log.e(TAG, "UART Service is null.");
                    }
                } else {
                    Log.e(TAG, "onServicesDiscovered get failed. " + status);
                    errorCode = translateErrorCode(status);
                    if (errorCode == KDCConstants.RCODE_UNKNOWN_FAILED) {
                        errorCode = KDCConstants.RCODE_GATT_DISCOVER_SERVICE;
                    }
                }

                // Any failure above is reported to the error listener and then ends the connection
                // through stopInternal.
                if (errorCode != 0) {
                    if (mErrorListener != null) {
                        mErrorListener.onError(connectedDevice, errorCode);
                    }
                    Bundle connectionInfo = new Bundle();
                    connectionInfo.putInt("KEY_ERROR_CODE", errorCode);
                    connectionInfo.putInt("KEY_ERROR_INTERNAL", status);
                    connectionInfo.putString("KEY_ERROR_DESCRIPTION", "BLE discover service failed");
                    stopInternal(connectionInfo);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Keeps the device object from connect and refreshes its BluetoothDevice. Only
                    // the inner state changes here, so isConnected turns true while the listener
                    // has still been told only CONNECTING.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (connectedDevice != null) {
                            connectedDevice.setDevice(gatt.getDevice());
                        } else {
                            connectedDevice = new KDCDevice<>("BLUETOOTH", "SMART", gatt.getDevice());
                        }
                        mInnerState = InnerState.CONNECTED;

                        if (isLeHandlerAlive()) {
                            // Discovery runs on the handler thread after
                            // DISCOVER_SERVICE_DELAY_TIME. Each disconnect and stop path clears
                            // the handler queue, so the task is dropped if one of them comes
                            // first.
                            mLeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBluetoothGatt != null) {
                                        final boolean discoverResult = mBluetoothGatt.discoverServices();
                                        if (!discoverResult) {
                                            Log.e(TAG, "Discover Service returns false.");
                                            if (mErrorListener != null) {
                                                mErrorListener.onError(connectedDevice, KDCConstants.RCODE_GATT_DISCOVER_SERVICE);
                                            }
                                            Bundle connectionInfo = new Bundle();
                                            connectionInfo.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_GATT_DISCOVER_SERVICE);
                                            connectionInfo.putString("KEY_ERROR_DESCRIPTION", "BLE discover service failed");
                                            stopInternal(connectionInfo);
                                        }
                                    } else {
                                        Log.e(TAG, "BluetoothGatt is null.");
                                    }
                                }
                            }, DISCOVER_SERVICE_DELAY_TIME);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A clean disconnect reports LOST only if the link had come up; one during
                        // CONNECTING produces no report here.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                        }
                        if (isLeHandlerAlive()) {
                            mLeHandler.removeCallbacksAndMessages(null);
                        }
                        if (mInnerState == InnerState.CONNECTED) {
                            setState(KDCConstants.CONNECTION_STATE_LOST, null);
                        }
                    }
                } else {
                    // A non-success status closes the GATT and clears pending handler work before
                    // reporting, so no delayed task acts on the closed link.
                    Log.e(TAG, "status:" + status + " newState:" + newState);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }
                    if (isLeHandlerAlive()) {
                        mLeHandler.removeCallbacksAndMessages(null);
                    }

                    Bundle connectionInfo = new Bundle();
                    connectionInfo.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_GATT_FAILURE);
                    connectionInfo.putInt("KEY_ERROR_INTERNAL", status);
                    connectionInfo.putString("KEY_ERROR_DESCRIPTION", "BLE connection state error");

                    // No report is made when the inner state is DISCONNECTED, so a status error
                    // arriving after a stop is silent.
                    switch (mInnerState) {
                        case CONNECTING:
                            setState(KDCConstants.CONNECTION_STATE_FAILED, connectionInfo);
                            break;
                        case CONNECTED:
                            setState(KDCConstants.CONNECTION_STATE_LOST, connectionInfo);
                            break;
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onMtuChanged. " + mtu + " " + status);
            }
        };
    }

    /**
     * Translates a GATT status code into a connection error code.
     *
     * @return 0xF000 if the status code has no mapping.
     */
    private static int translateErrorCode(int gattErrorCode) {
        // Callers replace the RCODE_UNKNOWN_FAILED fallback with a code specific to their
        // operation.
        return mappingTable.get(gattErrorCode, KDCConstants.RCODE_UNKNOWN_FAILED);
    }

    @Override
    public void enableConnectionStateListener(boolean enable) {
        // Does nothing in LE smart.
    }

    @Override
    public void enableHandleDataListener(boolean enable) {
        // Does nothing in LE smart.
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public boolean connect(KDCDevice device) {
        // Becomes true only once connectGatt has been called, and is what connect returns.
        boolean needDisconnect = false;
        Bundle connectionInfo = null;

        // connect fails with no state report when the context is gone, and likewise when Bluetooth
        // is off or absent.
        Context context = mWrContext.get();
        if (context == null) {
            return false;
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }

        try {
            // Stored before the cast, so a device whose GetDevice is not a BluetoothDevice is
            // still the one carried by the FAILED report below.
            connectedDevice = device;
            BluetoothDevice extDevice = (BluetoothDevice) device.GetDevice();

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "KDCDevice SubType: " + device.GetSubType() + " Device Type: " + extDevice.getType());

            // Classic-only devices and API levels below 18 skip the connect, which leads to a
            // FAILED report and a false return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && extDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {

                // Any earlier GATT is closed before being replaced, so its callbacks stop.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                }

                // CONNECTING is set before connectGatt, so the inner state is already CONNECTING
                // when the first callback arrives and a failure there maps to FAILED.
                setState(KDCConstants.CONNECTION_STATE_CONNECTING, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final int phy = mIsPhy2MSupported
                            ? (BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK)
                            : BluetoothDevice.PHY_LE_1M_MASK;
                    // autoConnect false makes this a direct attempt; on API 26 and later the LE
                    // transport and the PHY mask chosen above are requested.
                    mBluetoothGatt = extDevice.connectGatt(context, false, mGattCallback,
                            BluetoothDevice.TRANSPORT_LE, phy);
                } else {
                    mBluetoothGatt = extDevice.connectGatt(context, false, mGattCallback);
                }
                needDisconnect = true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // Any path that did not produce a GATT is reported as FAILED with RCODE_UNAVAILABLE.
        if (!needDisconnect || mBluetoothGatt == null) {
            connectionInfo = new Bundle();
            connectionInfo.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_UNAVAILABLE);
            connectionInfo.putString("KEY_ERROR_DESCRIPTION", "BLE connect API failed");

            setState(KDCConstants.CONNECTION_STATE_FAILED, connectionInfo);
        }
        return needDisconnect;
    }

    /**
     * Used after GATT errors. It tears down like stop, but it reports FAILED or LOST with the
     * given error bundle and never NONE; with the inner state DISCONNECTED nothing is reported.
     */
    public void stopInternal(Bundle connectionInfo) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "stopInternal");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            // Nulled so that delayed tasks and writeCommand, which check it, stop using the closed
            // GATT.
            mBluetoothGatt = null;
        }

        if (isLeHandlerAlive()) {
            // Cancels any pending discovery, CCCD retry check, PHY setup and data delivery.
            mLeHandler.removeCallbacksAndMessages(null);
        }

        switch (mInnerState) {
            case CONNECTING:
                setState(KDCConstants.CONNECTION_STATE_FAILED, connectionInfo);
                break;
            case CONNECTED:
                setState(KDCConstants.CONNECTION_STATE_LOST, connectionInfo);
                break;
        }

        mTxCharacter = null;
    }

    @Override
    public void stop(boolean normalStop) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "stop");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        if (isLeHandlerAlive()) {
            mLeHandler.removeCallbacksAndMessages(null);
        }

        switch (mInnerState) {
            case CONNECTING:
                setState(KDCConstants.CONNECTION_STATE_FAILED, null);
                break;
            case CONNECTED:
                if (normalStop) {
                    setState(KDCConstants.CONNECTION_STATE_NONE, null);
                } else {
                    setState(KDCConstants.CONNECTION_STATE_LOST, null);
                }
                break;
        }

        mTxCharacter = null;
    }

    @Override
    public boolean isConnected() {
        // True from link-up onward, which can be before the listener has received CONNECTED.
        return (mInnerState == InnerState.CONNECTED) ? true : false;
    }

    @Override
    public void start() {
        // Does nothing in LE smart.
    }

    @Override
    public boolean writeCommand(byte[] data, long msecdelay) throws InterruptedException {
        boolean bResult = false;
        int buffPos = 0;
        byte[] packet = new byte[BLE_MAX_PACKET_SIZE];

        if (mTxCharacter == null) {
            Log.w(TAG, "TxCharacter is null.");
            return false;
        }

        // buffPos counts the bytes still to send, so data.length - buffPos is the offset of the
        // next packet.
        buffPos = data.length;

        try {
            mWriteLock.lock();

            while (buffPos > 0) {
                if (!isConnected()) {
                    bResult = false;
                    break;
                }
                // Only the final short packet gets a new array of its exact size; full packets
                // reuse the 20-byte array.
                if (buffPos < BLE_MAX_PACKET_SIZE) {
                    packet = new byte[buffPos];
                    System.arraycopy(data, data.length - buffPos, packet, 0, packet.length);
                    buffPos = 0;
                } else {
                    System.arraycopy(data, data.length - buffPos, packet, 0, packet.length);
                    buffPos -= BLE_MAX_PACKET_SIZE;
                }
                mTxCharacter.setValue(packet);

                if (mBluetoothGatt != null) {
                    bResult = mBluetoothGatt.writeCharacteristic(mTxCharacter);
                    if (bResult) {
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write data to TX Characteristic is success.");
                    }
                }

                if (mBluetoothGatt == null || !bResult) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write data to TX Characteristic is failed.");
                    break;
                }

                // A false return means no write callback arrived within 1 s; the rest of the data
                // is dropped and the call returns false. setState wakes this wait when the link
                // goes down, which counts as a failed write too.
                bResult = mWriteCond.await(WRITE_TIMEOUT, TimeUnit.MILLISECONDS) && isConnected();

                if (bResult) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write Signal Received true");
                    // Delay if there is more packet to send.
                    if (buffPos > 0 && msecdelay > 0) {
                        try {
                            mDelayLock.lock();
                            mDelayCond.await((msecdelay * DELAY_IO_MULTIPLY), TimeUnit.MILLISECONDS);
                        } finally {
                            mDelayLock.unlock();
                        }
                    }
                } else {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write Time Limit Reached");
                    break;
                }
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
        // Reflects only the last step. A loop ended by a lost connection returns false.
        return bResult;
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return null;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo gattDeviceInfo) {
        // Does nothing in LE smart.
    }

    @Override
    public boolean isWakeupNeeded() {
        return true;
    }

    @Override
    public boolean isSecureSocket() {
        return false;    // Always false;
    }

    @Override
    public void setService(String serviceClassName, IBinder service) {
        // Does nothing in LE smart.
    }

    @Override
    public void enableSecureSocket(boolean useSSL) {
        // Does nothing in LE smart.
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener dataListener) {
        // Queued deliveries read the field when they run, so a listener set here also receives
        // data that was posted before the change.
        mDataListener = dataListener;
    }

    @Override
    public void release() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "released.");
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (mLeHandler != null) {
            mLeHandler.removeCallbacksAndMessages(null);
        }
        if (mLeHandlerThread != null) {
            mLeHandlerThread.interrupt();
            mLeHandlerThread.quit();
        }
        mStateExecutor.shutdown();
    }

    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener listener, List<String> serviceUUIDs) {
        mScanListener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return startScanByScanner(serviceUUIDs);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return startScanByAdapter();
        }
        return false;
    }

    private boolean startScanByAdapter() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.startLeScan(mScanByAdapterCallback);
        } else {
            return false;
        }
    }

    private boolean startScanByScanner(List<String> serviceUUIDs) {
        boolean ret = false;
        // A scan still running is stopped first, as its callback is replaced below.
        stopScanByScanner();
        if (mBluetoothAdapter != null) {
            // The scanner is fetched on every start. It is null when Bluetooth is off, and the
            // call then returns false.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner != null) {
                mScanByScannerCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        KDCConnectionObserver.ScanListener scanListener = mScanListener;
                        if (scanListener != null && result.getDevice().getName() != null) {
                            String scanData = null;
                            if (result.getScanRecord() != null) {
                                // The platform parses the record and returns the bytes that follow
                                // the company identifier, the same bytes the adapter path extracts
                                // by hand.
                                byte[] sData = result.getScanRecord().getManufacturerSpecificData(PELVATIA_COMPANY_IDENTIFIER);
                                if (sData != null) {
                                    scanData = new String(sData);
                                }
                            }
                            scanListener.onDeviceScanned(
                                    "BLUETOOTH", "SMART",
                                    result.getDevice().getName(), result.getDevice(), scanData);
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                        for (ScanResult result : results) {
                            KDCConnectionObserver.ScanListener scanListener = mScanListener;
                            if (scanListener != null && result.getDevice().getName() != null) {
                                String scanData = null;
                                if (result.getScanRecord() != null) {
                                    byte[] sData = result.getScanRecord().getManufacturerSpecificData(PELVATIA_COMPANY_IDENTIFIER);
                                    if (sData != null) {
                                        scanData = new String(sData);
                                    }
                                }
                                scanListener.onDeviceScanned("BLUETOOTH", "SMART",
                                        result.getDevice().getName(), result.getDevice(), scanData);
                            }
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        KDCConnectionObserver.ScanListener scanListener = mScanListener;
                        super.onScanFailed(errorCode);
                        if (scanListener != null) {
                            scanListener.onScanFailed(errorCode);
                        }
                    }
                };
                mBluetoothLeScanner.startScan(
                        buildScanFilters(serviceUUIDs),
                        buildScanSettings(),
                        mScanByScannerCallback);
                // True means only that the scan was requested; failures arrive later through
                // onScanFailed.
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void stopScan() {
        // The listener is cleared first, so results that arrive afterwards are dropped by the null
        // check in each callback.
        mScanListener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopScanByScanner();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopScanByAdapter();
        }
    }

    private void stopScanByAdapter() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanByAdapterCallback);
        }
    }

    private void stopScanByScanner() {
        if (mBluetoothLeScanner != null && mScanByScannerCallback != null) {
            mBluetoothLeScanner.stopScan(mScanByScannerCallback);
        }
        // Cleared even when no scan ran, so a later stop does not stop a callback twice.
        mScanByScannerCallback = null;
    }

    /**
     * Builds one filter per UUID string, each matching that service; a device matching any filter
     * is reported. The builder is reused, and each build takes the latest UUID. An empty list
     * gives no filters, and a null list throws NullPointerException in the loop.
     */
    private List<ScanFilter> buildScanFilters(List<String> serviceUUIDs) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();

        for (String uuid : serviceUUIDs) {
            builder.setServiceUuid(ParcelUuid.fromString(uuid));
            scanFilters.add(builder.build());
        }
        return scanFilters;
    }

    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Balanced mode is used for every scanner-based scan.
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return builder.build();
    }

    /**
     * Turns on RX notifications and writes ENABLE_NOTIFICATION_VALUE to the RX characteristic's
     * CCCD, then posts a check 2 s later that onDescriptorWrite cancels. If the check runs, it
     * calls this method again while retries remain and the link is up, so each attempt posts the
     * next check. Returns false only when the service or RX characteristic is missing or the write
     * could not be issued.
     */
    private boolean enableNotification() {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattService service = null;
        if (gatt != null) {
            service = gatt.getService(UART_SERVICE_UUID);
        }
        if (service == null) {
            Log.w(TAG, "uart service is null");
            return false;
        }

        BluetoothGattCharacteristic rxCharacteristic = service.getCharacteristic(RX_CHAR_UUID);
        if (rxCharacteristic == null) {
            Log.w(TAG, "rx characteristic is null");
            return false;
        }

        // With no device, or while the device is bonding, nothing is written and true is returned;
        // the posted check then tries again, so the CCCD write waits out bonding in 2 s steps.
        BluetoothDevice bluetoothDevice = (connectedDevice != null) ? connectedDevice.GetDevice() : null;
        int bondState = BluetoothDevice.BOND_NONE;
        boolean bResult = true;

        // The notification descriptor is not written while the device is bonding.
        if (bluetoothDevice != null && (bondState = bluetoothDevice.getBondState()) != BluetoothDevice.BOND_BONDING) {
            boolean notificationResult = mBluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "setCharacteristicNotification " + notificationResult);

            BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CCCD);

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            bResult = mBluetoothGatt.writeDescriptor(descriptor);
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "writeDescriptor " + bResult);
        } else {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "waiting more time while bonding.");
        }
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Bond state is " + bondState);
        if (isLeHandlerAlive()) {
            mLeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int errorCode = 0;
                    // Retry enableNotification.
                    boolean retryResult = (mDescriptorRetry > 0) && mInnerState == InnerState.CONNECTED && enableNotification();
                    if (!retryResult) {
                        errorCode = KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL;
                    }
                    // Decremented after the attempt: a budget of 30 allows retries at counts 30
                    // down to 1, and the check that finds 0 fails.
                    --mDescriptorRetry;

                    if (errorCode != 0) {
                        if (mErrorListener != null) {
                            mErrorListener.onError(connectedDevice, errorCode);
                        }
                        Bundle connectionInfo = new Bundle();
                        connectionInfo.putInt("KEY_ERROR_CODE", errorCode);
                        connectionInfo.putInt("KEY_ERROR_INTERNAL", KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL);
                        connectionInfo.putString("KEY_ERROR_DESCRIPTION", "BLE write CCCD failed");
                        stopInternal(connectionInfo);
                    }
                }
            }, WRITE_DESCRIPTOR_CALLBACK_WAIT_TIME);
        }
        return bResult;
    }

    /**
     * Called from the caller's thread, GATT callback threads and the handler thread. It is
     * synchronized so that mState and mInnerState change together and reports are queued in the
     * same order.
     */
    private synchronized void setState(final int state, final Bundle connectionInfo) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "setState() " + mState + " -> " + state);
        // 0: stopped, 2: connecting, 3: connected, 4: disconnected, 5: connection failed
        switch (state) {
            case KDCConstants.CONNECTION_STATE_CONNECTING:
                mInnerState = InnerState.CONNECTING;
                break;
            case KDCConstants.CONNECTION_STATE_CONNECTED:
                mInnerState = InnerState.CONNECTED;
                break;
            case KDCConstants.CONNECTION_STATE_NONE:
            case KDCConstants.CONNECTION_STATE_LOST:
            case KDCConstants.CONNECTION_STATE_FAILED:
                mInnerState = InnerState.DISCONNECTED;
                // Any end of the connection wakes a writer blocked on the write callback or the
                // pause between packets; writeCommand then finds isConnected false and returns
                // false.
                try {
                    mWriteLock.lock();
                    mWriteCond.signalAll();
                } finally {
                    mWriteLock.unlock();
                }
                try {
                    mDelayLock.lock();
                    mDelayCond.signalAll();
                } finally {
                    mDelayLock.unlock();
                }
                break;
            default:
                break;
        }

        mState = state;

        // The listener runs on one thread for all changes, in the order they were made; none is
        // reported once the connection is released.
        if (mStateExecutor.isShutdown()) {
            return;
        }
        mStateExecutor.execute(new Runnable() {
            public void run() {
                if (mStateListenerEx2 != null) {
                    mStateListenerEx2.onConnectionChangedEx(connectedDevice, state, connectionInfo);
                }
            }
        });
    }

    private synchronized int getConnectionState() {
        return mState;
    }

    /**
     * False until the thread has started and again after it ends once release has quit it; guarded
     * call sites then skip posting and clearing.
     */
    private boolean isLeHandlerAlive() {
        if (mLeHandler != null && mLeHandlerThread != null) {
            if (mLeHandlerThread.isAlive()) {
                return true;
            }
        }
        return false;
    }

}
