// The EzVSP service's Bluetooth reader connection, shared with bound clients (KDCServiceConnection).
package pelvatia.kdc.sdk;

import pelvatia.kdc.sdk.IEzVSPCallback;
import pelvatia.kdc.sdk.KDCDevice;
import pelvatia.kdc.sdk.KDCDeviceInfo;

interface IEzVSPService {
    KDCDevice getDevice();

    boolean registerCallback(String pkg, IEzVSPCallback cb);

    boolean unregisterCallback(IEzVSPCallback cb);

    void start();

    void stop(boolean force);

    boolean connect(in KDCDevice device);

    boolean isConnected();

    boolean writeCommand(in byte[] buffer, long delayMillis);

    boolean isSecureSocket();

    void enableSecureSocket(boolean enable);

    boolean isWakeupNeeded();

    KDCDeviceInfo getCachedKDCDeviceInfo();

    void setCachedKDCDeviceInfo(in KDCDeviceInfo deviceInfo);
}
