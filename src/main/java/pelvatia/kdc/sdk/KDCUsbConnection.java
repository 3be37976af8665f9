/*
 * Runs a serial connection to a supported USB device through the CDC driver and reports connection
 * states and received bytes to listeners. connect reports connecting, ends any earlier read
 * thread, then opens and drains the driver. It then starts a read thread that reports connected
 * and polls the driver, posting each chunk to a notify thread that calls the data listener. State
 * changes pass through setState under the object lock and reach the state listener in order on a
 * single executor thread. stop and release end the read thread and close the driver; release also
 * shuts down the executor so no later report is made.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pelvatia.kdc.sdk.KDCConstants.DebugCategory;

class KDCUsbConnection implements KDCConnection {

    private static final String TAG = "KDCUsbConn";

    private static final String USB_STATE_THREAD_NAME       = "UsbStateThread";

    // USB Case 일때는 Listener 를 실행시키기 위한 Thread 를 동작시킨다.
    private static final boolean USE_NOTIFY_THREAD          = true;
    private static final String USB_READ_THREAD_NAME        = "UsbReadThread";
    private static final String USB_NOTIFY_THREAD_NAME      = "UsbNotifyThread";

    /**
     * Maps a vendor ID to its accepted product IDs; isSupportedDevice accepts a device only when
     * both IDs match an entry.
     */
    private static final Map<Integer, int[]> supportedDevices = new LinkedHashMap<Integer, int[]>();
    private static final int KDC_DEVICE_VENDOR_ID   = 0x1c40; // 7232
    private static final int KDC_DEVICE_PRODUCT_ID  = 0x0439; // 1081
    static {
        supportedDevices.put(KDC_DEVICE_VENDOR_ID, new int[] {
                KDC_DEVICE_PRODUCT_ID,
        });
    }

    // Common
    private WeakReference<Context> wrContext = null;
    /**
     * Volatile so the read thread's loop sees a change made by setState on another thread without
     * taking the lock.
     */
    private volatile boolean mIsConnected;
    private KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private KDCConnectionObserver.ErrorListener errorListener;
    private KDCDevice<UsbDevice> connectedDevice;
    private boolean isConnectionListenerEnabled = true;

    // RW Concurrency
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    // Usb
    private KDCUsbSerialDriver usbSerialDriver;
    private ReadThread usbReadThread;
    /**
     * Timeout per read poll, so when no data arrives the read loop rechecks interruption and
     * connection state about every 300 ms.
     */
    private static final int READ_WAIT_TIME = 300;
    private static final int WRITE_WAIT_TIME    = 200;

    // state relate usb
    private int mState          = KDCConstants.CONNECTION_STATE_NONE;
    /**
     * Set by stop before the read thread is cancelled, so the resulting report is NONE instead of
     * LOST; ConnectionLost clears it afterwards.
     */
    private boolean isDisconnectByUser = false;
    /** One thread for the state reports keeps them in the order setState made them. */
    private final ExecutorService stateExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, USB_STATE_THREAD_NAME));

    KDCUsbConnection(Context context, KDCConnectionObserver.ConnectionStateListenerEx2 listenerEx2, KDCConnectionObserver.HandleDataListener listener, KDCConnectionObserver.ErrorListener errorListener) {
        this.wrContext          = new WeakReference<Context>(context);
        // One driver instance is reused by every connect until release clears it.
        this.usbSerialDriver    = new KDCUsbCdcSerialDriver(this.wrContext.get());
        this.stateListenerEx2   = listenerEx2;
        this.dataListener       = listener;
        this.errorListener      = errorListener;
    }

    /*********************************************************************************************************************************************************************************************
     ************************************************************************* Common Method ******************************************************************************************
     *********************************************************************************************************************************************************************************************/
    static boolean isSupportedDevice(final UsbDevice device) {
        // Returns false for null, for an unknown vendor, or for a product ID not in that vendor's
        // list.
        boolean result = false;

        if(device != null){
            final int[] devices = supportedDevices.get(device.getVendorId());
            if ((devices != null)) {
                final int productId = device.getProductId();
                for (final int id : devices) {
                    if (productId == id) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    static boolean isKDCDevice(final UsbDevice device) {

        boolean bReturn = false;

        // Unlike isSupportedDevice, this checks only the single fixed vendor and product pair, not
        // the table.
        if( device != null &&
                device.getVendorId() == KDC_DEVICE_VENDOR_ID &&
                device.getProductId() == KDC_DEVICE_PRODUCT_ID ) {
            bReturn = true;
        }

        return bReturn;
    }

    // when device connect
    @Override
    public boolean connect(KDCDevice oDevice) {
        boolean bSuccessToConnect = false;

        // A null device, a type other than "USB", a null UsbDevice or an unsupported device
        // returns false with no state report and no field changed.
        if((oDevice != null) && oDevice.GetType().equals("USB")){

            UsbDevice oUsbDevice = (UsbDevice)oDevice.GetDevice();
            if( oUsbDevice != null ) {

                if(isSupportedDevice(oUsbDevice)){
                    // the device is supported device, will create serial connection

                    connectedDevice = oDevice;

                    // state event should be called with this point (connecting)
                    setState(KDCConstants.CONNECTION_STATE_CONNECTING, null);

                    // If a read thread exists, its cancel closes the shared driver and may report
                    // a loss, so an earlier connection ends before the reopen.
                    try{
                        // stop a thread if is was been running
                        cancelReadThread();

                        // true here means only that the driver opened; CONNECTED is reported
                        // later, from the read thread.
                        bSuccessToConnect = usbSerialDriver.open(oUsbDevice);
                        if( bSuccessToConnect ) {
                            // flush temp data if exist
                            usbSerialDriver.flush();

                            // start read thread
                            startReadThread();
                        }
                        else {
                            ConnectionFailed("USB open API failed");
                        }
                    }catch ( IOException e) {
                        // open throws when the data interface cannot be claimed; ConnectionFailed
                        // then closes whatever open left open.
                        e.printStackTrace();
                        ConnectionFailed(e.getMessage());
                    }
                }
                else {
                    // do nothing
                }
            }
            else {
                // do nothing
            }
        }
        else {
            // do nothing
        }

        return bSuccessToConnect;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean writeCommand(byte[] commandBuffer, long writeDelay) throws IOException, InterruptedException {
        // Starts true; the delayed path resets it to false and sets it back to true only once some
        // byte is written.
        boolean bSuccessToWrite = true;

        // if write Delay is set, then we will write command bytes based on the delay set
        if(writeDelay > 0) {
            // With a delay, each byte is a separate write followed by a sleep of writeDelay ms.
            // The lock is held through the sleep and released after each byte, so another writer
            // can slip its bytes in between. A 5-byte command with delay 10 takes at least 50 ms.
            final byte[] singleByte = new byte[1];
            int sum = 0;
            bSuccessToWrite = false;
            // An empty commandBuffer skips the loop and returns false.
            while (sum < commandBuffer.length) {
                try {
                    mReadWriteLock.writeLock().lock();
                    singleByte[0] = commandBuffer[sum];

                    if( LogUtils.isDebugCategoryExplicitEnabled(DebugCategory.KDC_USB_WRITE) ) {
                        Log.d(TAG, String.format(Locale.US, "Write: [%d][%d:0x%x]", sum, commandBuffer[sum], commandBuffer[sum]));
                    }

                    int writeLen = usbSerialDriver.write(singleByte, WRITE_WAIT_TIME);
                    if( writeLen > 0 ) {
                        bSuccessToWrite = true;
                    }
                    Thread.sleep(writeDelay);
                    // writeLen is always positive here because the driver throws otherwise, so sum
                    // advances by one byte per pass.
                    sum += writeLen;
                } catch ( IOException | InterruptedException e) {
                    // Exceptions reach the caller after the finally releases the lock; bytes
                    // already sent stay sent.
                    throw e;
                } finally {
                    mReadWriteLock.writeLock().unlock();
                }
            }
        }

        // otherwise write the whole buffer at once
        else {
            if( LogUtils.isDebugCategoryExplicitEnabled(DebugCategory.KDC_USB_WRITE) ) {
                for (int i = 0; i < commandBuffer.length; i++) {
                    Log.d(TAG, String.format(Locale.US, "write: [%d][%d:0x%x]", i, commandBuffer[i], commandBuffer[i]));
                }
            }

            try {

                mReadWriteLock.writeLock().lock();

                // An empty buffer writes nothing and returns 0, so the result is false. A
                // non-empty buffer with no connection makes the driver throw instead.
                int writeLen = usbSerialDriver.write(commandBuffer, WRITE_WAIT_TIME);
                if( writeLen > 0 ) {
                    bSuccessToWrite = true;
                }
                else {
                    bSuccessToWrite = false;
                }

            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }

        return bSuccessToWrite;
    }

    @Override
    public KDCDevice getDevice() {
        return this.connectedDevice;
    }

    /*********************************************************************************************************************************************************************************************
     ************************************************************************* State Relate ******************************************************************************************
     *********************************************************************************************************************************************************************************************/
    private synchronized void setState(final int state, final Bundle info) {

        // mIsConnected and mState change before the listener runs, so isConnected() already
        // reflects the new state when notified. Listener calls run off the caller's thread, on one
        // thread in the order of the changes; none is made once the connection is released.
        LogUtils.LOGD(DebugCategory.KDC_USB, TAG, "setState() " + mState + " -> " + state);
        switch (state){
            case KDCConstants.CONNECTION_STATE_NONE: // none
                mIsConnected = false;
                break;
            // Leaves mIsConnected as it was.
            case KDCConstants.CONNECTION_STATE_CONNECTING: // connecting
                break;
            case KDCConstants.CONNECTION_STATE_CONNECTED: // connected
                mIsConnected = true;
                break;
            case KDCConstants.CONNECTION_STATE_FAILED: // connection failed
            case KDCConstants.CONNECTION_STATE_LOST: // connection lost
                mIsConnected = false;
                break ;
        }
        mState = state;

        // connectedDevice and isConnectionListenerEnabled are read when this report runs, not when
        // the state changed. After stop(), the device passed may already be null.
        if (stateExecutor.isShutdown()) {
            return;
        }
        stateExecutor.execute(new Runnable() {
            @Override
            public void run()
            {
                if(stateListenerEx2 != null && isConnectionListenerEnabled) {
                    stateListenerEx2.onConnectionChangedEx(connectedDevice, state, info);
                }
            }
        });
    }

    private synchronized int getConnectionState() {
        return mState;
    }

    /**
     * Closes the driver before reporting, so the listener sees FAILED only after the device is
     * released. The bundle carries an internal code and the reason text.
     */
    private void ConnectionFailed(String errorMsg) {

        if(usbSerialDriver != null) {
            try {
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_ERROR_INTERNAL", KDCConstants.RCODE_OPERATION_FAILED);
        bundle.putString("KEY_ERROR_DESCRIPTION", errorMsg);

        // Notify the listener of the failure
        setState(KDCConstants.CONNECTION_STATE_FAILED, bundle);
    }

    /**
     * Chooses NONE after a user stop and LOST otherwise, then clears the flag so a later
     * unexpected loss is reported as LOST.
     */
    private void ConnectionLost() {

        if(this.isDisconnectByUser == true) {
            setState(KDCConstants.CONNECTION_STATE_NONE, null);
        }
        else {
            // Notify the listener of the lost connection
            setState(KDCConstants.CONNECTION_STATE_LOST, null);
        }

        this.isDisconnectByUser = false;
    }

    /*********************************************************************************************************************************************************************************************
     ************************************************************************* Read ******************************************************************************************
     *********************************************************************************************************************************************************************************************/
    private synchronized void startReadThread(){
        LogUtils.LOGD(DebugCategory.KDC_USB, TAG, "connected");
        usbReadThread = new ReadThread(usbSerialDriver);
        usbReadThread.start();
    }

    private synchronized void cancelReadThread(){
        if (usbReadThread != null) {
            if (usbReadThread.isAlive()){
                // interrupt makes the read loop leave at its next check, while cancel closes the
                // driver at once instead of waiting for that.
                usbReadThread.interrupt();
            }
            // cancel reports a loss only if the connection is still marked connected.
            usbReadThread.cancel();
        }
        usbReadThread  = null;
    }

    /*********************************************************************************************************************************************************************************************
     ************************************************************************* Interface Method ******************************************************************************************
     *********************************************************************************************************************************************************************************************/
    @Override
    public void setService(String service, IBinder binder) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop(boolean bDisconnectByUser) {
        // Set before cancel runs, so ConnectionLost picks NONE for a user stop.
        this.isDisconnectByUser = bDisconnectByUser;

        if(usbReadThread != null) {
            if (usbReadThread.isAlive()) {
                usbReadThread.interrupt();
            }
            // Same teardown as cancelReadThread, but done without holding the object lock.
            usbReadThread.cancel();
        }
        usbReadThread = null;

        if(usbSerialDriver != null) {
            try {
                // Closes the driver again even after cancel closed it; with no connection left,
                // close only clears fields.
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.connectedDevice = null;
    }

    @Override
    public void release(){
        // Cleared first, so notifications posted from now on carry a null listener and do nothing.
        // Ones already posted keep a weak reference to the old listener.
        this.dataListener = null;

        if(usbReadThread != null) {
            if (usbReadThread.isAlive()) {
                usbReadThread.interrupt();
            }
            usbReadThread.cancel();
        }
        usbReadThread = null;

        if(usbSerialDriver != null) {
            try {
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        usbSerialDriver = null;

        this.connectedDevice = null;
        // shutdown still runs reports already queued, including the one from cancel above, but
        // setState makes no new ones after this.
        stateExecutor.shutdown();
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener dataListener) {

        this.dataListener = dataListener;
    }

    @Override
    public void enableHandleDataListener(boolean bFlag) {
    }

    @Override
    public boolean isWakeupNeeded() {
        return false;
    }

    @Override
    public void enableSecureSocket(boolean bFlag) {
    }

    @Override
    public boolean isSecureSocket() {
        return false;
    }

    @Override
    public void enableConnectionStateListener(boolean enable) {
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return null;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {

    }

    /*********************************************************************************************************************************************************************************************
     ************************************************************************* Thread ************************************************************************************
     *********************************************************************************************************************************************************************************************/
    private class ReadThread extends Thread {
        /**
         * Kept per thread, so cancel closes the driver that this thread read from.
         */
        private final KDCUsbSerialDriver usbSerialDriver;
        private final byte[] buffer = new byte[2048];
        private int numBytes;

        private HandlerThread mUsbNotifyThread;
        private Handler mUsbNotifyHandler;

        /**
         * The notify thread starts here, on the thread that builds ReadThread, so its handler
         * exists before run begins.
         */
        ReadThread(KDCUsbSerialDriver _usbSerialDriver) {
            this.setName(USB_READ_THREAD_NAME);
            this.usbSerialDriver = _usbSerialDriver;

            if( USE_NOTIFY_THREAD == true ) {
                mUsbNotifyThread = new HandlerThread(USB_NOTIFY_THREAD_NAME);
                mUsbNotifyThread.start();

                mUsbNotifyHandler = new Handler(mUsbNotifyThread.getLooper());
            }
        }

        @Override public void run() {
            LogUtils.LOGD(DebugCategory.KDC_USB, TAG, "BEGIN UsbReadThread");

            // connected, unless stop came before this thread ran; the check and the report hold
            // the lock that cancel() takes to report a loss, so one cannot come between them.
            synchronized (KDCUsbConnection.this) {
                if (!isInterrupted()) {
                    setState(KDCConstants.CONNECTION_STATE_CONNECTED, null);
                }
            }

            // read data while connected
            while (isConnected() && !isInterrupted()) {
                try {
                    // read returns 0 on timeout, failure or a closed driver, so the loop keeps
                    // polling until it is interrupted or marked not connected. Only an exception
                    // ends it through cancel.
                    numBytes = usbSerialDriver.read(buffer, READ_WAIT_TIME);

                    if( LogUtils.isDebugCategoryExplicitEnabled(DebugCategory.KDC_USB_READ) ) {
                        for (int i = 0; i < numBytes; i++) {
                            Log.d(TAG, String.format(Locale.US, "read: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                        }
                    }

                    // read buffer 에 데이터가 있는 경우
                    if( numBytes > 0 ){
                        // A copy is needed because buffer is reused by the next read while the
                        // notify thread may still be delivering this chunk.
                        final byte[] resBuffer = new byte[numBytes];
                        System.arraycopy(buffer, 0, resBuffer, 0, numBytes);

                        // Notify Listener on the notify thread
                        if( USE_NOTIFY_THREAD == true ) {
                            if(mUsbNotifyThread != null && mUsbNotifyThread.isAlive()) {
                                // The listener is read from the field at post time, so a listener
                                // set later only receives chunks read after the change.
                                mUsbNotifyHandler.post(new UsbNotifyRunnable(dataListener, resBuffer));
                            }
                        }
                    }
                }
                catch (IOException ioException) {
                    // cancel closes the driver and, if still connected, reports LOST or NONE; the
                    // loop then ends.
                    cancel();
                    break;
                }
                catch(Exception e){
                    cancel();
                    e.printStackTrace();
                    break;
                }
            }

            if(mUsbNotifyHandler != null){
                // Chunks posted but not yet delivered are dropped before the notify thread's
                // looper quits.
                mUsbNotifyHandler.removeCallbacksAndMessages(null);
            }
            if(mUsbNotifyThread != null) {
                mUsbNotifyThread.interrupt();
                mUsbNotifyThread.quit();
            }

            LogUtils.LOGD(DebugCategory.KDC_USB, TAG, "END UsbReadThread");
        }

        /**
         * Closes the driver and reports a lost connection only while still marked connected, so
         * later calls only close again. The check and the report hold the connection's lock, so
         * the user's stop and the read thread cannot both report.
         */
        void cancel() {
            try {
                if(this.usbSerialDriver != null) {
                    this.usbSerialDriver.close();
                }
            } catch (IOException e) { e.printStackTrace(); }

            synchronized (KDCUsbConnection.this) {
                if (mIsConnected) {
                    ConnectionLost();
                }
            }
        }
    }

    /**
     * Holds one received chunk and only a weak reference to the listener, so a queued chunk does
     * not keep the listener alive. If the listener has been collected, the chunk is dropped.
     */
    private static class UsbNotifyRunnable implements Runnable {

        private final WeakReference<KDCConnectionObserver.HandleDataListener> wrListener;
        private final byte[] data;

        UsbNotifyRunnable(KDCConnectionObserver.HandleDataListener listener, byte[] data) {
            this.wrListener = new WeakReference<KDCConnectionObserver.HandleDataListener>(listener);
            this.data = data;
        }

        @Override
        public void run() {

            KDCConnectionObserver.HandleDataListener listener = wrListener.get();
            if( listener != null ) {
                if( data != null ) {
                    // The whole array is passed, so the length given always equals data.length.
                    listener.onHandleReceivedData(data, data.length);
                }
            }
        }
    }
}
