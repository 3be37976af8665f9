/*
 * Drives a KDC reader connection and its POS features. Public methods first check that the agent
 * is idle and the reader is activated, then build binary KPOS commands or text KDC commands, run
 * them and return a result code. Incoming data is handed to short-lived threads, one per data
 * kind; each holds the reader weakly, calls the matching listener and then sets the event-fired
 * flag. GetStoredDataSingleThread relies on that flag to pull stored records one at a time.
 * ConfigThread configures a newly opened connection and signals connCond on success, while
 * UsbActionThread reconnects after a USB attach or detach.
 */
package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    /**
     * Shared with ConfigThread, which signals connCond through this lock once configuration
     * succeeds, waking any thread waiting on the condition.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    private KDCDataReceivedListener dataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KPOSDataReceivedListener posDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCErrorListener kdcErrorListener;
    private KDCConnectionAgent connectionAgent;
    private KDCDeviceInfo kdcDeviceInfo;
    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
    /**
     * Cleared by BarcodeDataThread whenever barcode data is delivered.
     */
    private boolean bIsSoftwareTrigger;

    /**
     * Returns the checkExecCondition code if that is non-zero, and 514 if nMode is outside 0..1,
     * nCursor outside 1..4 or nMaxLen outside 1..13; otherwise the command's result code.
     */
    public int SetDisplayMessageAndReadKeypad_POS(String msg1, String msg2, String msg3, String msg4, KPOSConstants.KPOSLocale locale, short nMode, boolean bEcho, short nCursor, KPOSConstants.KPOSAlign align, short nMaxLen, short nTimeout) {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            // A null locale falls back to English, so both the locale id byte and the text
            // encoding stay defined.
            if (locale == null) {
                locale = KPOSConstants.KPOSLocale.ENGLISH;
            }

            if (nMode >= 0 && nMode <= 1) {
                if (nCursor >= 1 && nCursor <= 4) {
                    if (nMaxLen >= 1 && nMaxLen <= 13) {
                        // The payload lives in a fixed 64-byte buffer, and bytes past the last
                        // field stay zero. The layout is timeout (2 bytes), locale id, four
                        // messages, then mode, echo, cursor, align and max length.
                        byte[] bData = new byte[64];
                        // The timeout is written big-endian, so a timeout of 300 (0x012C) becomes
                        // bytes 1 and 44.
                        bData[0] = (byte)(nTimeout >> 8 & 255);
                        bData[1] = (byte)(nTimeout & 255);
                        bData[2] = locale.getId();
                        int offset = 3;
                        // Each setMessageParam call returns the offset where the next field
                        // starts, so the messages must be written in this order.
                        offset = this.setMessageParam(msg1, 0, bData, offset, locale);
                        offset = this.setMessageParam(msg2, 0, bData, offset, locale);
                        offset = this.setMessageParam(msg3, 0, bData, offset, locale);
                        offset = this.setMessageParam(msg4, 0, bData, offset, locale);
                        bData[offset++] = (byte)(nMode & 255);
                        bData[offset++] = (byte)(bEcho ? 1 : 0);
                        bData[offset++] = (byte)(nCursor & 255);
                        bData[offset++] = align.value();
                        bData[offset] = (byte)(nMaxLen & 255);
                        KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray((short)20996), bData);
                        return this.execCommand(kposCommand).getResultCode();
                    } else {
                        return 514;
                    }
                } else {
                    return 514;
                }
            } else {
                return 514;
            }
        }
    }

    /**
     * Returns the checkExecCondition code if that is non-zero, and 514 when strItems is null or
     * empty or nDefaultItem is outside 1..4; otherwise the command's result code.
     */
    public int SetDisplayMessageAndSelectItem_POS(String msg1, String msg2, String msg3, KPOSConstants.KPOSLocale locale, short nDefaultItem, String[] strItems, short nTimeout) {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            if (locale == null) {
                locale = KPOSConstants.KPOSLocale.ENGLISH;
            }

            if (strItems != null && strItems.length != 0) {
                if (nDefaultItem >= 1 && nDefaultItem <= 4) {
                    List<String> lstItems;
                    // At most 8 items are sent; with 10 items only the first 8 are kept.
                    if (strItems.length > 8) {
                        lstItems = Arrays.asList(strItems).subList(0, 8);
                    } else {
                        lstItems = Arrays.asList(strItems);
                    }

                    // The buffer is sized from the item count at 13 bytes per item, so 3 items
                    // give 47 + 39 = 86 bytes and 8 items give 151.
                    byte[] bData = new byte[47 + lstItems.size() * 13];
                    bData[0] = (byte)(nTimeout >> 8 & 255);
                    bData[1] = (byte)(nTimeout & 255);
                    bData[2] = locale.getId();
                    int offset = 3;
                    offset = this.setMessageParam(msg1, 0, bData, offset, locale);
                    offset = this.setMessageParam(msg2, 0, bData, offset, locale);
                    offset = this.setMessageParam(msg3, 0, bData, offset, locale);
                    // The default item index and the item count come just before the item slots.
                    bData[offset++] = (byte)nDefaultItem;
                    bData[offset++] = (byte)lstItems.size();
                    Iterator iterator = lstItems.iterator();

                    // each item takes a fixed 13-byte slot
                    while(iterator.hasNext()) {
                        String item = (String)iterator.next();

                        try {
                            byte[] data = item.getBytes(locale.getEncoding());
                            // An item longer than 13 encoded bytes is cut to 13; a shorter one
                            // leaves the rest of its slot as zero bytes from the array's initial
                            // contents.
                            System.arraycopy(data, 0, bData, offset, Math.min(data.length, 13));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        offset += 13;
                    }

                    KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray((short)20997), bData);
                    return this.execCommand(kposCommand).getResultCode();
                } else {
                    return 514;
                }
            } else {
                return 514;
            }
        }
    }

    /**
     * Sends a payload-less KPOS command, after the same busy and activation check as the other POS
     * calls.
     */
    public int ClearDisplayAndCancelKeypad_POS() {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray((short)20998));
            return this.execCommand(kposCommand).getResultCode();
        }
    }

    /**
     * Sends a payload-less KPOS command, after the same busy and activation check.
     */
    public int StartDownload_POS() {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray((short)17409));
            return this.execCommand(kposCommand).getResultCode();
        }
    }

    /**
     * Prefixes the payload with the sequence number in big-endian order, so sequence 5 with 100
     * data bytes yields 102 bytes starting 0, 5. This call goes through execDownloadCommand rather
     * than execCommand.
     */
    public int SendDownloadData_POS(short nSequence, byte[] bData) {
        int result = this.checkExecCondition();
        if (result != 0) {
            return result;
        } else {
            // bData must not be null here, since its length sizes the new array.
            byte[] data = new byte[bData.length + 2];
            data[0] = (byte)(nSequence >> 8 & 255);
            data[1] = (byte)(nSequence & 255);
            System.arraycopy(bData, 0, data, 2, bData.length);
            KPOSCommand kposCommand = new KPOSCommand(KDCConverter.To2ByteArray((short)17410), data);
            return this.execDownloadCommand(kposCommand).getResultCode();
        }
    }

    /**
     * True only when the setting manager holds the ACTIVATED setting; checkExecCondition uses the
     * same test.
     */
    public boolean IsKDCReaderActivated() {
        return this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED);
    }

    public boolean IsReInitProcessEnabled() {
        return this.settingManager.exist(KDCReaderSettingManager.Setting.REINITIALIZATION_PROCESS);
    }

    /**
     * Sends the text command "bTX" with a 2000 ms wait and reports only the command's status. It
     * skips checkExecCondition, so it runs even when the reader is not activated.
     */
    public boolean SendDisconnectNotification() {
        return this.execCommand(new KDCCommand("bTX").setWaitTime(2000)).getStatus();
    }

    /**
     * Returns 3 if the connection agent is busy, otherwise 5 if the reader is not activated,
     * otherwise 0. Busy is tested first, so a busy reader that is also not activated reports 3.
     */
    private int checkExecCondition() {
        if (this.connectionAgent.isBusy()) {
            return 3;
        } else {
            return !this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) ? 5 : 0;
        }
    }

    public static String GetKDCReaderVersion() {
        return "3.05.41";
    }

    public void EnableReInitProcess(boolean bEnable) {
    }

    public String GetSDKRevisionHistory() {
        return "Please refer to Android.SDK.ReleaseNote.pdf instead.";
    }

    /**
     * Delivers one POS data packet on its own thread. The weak reference lets the reader be
     * collected while a delivery is still pending, in which case nothing is delivered.
     */
    private static class KPOSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KPOSData posData;

        KPOSDataThread(KDCReader reader, KPOSData kposData) {
            this.wrReader = new WeakReference<>(reader);
            this.posData = kposData;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader != null) {
                if (reader.posDataReceivedListener != null) {
                    reader.posDataReceivedListener.POSDataReceived(this.posData);
                }

                // Set even when no listener is registered, so a thread polling isEventFired still
                // sees that the packet arrived.
                reader.setEventFired(true);
            }
        }
    }

    /**
     * Delivers NFC data on its own thread in the same way as the other data threads, then marks
     * the event as fired.
     */
    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        NFCDataThread(KDCReader reader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader != null) {
                if (reader.nfcDataReceivedListener != null) {
                    reader.nfcDataReceivedListener.NFCDataReceived(this.kdcData);
                }

                reader.setEventFired(true);
            }
        }
    }

    /**
     * Reacts to a USB attach or detach by trying to connect to a matching device.
     */
    private static class UsbActionThread extends Thread {
        private final static String NAME = "UsbActionThread";
        private final static int WAIT_TIME = 1000;
        private final static String KDC47X_SERIES_NAME_PREFIX = "KDC47";
        private final static String KDC48X_SERIES_NAME_PREFIX = "KDC48";
        private final static String KDC4XX_SERIES_NAME_PREFIX = "KDC4XX";
        private final WeakReference<KDCReader> wrReader;
        private final boolean isAttached;

        UsbActionThread(KDCReader reader, boolean isAttached) {
            super(NAME);
            this.wrReader = new WeakReference<>(reader);
            this.isAttached = isAttached;
        }

        public void run() {
            KDCReader reader = wrReader.get();
            if (reader != null) {
                // Read before the detach delay below, so the device that was current when the
                // thread started is the one matched later.
                KDCDevice curDevice = reader.getCurrentDevice();

                if (isAttached) {
                    // On attach, tries each attached USB device in turn until one connects or the
                    // thread is interrupted.
                    List<? extends KDCDevice<?>> deviceList1 = reader.GetAvailableDeviceListEx("AttachedUsbDevice");
                    Iterator usbIterator = deviceList1.iterator();

                    while (true) {
                        if (!usbIterator.hasNext()) {
                            return;
                        }

                        KDCDevice device1 = (KDCDevice) usbIterator.next();
                        // The first device without USB permission ends the whole search, after
                        // reporting error 62464 to the error listener; the devices after it are
                        // not tried.
                        if (!reader.hasUsbPermission(device1)) {
                            if (reader.kdcErrorListener != null) {
                                reader.kdcErrorListener.ErrorReceived(device1, 62464);
                            }

                            return;
                        }

                        if (this.isInterrupted() || reader.connectSync(device1)) {
                            break;
                        }
                    }
                } else {
                    // On detach, waits WAIT_TIME (1000 ms) and then looks for a bonded Bluetooth
                    // device that matches the current device's name. An interrupt during the wait
                    // ends the thread without connecting.
                    try {
                        Thread.sleep(WAIT_TIME); // short delay before looking for a bonded device
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Without a current device name there is nothing to match against, so no
                    // reconnection is attempted.
                    if(curDevice == null || TextUtils.isEmpty(curDevice.GetKdcName())) return;

                    List<? extends KDCDevice<?>> deviceList2 = reader.GetAvailableDeviceListEx("BondedBluetooth");

                    Iterator bluetoothIterator = deviceList2.iterator();
                    while (bluetoothIterator.hasNext()) {
                        KDCDevice device2 = (KDCDevice) bluetoothIterator.next();

                        String curDeviceKdcName = curDevice.GetKdcName();
                        String device2KdcName = device2.GetKdcName();

                        if (TextUtils.isEmpty(device2KdcName)) {
                            continue;
                        }

                        // An exact name match wins, and the thread connects to the first such
                        // device.
                        if(curDeviceKdcName.equals(device2KdcName)){
                            reader.connectSync(device2);
                            break;
                        }

                        if (curDeviceKdcName.startsWith(KDC4XX_SERIES_NAME_PREFIX)) { // a KDC4XX name also matches a KDC47x/KDC48x device with the same suffix
                            boolean isSameKdcModel = device2KdcName.startsWith(KDC47X_SERIES_NAME_PREFIX) || device2KdcName.startsWith(KDC48X_SERIES_NAME_PREFIX);
                            // Both names are compared after the first six characters. For example,
                            // "KDC4XX_AB" and "KDC470_AB" both leave "_AB" and so match.
                            if (isSameKdcModel && TextUtils.equals(
                                    curDeviceKdcName.substring(KDC4XX_SERIES_NAME_PREFIX.length()),
                                    device2KdcName.substring(KDC4XX_SERIES_NAME_PREFIX.length()))) {
                                reader.connectSync(device2);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Configures a freshly opened connection off the caller's thread and reports the outcome
     * through the connection listener.
     */
    private static class ConfigThread extends Thread {
        private final static String NAME = "ConfigThread";
        private WeakReference<KDCReader> wrReader;
        private KDCConnection storedConnection;
        private KDCDevice storedDevice;

        ConfigThread(KDCReader reader, KDCConnection connection, KDCDevice device) {
            this.setName(NAME);
            this.wrReader = new WeakReference<>(reader);
            this.storedConnection = connection;
            this.storedDevice = device;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            // Does nothing but log when the reader has been released, when the connection or
            // device is missing, or when the thread is already interrupted.
            if (reader != null && this.storedConnection != null && this.storedDevice != null && !Thread.currentThread().isInterrupted()) {
                BluetoothDevice bluetoothDevice = null;
                // A Bluetooth handle is extracted only for BLUETOOTH devices, so listeners receive
                // null for the others.
                if (this.storedDevice.GetType().equals("BLUETOOTH")) {
                    try {
                        bluetoothDevice = (BluetoothDevice)this.storedDevice.GetDevice();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }

                boolean isInitialized = false;
                boolean isConnected = false;
                // State 7 is fired before configuration starts; afterwards either state 3 or state
                // 8 follows.
                reader.fireKDCConnectionListener(this.storedDevice, bluetoothDevice, 7, null);

                try {
                    isInitialized = reader.configureKDCReader(this.storedConnection);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // If the thread was interrupted and the connection has meanwhile closed, only a
                // log line is written and no further state is reported.
                if (this.isInterrupted() && !this.storedConnection.isConnected()) {
                    Log.i("KDCReader", "connection closed. stored: " + this.storedConnection + "(" + this.storedConnection.isConnected() + ") current:" + reader.getConnection() + "(" + reader.IsConnected() + ")");
                } else if (isInitialized) {
                    String connectionType = null;
                    KDCDeviceInfo deviceInfo = reader.kdcDeviceInfo;
                    Log.i("KDCReader", "ConfigureKDCReader success...");

                    // USB devices without a name get "<model>[<last 6 digits of serial>]"
                    if (deviceInfo != null && this.storedDevice.GetType().equals("USB") && TextUtils.isEmpty(this.storedDevice.GetKdcName())) {
                        String serialNum = deviceInfo.GetSerialNumber();
                        String modelName = deviceInfo.GetModelName();
                        if (serialNum != null && modelName != null) {
                            Pattern pattern = Pattern.compile("KDC[0-9|X]+");
                            Matcher matcher = pattern.matcher(modelName);
                            if (matcher.find()) {
                                connectionType = matcher.group();
                            }

                            // If the model name does not match the pattern, the whole model name
                            // is used instead.
                            if (connectionType == null) {
                                connectionType = modelName;
                            }

                            try {
                                // A serial shorter than six characters throws here, and the device
                                // keeps its empty name.
                                serialNum = serialNum.substring(serialNum.length() - 6);
                                this.storedDevice.setKdcName(connectionType + "[" + serialNum + "]");
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    isConnected = true;
                    // The signal is sent before state 3 is fired, so waiters on connCond are
                    // released first.
                    reader.sendSignal(reader.connLock, reader.connCond);
                } else {
                    Log.w("KDCReader", "ConfigureKDCReader failed...");
                    // On failure, state 8 is reported with internal error 61954 in the extras; the
                    // reader then disconnects and detaches the agent listener.
                    Bundle extra = new Bundle();
                    extra.putInt("KEY_ERROR_INTERNAL", 61954);
                    extra.putString("KEY_ERROR_DESCRIPTION", "Initialization Failed");
                    reader.fireKDCConnectionListener(this.storedDevice, bluetoothDevice, 8, extra);
                    reader.disconnect(false, false);
                    reader.connectionAgent.setAgentListener(null);
                }

                if (isConnected) {
                    reader.fireKDCConnectionListener(this.storedDevice, bluetoothDevice, 3, null);
                }

            } else {
                Log.i("KDCReader", "Reader: " + reader + " Connection: " + this.storedConnection + " Device:" + this.storedDevice);
            }
        }
    }

    /**
     * Delivers generic data to dataReceivedListener on its own thread, then marks the event as
     * fired.
     */
    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        DataThread(KDCReader reader, KDCData data) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = data;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader != null) {
                if (reader.dataReceivedListener != null) {
                    reader.dataReceivedListener.DataReceived(this.kdcData);
                }

                reader.setEventFired(true);
            }
        }
    }

    /**
     * Delivers GPS data on its own thread, then marks the event as fired.
     */
    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        GPSDataThread(KDCReader reader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader != null) {
                if (reader.gpsDataReceivedListener != null) {
                    reader.gpsDataReceivedListener.GPSDataReceived(this.kdcData);
                }

                reader.setEventFired(true);
            }
        }
    }

    /**
     * Delivers MSR data on its own thread, then marks the event as fired.
     */
    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        MSRDataThread(KDCReader reader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader != null) {
                if (reader.msrDataReceivedListener != null) {
                    reader.msrDataReceivedListener.MSRDataReceived(this.kdcData);
                }

                reader.setEventFired(true);
            }
        }
    }

    /**
     * Reads stored barcodes one record at a time, sending a request for each index and waiting for
     * the data thread to set the event flag before moving on.
     */
    private static class GetStoredDataSingleThread extends Thread {
        private final static String NAME = "KDCGetStoredDataThread";
        private final static int START_DELAY_TIME = 100;
        private volatile boolean isCancelled;
        private WeakReference<KDCReader> wrReader;
        private KDCProgressListener progressListener;

        GetStoredDataSingleThread(KDCReader reader, KDCProgressListener listener) {
            super(NAME);
            this.wrReader = new WeakReference<>(reader);
            this.progressListener = listener;
        }

        /**
         * A reader that has been released is reported as onFailed(0) without onStarted.
         */
        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader == null) {
                Log.e("KDCReader", "KDCReader is released already.");
                if (this.progressListener != null) {
                    this.progressListener.onFailed(0);
                }
            } else {
                if (this.progressListener != null) {
                    this.progressListener.onStarted();
                }

                try {
                    // A short START_DELAY_TIME (100 ms) pause after onStarted; an interrupt here
                    // fails with 0 records read.
                    Thread.sleep(START_DELAY_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    this.cancel();
                    if (this.progressListener != null) {
                        this.progressListener.onFailed(0);
                    }
                    return;
                }

                int count = 0;
                // number of 10 ms polls to wait for each stored record
                int waitTime = 300;
                // With zero stored records the loop never runs and onCompleted is reported.
                int i = reader.GetNumberOfStoredBarcode();
                if (reader.IsPOSSupported()) {
                    waitTime = 1000;
                }

                // Stops early on interrupt, on cancel or on disconnect; any early stop leads to
                // onFailed with the number of records already read.
                while (!this.isInterrupted() && !this.isCancelled && count < i && reader.IsConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "index: 0x" + Integer.toHexString(count));
                    int waitCount = 0;
                    // The flag is cleared before each request so that an event from an earlier
                    // record cannot count as this record's reply.
                    reader.setEventFired(false);
                    reader.execCommandNoWait(new KDCCommand("p", count).setTerminator("#").setWakeupNeeded(false));
                    while (!reader.isEventFired() && !this.isCancelled) {
                        ++waitCount;

                        try {
                            // Exceeding the poll limit cancels the whole transfer, not just this
                            // record, so the outer loop ends as well.
                            if (waitCount > waitTime) {
                                this.cancel();
                            }

                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            this.cancel();
                        }
                    }

                    // A timeout or cancel leaves count at the index of the record that failed, and
                    // that value is passed to onFailed.
                    if (!reader.isEventFired() || this.isCancelled) {
                        break;
                    }

                    if (this.progressListener != null) {
                        // Reports the total and the index of the record just received, so the last
                        // call for 5 records is onProgress(5, 4).
                        this.progressListener.onProgress(i, count);
                    }
                    ++count;
                }

                if (this.progressListener != null) {
                    if (count >= i) {
                        this.progressListener.onCompleted();
                    } else {
                        this.progressListener.onFailed(count);
                    }
                }

            }
        }

        /**
         * Only sets a volatile flag; the polling loops notice it within one 10 ms sleep.
         */
        void cancel() {
            this.isCancelled = true;
        }
    }

    /**
     * Delivers barcode data on its own thread and clears the software-trigger flag before calling
     * the listener.
     */
    private static class BarcodeDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        BarcodeDataThread(KDCReader reader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader != null) {
                reader.bIsSoftwareTrigger = false;
                if (reader.barcodeDataReceivedListener != null) {
                    reader.barcodeDataReceivedListener.BarcodeDataReceived(this.kdcData);
                }

                // When the barcode data carries GPS data, the same object is also passed to the
                // GPS listener.
                if(kdcData._gpsData != null) {
                    if (reader.gpsDataReceivedListener != null) {
                        reader.gpsDataReceivedListener.GPSDataReceived(this.kdcData);
                    }
                }

                // Marks the event as fired last, after both listeners have returned, which is what
                // GetStoredDataSingleThread waits for.
                reader.setEventFired(true);
            }
        }
    }
}
