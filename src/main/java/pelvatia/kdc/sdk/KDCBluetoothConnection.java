/*
 * Classic Bluetooth transport to a reader (the default connection of KDCReader and the one the
 * EzVSP service shares). Its listeners, the secure socket choice and the cached device info are
 * kept here; the RFCOMM (SPP) client itself (connect, start, write, the reader thread and the
 * state reports) is not written yet, so until it is, connect starts nothing and writes fail.
 * A classic reader sleeps between commands, so the agent wakes it before each one.
 */
package pelvatia.kdc.sdk;

import android.os.IBinder;

class KDCBluetoothConnection implements KDCConnection {

    private KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private boolean secureSocket;
    private boolean isConnectionListenerEnabled = true;
    private boolean isDataListenerEnabled = true;
    private KDCDevice connectedDevice;
    private KDCDeviceInfo cachedDeviceInfo;

    KDCBluetoothConnection(KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2,
                           KDCConnectionObserver.HandleDataListener dataListener, boolean secureSocket) {
        this.stateListenerEx2 = stateListenerEx2;
        this.dataListener = dataListener;
        this.secureSocket = secureSocket;
    }

    @Override
    public boolean connect(KDCDevice device) {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean writeCommand(byte[] commandBuffer, long writeDelay) {
        return false;
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public void setService(String service, IBinder binder) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop(boolean bDisconnectByUser) {
        connectedDevice = null;
    }

    @Override
    public void release() {
        stop(false);
        dataListener = null;
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void enableHandleDataListener(boolean bFlag) {
        isDataListenerEnabled = bFlag;
    }

    @Override
    public boolean isWakeupNeeded() {
        return true;
    }

    @Override
    public void enableSecureSocket(boolean bFlag) {
        secureSocket = bFlag;
    }

    @Override
    public boolean isSecureSocket() {
        return secureSocket;
    }

    @Override
    public void enableConnectionStateListener(boolean enable) {
        isConnectionListenerEnabled = enable;
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return cachedDeviceInfo;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {
        cachedDeviceInfo = deviceInfo;
    }
}
