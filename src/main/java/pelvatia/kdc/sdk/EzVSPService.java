/*
 * A bound Android service that owns one Bluetooth KDC connection and shares it with every client
 * bound through the IEzVSPService binder, whose methods forward to the connection when it exists.
 * Connection changes and received data reach the service through its listener methods, which post
 * them to a dedicated handler thread; that thread broadcasts each event to all registered
 * IEzVSPCallback clients. Received bytes are copied into one reused buffer, and the reporting
 * thread blocks on a lock condition until the handler thread has delivered them, so the next chunk
 * cannot overwrite a buffer still being broadcast. onDestroy stops the connection, drops queued
 * events, quits the thread and wakes any blocked reporter.
 */
package pelvatia.kdc.sdk;

import static pelvatia.kdc.sdk.LogUtils.LOGD;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service that shares a Bluetooth KDC connection with bound clients.
 */
public class EzVSPService extends Service implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.HandleDataListener {

    private static final String TAG = "EzVSPService";
    /**
     * Capacity of the shared receive buffer; each chunk handed to onHandleReceivedData is copied
     * into it whole, so a chunk must fit in 3072 bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 3072;
    /**
     * Only the binder's setCachedKDCDeviceInfo assigns this, so it stays null until a client
     * stores a value.
     */
    private KDCDeviceInfo deviceInfo; // cached Device info

    /**
     * Lock guarding the shared receive buffer
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Available Condition
     */
    private final Condition availReadCond = lock.newCondition();

    /**
     * IEzVSPCallback Client list
     */
    private final RemoteCallbackList<IEzVSPCallback> callbacks =
            new RemoteCallbackList<IEzVSPCallback>();

    /**
     * Created in onCreate and set to null in onDestroy; every binder method checks for null, so
     * calls made after destroy return false or null instead of reaching a stopped connection.
     */
    private KDCConnection connection = null;

    /**
     * All client broadcasts run on this single thread, so one beginBroadcast/finishBroadcast pair
     * on the callback list never overlaps another.
     */
    private HandlerThread cbHandlerThread = null;
    private Handler cbHandler = null;

    /**
     * Message codes for cbHandler; arg1 carries the connection state or the byte count, obj
     * carries the device or the buffer.
     */
    private static final int CODE_CONNECTION_CHANGE = 0;
    private static final int CODE_RECEIVE_DATA = 1;

    /**
     * reuse buffer
     */
    private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

    /**
     * Each call is forwarded to the current connection; when none exists, queries answer false or
     * null and commands do nothing.
     */
    private final IEzVSPService.Stub mBinder = new IEzVSPService.Stub() {

		@Override
		public KDCDevice getDevice() throws RemoteException {
			return (null != connection) ? connection.getDevice() : null;
		}

        // A null callback is refused with false; pkg is accepted without any check against the
        // caller.
        @Override
        public boolean registerCallback(String pkg, IEzVSPCallback cb) throws RemoteException {
            // valid package check, need uid, but not realized
            if (cb != null) {
                return callbacks.register(cb);
            } else {
                return false;
            }
        }

        @Override
        public boolean unregisterCallback(IEzVSPCallback cb) throws RemoteException {
            if (cb != null) {
                return callbacks.unregister(cb);
            } else {
                return false;
            }
        }

        @Override
        public void start() throws RemoteException {
            if(null != connection)
                connection.start();
        }

        @Override
        public void stop(boolean force) throws RemoteException {
            if(null != connection)
                connection.stop(force);
        }

        @Override
        public boolean connect(KDCDevice device) throws RemoteException {
            return (null != connection) ? connection.connect(device) : false;
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return (null != connection) ? connection.isConnected() : false;
        }

        // I/O and interrupt failures from the connection are caught and reported as a false
        // result, so a client only sees whether the write succeeded.
        @Override
        public boolean writeCommand(byte[] buffer, long delayMillis) throws RemoteException {
            LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "writeCommand withDelay:"+delayMillis);
            boolean result = false;
            try {
                if(null != connection){
                    result = connection.writeCommand(buffer, delayMillis);
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean isSecureSocket() throws RemoteException {
            return (null != connection) ? connection.isSecureSocket() : false;
        }

        @Override
        public void enableSecureSocket(boolean enable) throws RemoteException {
            if(null != connection)
                connection.enableSecureSocket(enable);
        }

        @Override
        public boolean isWakeupNeeded() throws RemoteException {
            return (null != connection) ? connection.isWakeupNeeded() : false;
        }

        // Synchronized on the stub, as the setter is, so a value stored by one binder thread is
        // seen by a later read on another.
        @Override
        public synchronized KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException {
            return deviceInfo;
        }

        @Override
        public synchronized void setCachedKDCDeviceInfo(KDCDeviceInfo d) throws RemoteException {
            deviceInfo = d;
        }

    };

    @Override
    public void onRebind(Intent intent) {
        LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onRebind.");
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onBind.");
        // A null intent gets a null binder, which refuses the bind.
        if(null != intent){
            LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "action: " + intent.getAction());
            return mBinder;
        }
        else{
            return null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onUnbind.");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onStartCommand.");
        if(null != intent)
            LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "action: " + intent.getAction());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "Service is onCreate.");
        // The service registers itself as both the state listener and the data listener, so every
        // event from the connection arrives in onConnectionChangedEx or onHandleReceivedData.
        connection = new KDCBluetoothConnection(EzVSPService.this, EzVSPService.this, false);

