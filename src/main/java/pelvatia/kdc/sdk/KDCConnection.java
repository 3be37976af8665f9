/*
 * A transport to one reader (classic Bluetooth, Bluetooth LE, USB, or the EzVSP service).
 */
package pelvatia.kdc.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

interface KDCConnection {

    boolean connect(KDCDevice device);

    boolean isConnected();

    /**
     * Callers must handle three failures: I/O on the transport, an interrupted wait, and a
     * RemoteException, the platform's failure of a call across a binder such as the one setService
     * takes.
     */
    boolean writeCommand(byte[] commandBuffer, long writeDelay) throws IOException, InterruptedException, RemoteException;

    KDCDevice getDevice();

    void setService(String service, IBinder binder);

    void start();

    void stop(boolean bDisconnectByUser);

    void release();

    void setHandleDataListener(KDCConnectionObserver.HandleDataListener dataListener);

    void enableHandleDataListener(boolean bFlag);

    boolean isWakeupNeeded();

    void enableSecureSocket(boolean bFlag);

    boolean isSecureSocket();

    void enableConnectionStateListener(boolean enable);

    /**
     * KDCDeviceInfo is Parcelable, so a cached copy can be handed across processes, as the EzVSP
     * service does for its clients.
     */
    KDCDeviceInfo getCachedKDCDeviceInfo();

    void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo);
}
