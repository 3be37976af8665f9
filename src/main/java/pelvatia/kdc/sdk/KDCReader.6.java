/*
 * Connects a KDC reader to the application's listeners. Connection and data callbacks arrive here,
 * and each data packet is routed by type to a new short-lived thread that calls the matching
 * listener, with an optional beep for barcodes. For service-backed connections it starts and binds
 * an external VSP service found by intent action, refuses when zero or several services match, and
 * reports each outcome through a KVSPServiceStateListener. Every disconnection path ends in
 * notifyDisconnection, which tells the connection agent and then wakes all threads waiting on
 * connCond. Dispose stops threads, the connection and the audio resources, then clears every
 * listener so that later callbacks find null.
 */
package pelvatia.kdc.sdk;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2,
                                  KDCConnectionObserver.ScanListener,
                                  KDCConnectionObserver.ErrorListener,
                                  KDCConnectionAgentListener
{
    /**
     * connLock and connCond are used only for signalAll: after any disconnection, and after the
     * background activation reloads the device configuration.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    /**
     * Incoming KDCData packets are dropped unless this equals 3.
     */
    private int mConnectionState = 0;

    private ServiceConnection serviceConn;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KPOSDataReceivedListener posDataReceivedListener;
    /**
     * When enabled, uniqueUhfData serves as a set of EPC strings already delivered, and it must be
     * non-null for RFID packets to be filtered.
     */
    private boolean isUniqueUhfEnabled;
    private Map<String, String> uniqueUhfData;

    /**
     * When set, a "no barcode" notice is turned into an empty BARCODE packet and delivered like a
     * real scan.
     */
    private boolean bIsSoftwareTrigger;

    private ToneGenerator toneGenerator;
    private SoundPool soundPool;
    private int soundId;
    /**
     * readingBeep chooses between toneGenerator and soundPool/soundId for barcode beeps, and
     * toneType is the tone passed to startTone with a 150 ms duration.
     */
    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    private int toneType = 92;
    /**
     * The context is held weakly, so it can be collected; startService and bindService then report
     * NULL_POINTER instead of failing.
     */
    private WeakReference<Context> wrContext = new WeakReference<>(null);

    /**
     * The isDecryptRequired and requestDecryptKey callbacks return aesKey and isDecryptEnabled as
     * they are.
     */
    private byte[] aesKey;
    private KVSPServiceStateListener serviceListener;
    /**
     * When the service connects and no current device is set, start() is called on the connection
     * instead of Connect/Listen.
     */
    private boolean isStartOnly;
    private boolean isDecryptEnabled;

    /**
     * Does nothing when there is no connection yet.
     */
    void enableSecureSocket(boolean enabled) {
        if (connection != null) {
            connection.enableSecureSocket(enabled);
        }
    }

    public void EnableAttachType(boolean enabled) {
        kdcSyncOptions.attachType = enabled;
    }

    public void EnableAttachSerialNumber(boolean enabled) {
        kdcSyncOptions.attachSerialNumber = enabled;
    }

    /**
     * This is a field initializer, so it runs before any constructor body, and EnableAttachType
     * and EnableAttachSerialNumber never see null.
     */
    private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();

    private GetStoredDataSingleThread getStoredDataThread;
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;

    private KDCConnection connection;
    private ConfigThread configThread;
    /**
     * Posts run on the main looper. Dispose sets this to null, so every use is null-checked.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private KDCDeviceInfo kdcDeviceInfo;

    private DataThread dataThread;
    private MSRDataThread msrThread;
    private BarcodeDataThread barcodeThread;
    private NFCDataThread nfcThread;
    private GPSDataThread gpsThread;
    private KPOSDataThread posThread;
    private Thread activateThread;

    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;

    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
    private KDCConnectionAgent connectionAgent;

    /**
     * Set to true by Dispose and reset to false by connectionLost, always inside this object's
     * monitor.
     */
    private volatile boolean disconnectByUser;
    private UsbActionThread usbActionThread;


    /**
     * A non-service connection gets CONNECTED reported at once and nothing is bound. Otherwise the
     * ServiceConnection is built before start/bind, because bindService passes serviceConn to the
     * system, and starting, when asked, always happens before binding.
     */
    private void setupVSP(String startAction, String bindAction, KVSPServiceStateListener stateListener, boolean starting)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "setupVSP: " + startAction + " " + starting);
        serviceListener = stateListener;
        if (!(connection instanceof KDCServiceConnection)) {
            notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
            return;
        }

        serviceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "onServiceConnected");
                // A null binder is ignored and no state is reported. Otherwise the binder goes to
                // the connection first, because the connect steps below run over the service.
                if (iBinder != null) {
                    connection.setService(null, iBinder);
                    if (!connection.isConnected()) {
                        KDCDevice device;
                        // Connecting to a known current device comes first, then start-only mode,
                        // then Connect, with Listen as the fallback when Connect returns false.
                        // CONNECTED is reported whichever branch runs and whether or not it
                        // succeeds.
                        if ((device = getCurrentDevice()) != null && device.GetDevice() != null) {
                            connectSync(getCurrentDevice());
                        } else if (isStartOnly) {
                            connection.start();
                        } else {
                            if (!Connect()) {
                                Listen();
                            }
                        }
                    }
                    notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "onServiceDisconnected");
                // The connection may already be null after cleanupConnection, so the binder is
                // cleared only when a connection exists.
                if (connection != null) {
                    connection.setService(null, null);
                }
                notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
            }
        };
        if (starting)
            startService(startAction);
        bindService(bindAction);
    }

    /**
     * DISCONNECTED is a "no problem" marker, and any other final state is reported. Zero matches
     * give SERVICE_NOT_EXIST, several give SECURITY_PROBLEM, a null context or list gives
     * NULL_POINTER, and a thrown start gives START_SERVICE_FAILED. A successful start reports
     * nothing here, because CONNECTED comes later from onServiceConnected.
     */
    private void startService(String startAction)
    {
        Context context = wrContext.get();
        KVSPServiceInfo.KVSPState state = KVSPServiceInfo.KVSPState.DISCONNECTED;
        if (!(this.connection instanceof KDCServiceConnection))
            return;

        if (context != null) {
            Intent intent = new Intent();
            if (startAction != null)
                intent.setAction(startAction);
            else
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.START");

            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null) {
                if (services.isEmpty()) {
                    state = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                } else {
                    // More than one matching service is treated as a possible spoof
                    if (services.size() > 1) {
                        state = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        // An explicit component aims the intent at the single resolved service
                        // rather than at whatever answers the action.
                        intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                        try {
                            context.startService(intent);
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            state = KVSPServiceInfo.KVSPState.START_SERVICE_FAILED;
                        }
                    }
                }
            } else {
                state = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }
        } else {
            state = KVSPServiceInfo.KVSPState.NULL_POINTER;
        }

        if (state != KVSPServiceInfo.KVSPState.DISCONNECTED) {
           notifyServiceState(state);
        }


    }

    /**
     * Resolves services the same way as startService, with the same outcome states, except that a
     * thrown bind gives BIND_SERVICE_FAILED. BIND_AUTO_CREATE creates the service if it is not
     * already running.
     */
    private void bindService(String bindAction)
    {
        Context context = wrContext.get();
        KVSPServiceInfo.KVSPState state = KVSPServiceInfo.KVSPState.DISCONNECTED;
        if (!(this.connection instanceof KDCServiceConnection))
            return;

        if (context != null) {
            Intent intent = new Intent();
            if (bindAction != null)
                intent.setAction(bindAction);
            else
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.BIND");

            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null) {
                if (services.isEmpty()) {
                    state = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                } else {
                    if (services.size() > 1) {
                        state = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                        try {
                            context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            state = KVSPServiceInfo.KVSPState.BIND_SERVICE_FAILED;
                        }
                    }
                }
            } else {
                state = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }
        } else {
            state = KVSPServiceInfo.KVSPState.NULL_POINTER;
        }

        if (state != KVSPServiceInfo.KVSPState.DISCONNECTED) {
            notifyServiceState(state);
        }
    }

    /**
     * Builds a fresh KVSPServiceInfo for each call, and does nothing when no listener was given to
     * setupVSP.
     */
    private void notifyServiceState(KVSPServiceInfo.KVSPState state)
    {
        if (serviceListener != null) {
            KVSPServiceInfo info = new KVSPServiceInfo();
            info.setStateCode(state);
            serviceListener.onServiceStateChanged(info);
        }
    }

    /**
     * serviceConn is cleared in finally even when unbinding throws, so a second call, such as
     * Dispose after cleanup, does nothing.
     */
    private void unBindService()
    {
        Context context = wrContext.get();
        if (context != null && serviceConn != null) {
            try {
                context.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                serviceConn = null;
            }
        }
    }

    /**
     * Order matters: the service is unbound and its binder cleared first, then an LE scanner stops
     * scanning, then the connection is stopped and released. The connection is nulled and waiters
     * are signalled even when there was no connection.
     */
    private void cleanupConnection()
    {
        if (connection != null) {
            unBindService();
            connection.setService(null, null);
            if (connection instanceof KDCLeSmartScanner)
                ((KDCLeSmartScanner) connection).stopScan();
            connection.stop(true);
            connection.release();
        }
        connection = null;
        if (configThread != null) {
            configThread.interrupt();
        }
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Holds the reader weakly, so a pending delivery does not keep a disposed reader alive. The
     * listener is read when the thread runs, so one cleared by Dispose is skipped. eventFired is
     * set only after the listener returns.
     */
    private static class DataThread extends Thread
    {
        private KDCData kdcData;
        private WeakReference<KDCReader> wrReader;

        DataThread(KDCReader reader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            if (reader.dataReceivedListener != null)
                reader.dataReceivedListener.DataReceived(kdcData);
            reader.setEventFired(true);
        }
    }

    /**
     * Same delivery pattern as DataThread, but for the MSR listener.
     */
    private static class MSRDataThread extends Thread
    {
        private KDCData kdcData;
        private WeakReference<KDCReader> wrReader;

        MSRDataThread(KDCReader reader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            if (reader.msrDataReceivedListener != null)
                reader.msrDataReceivedListener.MSRDataReceived(kdcData);
            reader.setEventFired(true);
        }
    }

    /**
     * Same delivery pattern as DataThread, but for the NFC listener, which also gets UHF_LIST
     * packets.
     */
    private static class NFCDataThread extends Thread
    {
        private KDCData kdcData;
        private WeakReference<KDCReader> wrReader;

        NFCDataThread(KDCReader reader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            if (reader.nfcDataReceivedListener != null)
                reader.nfcDataReceivedListener.NFCDataReceived(kdcData);
            reader.setEventFired(true);
        }
    }

    /**
     * Same delivery pattern as DataThread, but for the GPS listener.
     */
    private static class GPSDataThread extends Thread
    {
        private KDCData kdcData;
        private WeakReference<KDCReader> wrReader;

        GPSDataThread(KDCReader reader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            if (reader.gpsDataReceivedListener != null)
                reader.gpsDataReceivedListener.GPSDataReceived(kdcData);
            reader.setEventFired(true);
        }
    }

    /**
     * Marks the disconnect as user-driven, then stops the helper threads, the connection and the
     * agent. The stored-data thread is cancelled even when it is not alive. cleanupConnection runs
     * before connectionAgent.dispose because notifyDisconnection still calls the agent.
     */
    public void Dispose()
    {
        Context context = wrContext.get();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Dispose");
        synchronized (this) {
            disconnectByUser = true;
        }
        if (context != null && mKdcUsbReceiver != null) {
            context.unregisterReceiver(mKdcUsbReceiver);
        }
        if (usbActionThread != null && usbActionThread.isAlive()) {
            usbActionThread.interrupt();
        }
        if (activateThread != null && activateThread.isAlive()) {
            activateThread.interrupt();
        }
        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive()) {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();
        }
        cleanupConnection();
        if (connectionAgent != null) {
            connectionAgent.dispose();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        if (soundPool != null) {
            soundPool.release();
        }
        // Removing all callbacks drops any pending onActivated posts, and the null handler then
        // stops new ones.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;
        serviceConn = null;
        serviceListener = null;
        kdcConnectionListener = null;
        kdcConnectionListenerEx = null;
        kdcConnectionListenerEx2 = null;
        // Data threads already running read these fields when they run, so after this point they
        // skip delivery.
        barcodeDataReceivedListener = null;
        dataReceivedListener = null;
        msrDataReceivedListener = null;
        nfcDataReceivedListener = null;
        gpsDataReceivedListener = null;
        posDataReceivedListener = null;
    }

    /**
     * Records ACTIVATED and turns on data handling. For a connected service connection with no
     * usable device info, either null or an UNKNOWN model config, a background thread reloads the
     * device and its configuration, then signals connCond and posts onActivated. In every other
     * case, onActivated is posted at once. If mainHandler is null after Dispose, the listener is
     * never called.
     */
    public void ActivateVSPCommunication(final KVSPActivateStateListener listener)
    {
        // When device info must be fetched again, the listener is notified from the background thread instead
        boolean notifyAsync = true;
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Activate " + GetConnectionMode());
        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
        if (connection != null) {
            connection.enableHandleDataListener(true);
            if (connection instanceof KDCServiceConnection) {
                if ((kdcDeviceInfo == null || kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) && connection.isConnected()) {
                    // Only one reload runs at a time: a previous one still alive is interrupted
                    // before a new one starts.
                    if (activateThread != null && activateThread.isAlive()) {
                        activateThread.interrupt();
                    }
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "It will retry getting KDCDeviceInfo asynchronously.");
                    notifyAsync = false;
                    activateThread = new Thread(new Runnable() {
                        public void run() {
                            // The interrupt flag is checked only once, at the start, so an
                            // interrupt after this point does not stop the reload or the callback.
                            if (!Thread.currentThread().isInterrupted()) {
                                setCurrentDevice(connection.getDevice());
                                configureKDCReader(connection);
                                sendSignal(connLock, connCond);
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            if (listener != null) {
                                                listener.onActivated();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    activateThread.start();
                }
            }
        }
        if (mainHandler != null && notifyAsync) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onActivated();
                }
            });
        }
    }

    /**
     * ACTIVATED is removed only for service connections, but data handling is turned off for any
     * connection.
     */
    public void DeactivateVSPCommunication()
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "DeActivate");
        if (connection != null) {
            if (connection instanceof KDCServiceConnection) {
                settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
            }
            connection.enableHandleDataListener(false);
        }
    }


    /**
     * eventFired is cleared when each KDCData packet arrives and set by the data thread after its
     * listener returns. It is volatile because it is written from different threads.
     */
    private boolean isEventFired() {
        return eventFired;
    }

    private void setEventFired(boolean eventFired) {
        this.eventFired = eventFired;
    }

    private volatile boolean eventFired;


    /**
     * eventFired is reset first, so even a rejected packet leaves it false. When a typed listener
     * is missing, the switch breaks with isHandled still false, and the packet goes to the general
     * listener. For example, an MSR packet with no MSR listener but a data listener set is
     * delivered by a DataThread.
     */
    @Override
    public void onDeviceDataReceived(KDCData dataPacket)
    {
        setEventFired(false);
        if (dataPacket == null) {
            Log.e("KDCReader", "wedgeData is null.");
            return;
        }

        if (mConnectionState != 3) {
            Log.e("KDCReader", "KDC Device is not connected.");
            return;
        }

        boolean isHandled = false;
        switch (dataPacket._dataType) {
            case BARCODE:
                if (barcodeDataReceivedListener == null) {
                    break;
                }
                // Each packet gets its own new thread. Interrupting the previous one only sets its
                // interrupt flag, and the listener call in run() is made either way.
                if (barcodeThread != null) {
                    barcodeThread.interrupt();
                }
                // A beep plays only when the agent is a KDCConnectionDeviceAgent and the packet
                // carries data. A tone or sound already playing is stopped first, so quick scans
                // restart the beep instead of overlapping it.
                if (connectionAgent instanceof KDCConnectionDeviceAgent) {
                    if (dataPacket._data != null) {
                        switch (readingBeep) {
                            case TONE:
                                try {
                                    if (toneGenerator != null) {
                                        toneGenerator.stopTone();
                                        toneGenerator.startTone(toneType, 150);
                                    }
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case SOUND:
                                if (soundPool != null) {
                                    soundPool.stop(soundId);
                                    // Plays at full left and right volume, with priority 0, no
                                    // loop and normal rate.
                                    soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                barcodeThread = new BarcodeDataThread(this, dataPacket);
                barcodeThread.start();
                isHandled = true;
                break;
            case UHF_LIST:
            case NFC:
                // Drop RFID tags already reported while unique filtering is on
                if (isUniqueUhfEnabled && dataPacket.GetNFCTagType() == KDCConstants.NFCTag.RFID) {
                    String epc = dataPacket.GetNFCData();
                    if (epc != null) {
                        // A repeated EPC returns from the whole method, so it reaches neither the
                        // NFC listener nor the general listener. A null EPC is not filtered.
                        // Entries are never removed here.
                        if (uniqueUhfData.containsKey(epc)) {
                            return;
                        } else {
                            uniqueUhfData.put(epc, epc);
                        }
                    }
                }
                if (nfcDataReceivedListener == null) {
                    break;
                }
                if (nfcThread != null) {
                    nfcThread.interrupt();
                }
                nfcThread = new NFCDataThread(this, dataPacket);
                nfcThread.start();
                isHandled = true;
                break;
            case MSR:
                if (msrDataReceivedListener == null) {
                    break;
                }
                if (msrThread != null) {
                    msrThread.interrupt();
                }
                msrThread = new MSRDataThread(this, dataPacket);
                msrThread.start();
                isHandled = true;
                break;
            case GPS:
                if (gpsDataReceivedListener == null) {
                    break;
                }
                if (gpsThread != null) {
                    gpsThread.interrupt();
                }
                gpsThread = new GPSDataThread(this, dataPacket);
                gpsThread.start();
                isHandled = true;
                break;
            default:
                break;
        }

        // The fallback for unknown types and for typed packets whose listener is missing.
        if (!isHandled) {
            if (dataReceivedListener == null) {
                return;
            }
            if (dataThread != null) {
                dataThread.interrupt();
            }
            dataThread = new DataThread(this, dataPacket);
            dataThread.start();
        }
    }

    /**
     * KPOS packets are delivered only when ParseData succeeds. This path does not check the
     * connection state and does not touch eventFired.
     */
    @Override
    public void onDeviceDataReceived(KPOSData dataPacket)
    {
        if (dataPacket.ParseData()) {
            if (posDataReceivedListener == null) {
                return;
            }
            if (posThread != null) {
                posThread.interrupt();
            }
            posThread = new KPOSDataThread(this, dataPacket);
            posThread.start();
        }
    }

    /**
     * The empty BARCODE packet goes through the normal path, so it is still subject to the state
     * check, and it reaches the barcode listener, or the general listener if there is none.
     */
    @Override
    public void onNoBarcodeDataReceived() {
        if(bIsSoftwareTrigger)
        {
            KDCData kdcData = new KDCData();
            kdcData._dataType = KDCConstants.DataType.BARCODE;
            onDeviceDataReceived(kdcData);
        }
    }

    @Override
    public boolean isDecryptRequired()
    {
        return isDecryptEnabled;
    }

    @Override
    public byte[] requestDecryptKey()
    {
        return aesKey;
    }

    /**
     * For a state with no connection: interrupts any configuration in progress, then notifies the
     * agent and wakes waiters.
     */
    private void connectionNone()
    {
        if (configThread != null) {
            configThread.interrupt();
        }
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Same as connectionNone, and afterwards resets disconnectByUser to false.
     */
    private void connectionLost()
    {
        if (configThread != null) {
            configThread.interrupt();
        }
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
        synchronized (this) {
            disconnectByUser = false;
        }
    }

    /**
     * Unlike connectionNone and connectionLost, this does not interrupt configThread before
     * notifying.
     */
    private void connectionFailed()
    {
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * signalAll must be called while holding the lock, or it throws IllegalMonitorStateException.
     * The unlock is in finally so the lock is released even if signalling throws.
     */
    private void sendSignal(Lock lock, Condition condition)
    {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The agent is told first, then every thread waiting on connCond is woken.
     */
    private void notifyDisconnection()
    {
        this.connectionAgent.handleDisconnection();
        sendSignal(connLock, connCond);
    }
}