        // thread which communicate with binder client pending. start it
        cbHandlerThread = new HandlerThread("EZVSPCallback");
        cbHandlerThread.start();

        // create thread handler for send event callback
        cbHandler = new Handler(cbHandlerThread.getLooper()){

            @Override
            public void handleMessage(Message msg) {
                // The count is a snapshot of registered clients; finishBroadcast at the end must
                // run for every message, including unknown codes, before the next beginBroadcast.
                final int nbCallback = callbacks.beginBroadcast();
                switch (msg.what){
                    case CODE_CONNECTION_CHANGE: {
                        KDCDevice device = (KDCDevice)msg.obj;
                        final int connState = msg.arg1;

                        for (int i = 0; i < nbCallback; i++) {
                            try {
                                callbacks.getBroadcastItem(i).onConnectionChangedEx(device, connState);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                // A client whose call throws RemoteException is removed so later
                                // broadcasts skip it.
                                callbacks.unregister(callbacks.getBroadcastItem(i));
                            }
                        }
                        LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "HandlerConnectionChange clients count is " + nbCallback);
                        break;
                    }
                    case CODE_RECEIVE_DATA: {
                        // The sender holds this lock from copying the data until it awaits, and
                        // await releases it, so this lock() only succeeds once the sender is
                        // waiting and the signal below cannot be missed.
                        lock.lock();
                        try {
                            byte[] buffer = (byte[])msg.obj;
                            final int size = msg.arg1;

                            if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_EZVSP)) {
                                for (int i = 0; i < size; i++) {
                                    Log.d(TAG, String.format(Locale.US, "HandlerReceiveData : [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                                }
                            }

                            LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "HandlerReceiveData clients count is " + nbCallback);
                            for (int i = 0; i < nbCallback; i++) {
                                try {
                                    callbacks.getBroadcastItem(i).onHandleReceivedData(buffer, size);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    callbacks.unregister(callbacks.getBroadcastItem(i));
                                }
                            }
                            // Wakes the sender blocked in onHandleReceivedData, letting the next
                            // chunk reuse the buffer.
                            availReadCond.signalAll();
                        } finally {
                            lock.unlock();
                        }
                        break;
                    }
                }
                callbacks.finishBroadcast();
            }

        };
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "Service is onDestory.");
        if(connection != null) {
            connection.stop(false);
            connection = null;
        }

        // A null token removes every pending message, including undelivered data.
        if(null != cbHandler)
            cbHandler.removeCallbacksAndMessages(null);

        if(null != cbHandlerThread){
            cbHandlerThread.interrupt();
            cbHandlerThread.quit();
        }

        // A reporter may still be waiting for a data message that was just removed and will never
        // be handled; this signal releases it.
        lock.lock();
        try {
            availReadCond.signalAll();
        } finally {
            lock.unlock();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionChangedEx(KDCDevice device, int state, Bundle bundle) {
        // Extra Data is not used here..
        Message connectionMessage = cbHandler.obtainMessage(EzVSPService.CODE_CONNECTION_CHANGE, state, 0, device);
        // State goes in arg1 and the device in obj, as the CODE_CONNECTION_CHANGE case reads them;
        // unlike received data, this does not wait for delivery.
        cbHandler.sendMessage(connectionMessage);
    }

    @Override
    public void onHandleReceivedData(byte[] buffer, int length) {
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_EZVSP)) {
            for (int i = 0; i < length; i++) {
                Log.d(TAG, String.format(Locale.US, "[BT] HandleReceivedData: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
            }
        }

        // Zero or negative lengths are ignored, so nothing is broadcast for an empty read.
        if (length > 0) {
            lock.lock();
            try {
                // copy buffer for reuse
                System.arraycopy(buffer, 0, this.buffer, 0, length);

                // message received data and wait
                Message receiveMessage =
                        cbHandler.obtainMessage(CODE_RECEIVE_DATA, length, 0, this.buffer);

                // The wait happens only when the message was queued; if sendMessage fails, no
                // handler would ever signal, so the thread returns at once.
                if (cbHandler.sendMessage(receiveMessage)) {
                    availReadCond.await();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the finally block still releases the lock.
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * True only when packageName is among the packages the PackageManager lists for the given uid;
     * a null name gives false.
     */
    private boolean isValidPackage(String packageName, int uid){

        if(packageName == null)
            return false;

        String[] packages = getPackageManager().getPackagesForUid(uid);
        for(String pkg : packages){
            if(pkg.equals(packageName))
                return true;
        }

        return false;
    }
}
