/*
 * Manages one reader device for an Android app: it gathers scanned Bluetooth, bonded Bluetooth and
 * attached USB devices, picks a transport through selectConnectionMode, and connects either in the
 * background or by blocking on connLock/connCond until a Disconnect signal arrives or the wait is
 * interrupted. After a connection, configureKDCReader asks the device for its serial number and
 * model features through the connection agent. It caches the resulting KDCDeviceInfo on the
 * connection and applies data-format and module settings. All commands pass through private exec
 * helpers that return a bare result unless a connection exists and the ACTIVATED setting is
 * present. disconnectByUser is set by every disconnect and cleared by every connect, which lets
 * the blocking connect loops stop early.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Implements the observer's connection-state, scan and error callbacks and the agent listener, so
 * one instance receives the events of its own connection and agent.
 */
public class KDCReader implements
        KDCConnectionObserver.ConnectionStateListenerEx2,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener,
        KDCConnectionAgentListener {

    /**
     * Starts as an empty weak reference, so USB listing and permission checks find no context and
     * return nothing until a context is stored here; being weak, it never keeps the Context alive.
     */
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    private KDCErrorListener kdcErrorListener;
    private KDCReaderSettingManager settingManager= new KDCReaderSettingManager();

    /**
     * Stays null until selectConnectionMode creates it; every exec helper and IsConnected treat
     * null as not connected.
     */
    private KDCConnection connection;
    private KDCConnectionAgent connectionAgent;
    /**
     * connectSync waits on connCond under this lock; only disconnect with isExternalCall, through
     * sendSignal, wakes it, so a user Disconnect releases a blocked connect.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();

    // device scan
    private KDCScanResultListener mScanResultListener;
    /**
     * onDeviceScanned appends each device the first time it is seen; GetAvailableDeviceListEx
     * hands out these same KDCDevice objects for "ScannedBluetooth".
     */
    private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<>();
    /**
     * When non-empty, a scanned device is kept only if its manufacturer data matches this string
     * exactly; null or empty turns the filter off.
     */
    private String mManufacturerData; // serach filter( manufacturer data)
    /**
     * Disconnected by my {@link #Disconnect()} method call.
     */
    private volatile boolean disconnectByUser;
    // sync option
    private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();

    // device information of connected device
    private KDCDeviceInfo kdcDeviceInfo;

    // handler for posting runnable to main thread
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // Usb action thread for handling USB attach/detached event
    private UsbActionThread usbActionThread;

    /**
     * Filters raw scan callbacks and reports each accepted device once; the checks run in order
     * name, prefix, manufacturer data, duplicate, and any failed check drops the device silently.
     */
    @Override
    public void onDeviceScanned(final String type, final String subType, final String scanData, final BluetoothDevice device,
                                String manufacturerData) {
        // check device name
        String deviceName = device.getName();
        // Unnamed devices are dropped before the prefix check, which would otherwise throw on
        // null.
        if (deviceName == null) {
            return;
        }
        // Only names beginning with "KDC" or "SKX" pass; for example "SKX1234" is kept and "ABC"
        // is dropped.
        if(!deviceName.startsWith("KDC") && !deviceName.startsWith("SKX")) {
            return;
        }
        // check manufacturer data
        if (mManufacturerData != null && !mManufacturerData.isEmpty()) {
            // With a filter set, a device that reports no manufacturer data cannot match and is
            // rejected.
            if (manufacturerData == null) {
                return;
            }
            // contentEquals compares every character case-sensitively, so a filter "A1" rejects
            // "a1".
            if (!mManufacturerData.contentEquals(manufacturerData)) {
                return;
            }
        }
        // BluetoothDevice.equals compares hardware addresses, so repeated advertisements from one
        // device produce one entry.
        boolean foundIt = false;
        for (KDCDevice<BluetoothDevice> dev : mAvailScannedDeviceList) {
            BluetoothDevice d = dev.GetDevice();
            if (d.equals(device)) {
                foundIt = true;
                break;
            }
        }
        if (foundIt == false) {
            final KDCDevice<BluetoothDevice> retKdcDevice = new KDCDevice<>();
            retKdcDevice.setType(type);
            retKdcDevice.setSubType(subType);
            retKdcDevice.setDevice(device);
            // The device is recorded on the callback thread before the listener is told, so it is
            // already listed when the app receives the event.
            mAvailScannedDeviceList.add(retKdcDevice);

            if (this.mainHandler != null) {
                // Delivery happens on the main looper; the listener is read inside run, so a
                // listener cleared before the post runs is not called.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mScanResultListener != null) {
                            mScanResultListener.onDeviceScanned(retKdcDevice);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onScanFailed(final int errorCode) {
        // Scan failures are forwarded to the main thread with the error code unchanged.
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScanResultListener != null) {
                        mScanResultListener.onScanFailed(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void onError(KDCDevice readerDevice, final int errorCode) {
        // Unlike scan events, errors are delivered on the calling thread; the field is read once,
        // so the null check and the call use the same listener.
        KDCErrorListener listener = this.kdcErrorListener;
        if (listener != null) {
            listener.ErrorReceived(readerDevice, errorCode);
        }
    }

    /**
     * Builds a new list on every call; an unrecognised type string matches no case and yields an
     * empty list, while a null string makes the switch throw NullPointerException.
     */
    public ArrayList<KDCDevice<?>> GetAvailableDeviceListEx(String deviceListType) {
        ArrayList<KDCDevice<?>> retKdcDeviceList = new ArrayList<>();

        switch (deviceListType) {
            case "ScannedBluetooth":
                // Copies references only, so the returned KDCDevice objects are the same ones held
                // in the scan list.
                retKdcDeviceList.addAll(mAvailScannedDeviceList);
                break;
            case "BondedBluetooth":
                ArrayList<BluetoothDevice> bondedDevs = GetAvailableDeviceList();
                for (BluetoothDevice dev : bondedDevs) {
                    // Bonded devices are wrapped with the one-argument constructor, without the
                    // type and subtype that the Connect methods assign.
                    KDCDevice<BluetoothDevice> retKdcDevice = new KDCDevice<>(dev);
                    retKdcDeviceList.add(retKdcDevice);
                }
                break;
            case "AttachedUsbDevice":
                // The USB host API exists from API 12 (HONEYCOMB_MR1); on older systems this case
                // returns an empty list.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                    final Context context = wrContext.get();
                    UsbManager usbManager = null;
                    // deviceList starts empty, so when no manager or context is available the loop
                    // below simply adds nothing.
                    HashMap<String, UsbDevice> deviceList = new HashMap<>();
                    if (context != null) {
                        final PackageManager pManager = context.getPackageManager();
                        if (pManager != null) {
                            // UsbManager is fetched only when the device reports the USB host
                            // feature.
                            if (pManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                                usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            }
                        }
                    }
                    if (usbManager != null) {
                        HashMap<String, UsbDevice> d = usbManager.getDeviceList();
                        if (d != null) deviceList.putAll(d);
                    }

                    for (UsbDevice device : deviceList.values()) {
                        if (KDCUsbConnection.isSupportedDevice(device)) {
                            KDCDevice<UsbDevice> dev = new KDCDevice<>(device);
                            // The "USBDEVICE" subtype is what makes ConnectEx(KDCDevice) require
                            // USB permission before connecting.
                            dev.setSubType("USBDEVICE");
                            dev.setDeviceName(device.getDeviceName());
                            // Product names are read only on API 21 and later; a null or empty
                            // name leaves the device's name untouched.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String prodName = device.getProductName();
                                if (prodName != null && !prodName.isEmpty()) {
                                    dev.setKdcName(prodName);
                                }
                            }
                            retKdcDeviceList.add(dev);
                        }
                    }
                }
                break;
        }

        return retKdcDeviceList;
    }

    /**
     * Typed variant that keeps only devices whose wrapped object is an instance of cls; that
     * isInstance check is what makes the unchecked casts below hold.
     */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> ArrayList<KDCDevice<T> > GetAvailableDeviceListEx(String deviceListType, Class<T> cls) {
        ArrayList<KDCDevice<T> > retKdcDeviceList = new ArrayList<>();

        switch (deviceListType) {
            case "ScannedBluetooth": /* can not use instanceof operator at here. no type inference would happen */
                for (KDCDevice<BluetoothDevice> dev : mAvailScannedDeviceList) {
                    BluetoothDevice device = dev.GetDevice();
                    if (cls.isInstance(device)) {
                        // Java generics forbid a direct cast from KDCDevice<BluetoothDevice> to
                        // KDCDevice<T>, so the cast passes through the wildcard type; the
                        // scan-list object itself is returned.
                        retKdcDeviceList.add((KDCDevice<T>) (KDCDevice<?>) dev);
                    }
                }
                break;
            case "BondedBluetooth":
                ArrayList<BluetoothDevice> bondedDevs = GetAvailableDeviceList();
                for (BluetoothDevice device : bondedDevs) {
                    if (cls.isInstance(device)) {
                        // cls.cast returns T, so the constructor infers KDCDevice<T> with no
                        // unchecked cast.
                        KDCDevice<T> retKdcDevice = new KDCDevice<>(cls.cast(device));
                        retKdcDeviceList.add(retKdcDevice);
                    }
                }
                break;
            case "AttachedUsbDevice":
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                    final Context context = wrContext.get();
                    UsbManager usbManager = null;
                    HashMap<String, UsbDevice> deviceList = new HashMap<>();
                    if (context != null) {
                        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    }
                    if (usbManager != null) {
                        HashMap<String, UsbDevice> d = usbManager.getDeviceList();
                        if (d != null) deviceList.putAll(d);
                    }

                    for (UsbDevice device : deviceList.values()) {
                        // A device must be both a supported reader and an instance of cls; for
                        // example, asking for BluetoothDevice here always gives an empty list.
                        if (KDCUsbConnection.isSupportedDevice(device) && cls.isInstance(device)) {
                            KDCDevice<T> dev = new KDCDevice<>(cls.cast(device));
                            dev.setSubType("USBDEVICE");
                            dev.setDeviceName(device.getDeviceName());
                            retKdcDeviceList.add(dev);
                        }
                    }
                }
                break;
        }

        return retKdcDeviceList;
    }


    /**
     * Both accessors use the same monitor as the synchronized connect blocks, so a device set
     * inside a connect block is seen consistently.
     */
    private synchronized KDCDevice<?> getCurrentDevice() {
        return this.currentDevice;
    }

    private synchronized void setCurrentDevice(final KDCDevice<?> device) {
        this.currentDevice = device;
    }

    /**
     * The device passed to the latest connect path, or an empty KDCDevice after Listen;
     * configureKDCReader reads it to fill in Bluetooth name and address.
     */
    private KDCDevice<?> currentDevice;

    /**
     *  이 함수를 통해 command를 작성하여 보내준다.
     * @param command to KDC device
     * @return result
     */
    private KDCCommandResult execCommand(KDCCommand command) {
        // Without a connection or the ACTIVATED setting, a result built only from the command
        // comes back and the agent is never touched; callers such as getSerialNumber tell this
        // apart by getStatus.
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return new KDCCommandResult(command);
        }
        return this.connectionAgent.execCommand(command);
    }

    /**
     * 이 함수를 통해 POS command를 작성하여 보내줍니다.
     * @param command to the KPOS device
     * @return result
     */
    private KPOSCommandResult execCommand(KPOSCommand command) {
        // setEventFired(false) runs before any check, so it happens even when the command is then
        // rejected.
        setEventFired(false);
        // The POS-model check comes before the connection check, so a non-POS model gets the
        // failure result whether or not it is connected.
        if(!IsPOSSupported()){
            // if the model isn't POS Model, just return fail.
            return new KPOSCommandResult(command);
        }
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return new KPOSCommandResult(command);
        }
        return this.connectionAgent.execCommand(command);
    }

    /**
     * 이 함수를 통해 POS command를 작성하여 보내줍니다.
     * @param command to the KPOS device
     * @return result
     */
    private KPOSCommandResult execDownloadCommand(KPOSCommand command) {
        // Same guards as the POS execCommand, but the agent's download path is used.
        setEventFired(false);
        if(!IsPOSSupported()){
            // if the model isn't POS Model, just return fail.
            return new KPOSCommandResult(command);
        }
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return new KPOSCommandResult(command);
        }
        return this.connectionAgent.execDownloadCommand(command);
    }

    /**
     * When the reader is not ready the command is dropped with no result or error.
     */
    private void execCommandNoWait(KDCCommand command) {
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return;
        }
        this.connectionAgent.execCommandNoWait(command);
    }

    /**
     * Guarded like execCommand, plus the same setEventFired(false) reset done by the POS helpers.
     */
    private KDCCommandResult execCommandWoTerminator(KDCCommand command) {
        setEventFired(false);
        if(this.connection==null || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            return new KDCCommandResult(command);
        }
        return this.connectionAgent.execCommandWoTerminator(command);
    }

    /**
     *  connect and wait to return
     * @param connDevice device to connect
     * @return true if connection success
     */
    private boolean connectSync(KDCDevice connDevice) {
        // Setup runs under the monitor: the old connection is stopped and its cached device info
        // dropped, so configureKDCReader has to query the device again.
        synchronized (this) {
            if (this.connection != null) {
                this.connection.stop(true);
                this.connection.setCachedKDCDeviceInfo(null);
            }
            // Cleared before connecting so that a Disconnect during the wait sets it again and the
            // calling loop stops trying further devices.
            disconnectByUser= false;

            this.selectConnectionMode(connDevice);
            if (this.connection == null) {
                Log.i("KDCReader", "connection is null");
                return false;
            }
            // When connect reports it could not start, the method returns at once instead of
            // waiting on the condition.
            if (this.connection.connect(connDevice) == false) {
                return false;
            }
        }
        // The wait happens outside synchronized(this), so Disconnect, which needs the monitor, can
        // still run and signal this condition.
        this.connLock.lock();
        try {
            // await has no timeout; it returns on a signal, an interrupt or a spurious wakeup,
            // which is why the outcome is checked afterwards.
            this.connCond.await();// wait util connected or disconnected
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restoring the interrupt flag lets Connect and ConnectEx see isInterrupted and stop
            // iterating.
            Thread.currentThread().interrupt();
        } finally {
            connLock.unlock();
        }

        // Success is read from the connection state, not from why the wait ended.
        if (this.connection==null || !this.connection.isConnected()) {
            return false;
        }

        return true;
    }

    /**
     * Disconnects with silently=force and isExternalCall=false, so no waiting connectSync is
     * signalled and the USB thread is not interrupted; it then starts an asynchronous connect
     * without checking USB permission.
     */
    private void connect(KDCDevice<?> connDevice, boolean force) {
        this.disconnect(force, false);
        synchronized (this) {
            this.disconnectByUser= false;

            this.selectConnectionMode(connDevice);
            setCurrentDevice(connDevice);
            if(this.connection!= null) this.connection.connect(connDevice);
        }
    } // end of connect

    /***
     * connect to the first bonded bluetooth device that can be connected.
     *
     * @return success to open connection
     */
    public boolean Connect() {
        // Tries bonded devices in list order; on API 18+ an LE or dual-mode device gets subtype
        // "SMART", others "CLASSIC", so a dual-mode device on API 21 is tried as "SMART".
        ArrayList<BluetoothDevice> list = GetAvailableDeviceList();
        try {
            for (BluetoothDevice device : list) {
                boolean smartFlag= Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL);
                KDCDevice<BluetoothDevice> d= new KDCDevice<>("BLUETOOTH", smartFlag ? "SMART" : "CLASSIC", device);
                this.setCurrentDevice(d);
                // Blocks for each device in turn; the first one whose connection comes up ends the
                // loop with true.
                if (this.connectSync(this.getCurrentDevice())) {
                    return true;
                }
                // Stops early instead of trying the remaining devices when the user disconnected
                // during the wait or the thread was interrupted.
                if(this.disconnectByUser || Thread.currentThread().isInterrupted()){
                    return false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * connect to specified device
     *
     * @param device device to connect
     * @return true if the connection was started
     */
    public boolean Connect(KDCDevice<? extends BluetoothDevice> device) {
        // The BluetoothDevice overload re-wraps the device with its own type and subtype, so the
        // argument's type and subtype are ignored; a null argument returns false without
        // disconnecting.
        return device!=null && this.Connect(device.GetDevice());
    }

    public boolean Connect(BluetoothDevice device) {

        KDCDevice<?> prevDevice = null;
        // A previous device is remembered only when a connection was actually up.
        if( (this.connection !=null) && (this.connection.isConnected()) ) {
            prevDevice= this.getCurrentDevice();
        }
        // Disconnect always runs first, so Connect(null) still tears down the current connection
        // before returning false.
        this.Disconnect();

        if(prevDevice != null){
            if(prevDevice.GetType().equals("BLUETOOTH")) {
                try {
                    // Adds 1.5 s for a previous Bluetooth device on top of Disconnect's own 1.5 s
                    // sleep after stopping a live connection, about 3 s in total.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        if(device == null)
            return false;

        boolean smartFlag= Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL);
        synchronized (this) {
            this.disconnectByUser= false;

            KDCDevice<BluetoothDevice> d= new KDCDevice<BluetoothDevice>("BLUETOOTH", smartFlag ? "SMART" : "CLASSIC", device);
            this.setCurrentDevice(d);

            this.selectConnectionMode(d);
            // Returns whether the connection was started, not whether it is up; nothing here waits
            // for the state change.
            return this.connection != null && this.connection.connect(this.getCurrentDevice());

        }
    }

    /**
     * check if application has permission to access USB
     * @param connDevice
     * @return application has permission to access USB
     */
    private boolean hasUsbPermission(KDCDevice connDevice) {
        // Returns false below API 12, without a context, or when the device does not hold a
        // UsbDevice, since the ClassCastException leaves usbDevice null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            final Context context = wrContext.get();
            UsbDevice usbDevice = null;
            try {
                usbDevice = (UsbDevice) connDevice.GetDevice();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (context != null && usbDevice != null) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    return usbManager.hasPermission(usbDevice);
                }
            }
        }
        return false;
    }

    /**
     * handles a USB attach/detach event on a background thread
     *
     * @param attached True if USB device was attached, false if detached
     */
    void handleUsbStatusChanged(boolean attached) {
        // A running USB thread is interrupted but not waited for before the new one starts.
        if (this.usbActionThread != null && this.usbActionThread.isAlive()) {
            this.usbActionThread.interrupt();
        }
        this.usbActionThread = new UsbActionThread(this, attached);
        this.usbActionThread.start();
    }

    /**
     * Connect to first connectable device such as usb, bluetooth.
     * Especially, if there are multiple bonded devices, the behaviour depends on the bonded device order.
     * @return true if successfully connected to a device.
     */
    public boolean ConnectEx() {
        // UsbEx
        ArrayList<KDCDevice<?>> devList = this.GetAvailableDeviceListEx("AttachedUsbDevice");
        // USB devices come first; any attached supported device without permission reports the
        // error and ends the whole call with false, so Bluetooth is never tried.
        for (KDCDevice<?> d : devList) {
            if(this.hasUsbPermission(d) == false) {
                if (KDCReader.this.kdcErrorListener != null) {
                    // error code for missing USB permission
                    KDCReader.this.kdcErrorListener.ErrorReceived(d, 62464);
                }
                return false;
            }
            // Blocks until this device connects or the wait ends; the same stop rule as Connect
            // applies after a failure.
            if(this.connectSync(d)) {
                return true;
            }

            if(this.disconnectByUser  || Thread.currentThread().isInterrupted()){
                return false;
            }
        }

        // Bluetooth
        try {
            // Bonded devices here carry no type or subtype and are passed to connectSync as they
            // are.
            devList = this.GetAvailableDeviceListEx("BondedBluetooth");
            for (KDCDevice<?> d : devList) {
                if (this.connectSync(d)) {
                    return true;
                }
                if(this.disconnectByUser || Thread.currentThread().isInterrupted()){
                    return false;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Connect to the given device within the available devices. There is no way to tell whether the devices is connectable or not.
     * @param device device to connect
     * @return true if the connection was started
     */
    public boolean ConnectEx(KDCDevice<?> device) {
        // Same disconnect-and-pause sequence as Connect(BluetoothDevice), but for any device kind,
        // and the caller's type and subtype are kept.
        KDCDevice<?> prevDevice = null;
        if( (this.connection !=null) && (this.connection.isConnected()) ) {
            prevDevice= this.getCurrentDevice();
        }
        this.Disconnect();

        if(prevDevice != null){
            if(prevDevice.GetType().equals("BLUETOOTH")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        if(device == null)
            return false;


        // The flag is cleared before the permission check, so it stays false even when that check
        // fails.
        synchronized (this) {
            this.disconnectByUser = false;
        }

        // Only devices marked "USBDEVICE" need permission; without it the error is reported and no
        // connection is started.
        if(device.GetSubType().equals("USBDEVICE")) {
            if(this.hasUsbPermission(device) == false) {
                if (KDCReader.this.kdcErrorListener != null) {
                    // error code for missing USB permission
                    KDCReader.this.kdcErrorListener.ErrorReceived(device, 62464);
                }
                return false;
            }
        }

        // Transport selection, current-device update and connect start happen under one monitor
        // hold; the return value means the connect was started, not completed.
        synchronized (this) {
            this.selectConnectionMode(device);
            this.setCurrentDevice(device);
            return this.connection != null && this.connection.connect(device);
        }

    }

    /**
     * Disconnects, then, in auto-connection mode, switches to classic Bluetooth unless EZVSP is
     * selected, and calls start instead of connect with an empty current device.
     */
    public void Listen() {
        this.Disconnect();
        if(this.settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)){
           if(this.GetConnectionMode()!= KDCConstants.ConnectionMode.EZVSP){
               this.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
           }
        }
        synchronized (this) {
            this.setCurrentDevice(new KDCDevice<>());
            this.disconnectByUser= false;
            if(this.connection != null) this.connection.start();
        }
    }

    /**
     * called to sync with KDC Device after connected
     * @return true if the device information was obtained
     */
    private boolean configureKDCReader(KDCConnection connector) {
        Log.i("KDCReader","ConfigureKDCReader "+"SDK V3.05.41");
        String SERIAL_NO = "";

        // With no agent no command can be sent, so configuration fails at once.
        if(this.connectionAgent == null) return false;
        // Clearing the buffer, setting this as listener and binding the current connection must
        // happen before any command, so stale replies are not read as answers.
        connectionAgent.clearBuffer();
        connectionAgent.setAgentListener(this); // reset sarverListener

        connectionAgent.setConnection(this.connection);

        // check if there is cached deviceInfo
        if(this.connection != null){
            // A cached info with a known model config initialises the agent and returns true
            // without sending any command; an unknown one is dropped and the full query runs.
            KDCDeviceInfo cachedDeviceInfo= this.connection.getCachedKDCDeviceInfo();
            this.kdcDeviceInfo= cachedDeviceInfo;
            if (this.kdcDeviceInfo != null) {
                if(this.kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN){
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo ");
                    connectionAgent.initialize(this.kdcDeviceInfo, this.kdcSyncOptions);
                    return true;
                }else{
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo but invalid.");
                    this.connection.setCachedKDCDeviceInfo(null);
                }
            }
        }

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "getSerialNumber");
        // get serial number and dcr-related
        String modelFeatureStr;
        // Up to four attempts; each starts by checking the connection and the ACTIVATED setting,
        // and an interrupt after either blocking query aborts with false.
        for (int i=0;i<4;i++) {
            boolean isParsingSuccess=false;
            if(!connector.isConnected() || !(this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
                Log.i("KDCReader","isConnected: "+ IsConnected()+" "+connector.isConnected()+" activate: "+ this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
                return false;
            }
            SERIAL_NO = this.getSerialNumber();
            if(Thread.currentThread().isInterrupted()) {
                return false;
            }
            // A null serial, meaning the command failed, moves on to the next attempt without
            // touching kdcDeviceInfo.
            if (SERIAL_NO != null) {
                final String pattern = "^[0-9a-zA-Z]+";
                // The serial must be one or more ASCII letters or digits; "AB12" passes, while
                // "AB-12" or "" discards the attempt.
                if (!(Pattern.matches(pattern, SERIAL_NO))) {
                    Log.e("KDCReader","Invalid Serial Number: "+SERIAL_NO);
                    this.kdcDeviceInfo= null;
                    continue;
                }
                // get device information
                this.kdcDeviceInfo = new KDCDeviceInfo(SERIAL_NO);
                modelFeatureStr= this.GetModelFeatureString();
                if(Thread.currentThread().isInterrupted()) {
                    return false;
                }
                // An attempt is accepted when the feature string parses, or when parsing fails but
                // a known model config was still resolved; otherwise the info is discarded and the
                // loop retries.
                if(this.kdcDeviceInfo.parseModelFeatureStr(modelFeatureStr)){
                    isParsingSuccess=true;
                }
                if(!isParsingSuccess){
                    if(this.kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN){
                        Log.e("KDCReader","Detected as unknown device");
                        isParsingSuccess=false;
                    }else{
                        isParsingSuccess=true;
                    }
                }
                if(isParsingSuccess){
                    break;
                }
                this.kdcDeviceInfo= null;
            }
        }
        // Accepted only with a known model; when all four attempts fail, kdcDeviceInfo is null or
        // unknown and the method returns false.
        if (this.kdcDeviceInfo!= null && (this.kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) ) {
            Log.i("KDCReader","Found model name: "+this.kdcDeviceInfo.GetModelName());
            connectionAgent.initialize(this.kdcDeviceInfo, kdcSyncOptions);

            // check if is POS model or not
            if(!IsPOSSupported()) {
                // Non POS device
                Log.i("KDCReader","Non POS device");
                // GetFirmwareVersion
                String fwVersion = null;

                if(!connector.isConnected()) return false;
                fwVersion = this.getFirmwareVersion();
                // A null firmware reply is stored as an empty string.
                this.kdcDeviceInfo.setFirmwareVersion((fwVersion== null) ? "" : fwVersion);

                if(!connector.isConnected()) return false;
                this.SetDataFormat(KDCConstants.DataFormat.PACKET_DATA);

                // The IC module is probed only on IC-capable models; the MSR data type is then set
                // for MSR models or when that module is attached.
                if(this.kdcDeviceInfo.IsMSRIC()) {
                    if(!connector.isConnected()) return false;
                    this.kdcDeviceInfo.setMSRICAttached(this.IsMSRICModuleAttached());
                }

                if (this.kdcDeviceInfo.IsMSR() || this.kdcDeviceInfo.isMSRICAttached()) {
                    if(!connector.isConnected()) return false;
                    this.SetMSRDataType(KDCConstants.MSRDataType.PACKET);
                }
                // PACKET_DATA is recorded in the info whatever SetDataFormat returned.
                this.kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);

                // enable Uid only
                if (this.kdcDeviceInfo.IsNFC()) {
                    if(!connector.isConnected()) return false;
                    this.EnableNFCUIDOnly(true);
                }

                // UHF models are probed to record whether the UHF module is attached.
                if(this.kdcDeviceInfo.IsUHF()) {
                    if(!connector.isConnected()) return false;
                    this.kdcDeviceInfo.setUHFAttached(this.IsUHFModuleAttached());
                }

                Log.i("KDCReader","Non POS device init done");

            } else{
                // POS device
                Log.i("KDCReader","POS device");
            }
            // update bluetooth info
            if(this.kdcDeviceInfo.IsBluetooth()){
                KDCDevice<?> conn= this.getCurrentDevice();
                boolean isUpdated= false;
                if(conn!=null && conn.GetType().equals("BLUETOOTH")){
                    // The cast relies on "BLUETOOTH" devices always wrapping a BluetoothDevice,
                    // which is how the Connect methods build them.
                    BluetoothDevice btDevice= (BluetoothDevice)conn.GetDevice();
                    this.kdcDeviceInfo.setBluetoothName(btDevice.getName());
                    this.kdcDeviceInfo.setBluetoothAddress(btDevice.getAddress());

                    if(!IsPOSSupported()) {
                        if(!connector.isConnected()) return false;
                        // KDC
                        String BT_VER = this.GetBluetoothFirmwareVersion();
                        this.kdcDeviceInfo.setBluetoothFirmware(BT_VER);
                    }
                    isUpdated= true;

                }
                if(!isUpdated){
                    this.kdcDeviceInfo.setBluetoothName("");
                    this.kdcDeviceInfo.setBluetoothAddress("");
                    if (!IsPOSSupported()) {
                        this.kdcDeviceInfo.setBluetoothFirmware("");
                    }
                }
            }
            // keep the kdcDeviceInfo cached in this.connection
            if(this.connection != null){
                // The cache lets the next configure on this connection skip every query;
                // connectSync and disconnect clear it.
                this.connection.setCachedKDCDeviceInfo(this.kdcDeviceInfo);
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * is connected to KDC
     * @return true if connected
     */
    public boolean IsConnected() {
        if(this.connection != null && this.connection.isConnected()){
            return true;
        }else{
            return false;
        }
    }

    public void Disconnect() {
        // The public call passes silently=false and isExternalCall=true, so it also interrupts the
        // USB thread and wakes a blocked connectSync.
        this.disconnect(false, true);

    }// end of disconnect()

    private void disconnect(boolean silently, boolean isExternalCall) {
        long sleep_time;

        synchronized (this) {
            // The flag is set even when nothing is connected, so any running connect loop stops
            // after its current wait.
            this.disconnectByUser= true;
            // Without a connection, or with an unconnected one when not silent, it only sleeps 750
            // ms; otherwise it stops the connection, drops the cache and sleeps 1500 ms.
            if (this.connection ==null || (!silently && !this.connection.isConnected())) {
                sleep_time = 750;
            }else {
                this.connection.stop(true);
                this.connection.setCachedKDCDeviceInfo(null);
                sleep_time = 1500;
            }
        }

        try {
            // The sleep runs outside the monitor, so other threads can use the reader meanwhile;
            // an interrupt cuts it short and the flag is restored.
            Thread.sleep(sleep_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        // Device info is cleared after the sleep on every path.
        this.kdcDeviceInfo = null;
        if (isExternalCall) {
            if (this.usbActionThread != null && this.usbActionThread.isAlive()) {
                this.usbActionThread.interrupt();
            }
            // Only external calls wake connectSync; the internal path from connect leaves waiters
            // blocked.
            sendSignal(this.connLock, this.connCond);
        }
    }

        /***
         * Returns the firmware version string of the currently connected KDC device.
         *
         */
        private String getFirmwareVersion() {
            // Unlike getSerialNumber, the command status is not checked; configureKDCReader turns
            // a null result into an empty string.
            return this.execCommand(new KDCCommand("V")).getResult();
        }
        /***
         * get serial number of KDC
         * @return  serial number
         */
        private String getSerialNumber() {
            // Returning null on failure makes the configure loop go on to its next attempt.
            KDCCommandResult result = this.execCommand(new KDCCommand("M"));
            if (result.getStatus()) {
                return result.getResult();
            } else {
                return null;
            }
        }

    /**
     * enable/disable button lock on KDCs
     *
     * @param buttonLock true to lock button, false to unlock
     */
    public boolean EnableButtonLock(boolean buttonLock) {
            // Only the command status is returned; false also covers the case where the reader was
            // not ready.
            KDCCommand command= new KDCCommand("GB", buttonLock);
            KDCCommandResult res= this.execCommand(command);
            return res.getStatus();
    }

    /**
     * enable/disable ScanButtonLock on KDCs
     *
     * @param scanLock true to lock scan button, false to unlock
     */
    public boolean EnableScanButtonLock(boolean scanLock) {
            // The flag is inverted before sending, so EnableScanButtonLock(true) sends false.
            KDCCommand command= new KDCCommand("GNS", !scanLock); // true: enable scan button, false: disabbled
            KDCCommandResult res= this.execCommand(command);
            return res.getStatus();

    }

}
