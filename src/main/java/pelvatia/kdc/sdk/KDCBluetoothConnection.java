/*
 * Classic Bluetooth transport to a reader (the default connection of KDCReader and the one the
 * EzVSP service shares): an RFCOMM (SPP) client, and for start() a listener that takes a reader
 * connecting to the phone. The states go to the listener, in order and off the caller's thread:
 * 2 connecting, 3 connected, 5 failed, 4 lost, or 0 when the user stopped it. A read thread hands
 * every received chunk to the data listener (the device agent). A classic reader sleeps between
 * commands, so the agent wakes it before each one.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pelvatia.kdc.sdk.KDCConstants.DebugCategory;

class KDCBluetoothConnection implements KDCConnection {

    private static final String TAG = "KDCBtConn";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String SERVICE_NAME = "KDCReader";
    private static final String BT_CONNECT_THREAD_NAME = "BtConnectThread";
    private static final String BT_ACCEPT_THREAD_NAME = "BtAcceptThread";
    private static final String BT_READ_THREAD_NAME = "BtReadThread";

    private KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private boolean secureSocket;
    private boolean isConnectionListenerEnabled = true;
    private boolean isDataListenerEnabled = true;
    private KDCDevice connectedDevice;
    private KDCDeviceInfo cachedDeviceInfo;

    /** Read by the read thread while other threads change it. */
    private volatile boolean mIsConnected;
    private boolean isDisconnectByUser = false;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private Thread connectThread;
    private AcceptThread acceptThread;
    private ReadThread readThread;
    /** One thread for the state reports keeps them in the order they happened. */
    private final ExecutorService stateExecutor = Executors.newSingleThreadExecutor();

    KDCBluetoothConnection(KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2,
                           KDCConnectionObserver.HandleDataListener dataListener, boolean secureSocket) {
        this.stateListenerEx2 = stateListenerEx2;
        this.dataListener = dataListener;
        this.secureSocket = secureSocket;
    }

    /**
     * Starts connecting a Bluetooth device and returns: true when the attempt started (state 2,
     * then 3 or 5 from the connect thread), false with no state for a device that is not Bluetooth.
     */
    @Override
    public synchronized boolean connect(KDCDevice device) {
        if (device == null || !"BLUETOOTH".equals(device.GetType()) || !(device.GetDevice() instanceof BluetoothDevice)) {
            return false;
        }
        isDisconnectByUser = true;
        closeLink();
        connectedDevice = device;
        isDisconnectByUser = false;
        setState(KDCConstants.CONNECTION_STATE_CONNECTING, null);

        final BluetoothDevice btDevice = (BluetoothDevice) device.GetDevice();
        connectThread = new Thread(BT_CONNECT_THREAD_NAME) {
            @Override
            public void run() {
                BluetoothSocket btSocket = null;
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        adapter.cancelDiscovery();
                    }
                    btSocket = secureSocket ? btDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                            : btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    // kept as the link's socket while connecting, so that stop() can close it
                    synchronized (KDCBluetoothConnection.this) {
                        if (connectThread != this) {
                            return;
                        }
                        socket = btSocket;
                    }
                    btSocket.connect();
                    connected(btSocket, this);
                } catch (IOException | SecurityException e) {
                    closeSocket(btSocket);
                    // an attempt called off by stop() or a newer connect reports nothing
                    synchronized (KDCBluetoothConnection.this) {
                        if (connectThread == this) {
                            connectThread = null;
                            socket = null;
                            connectionFailed(e.getMessage());
                        }
                    }
                }
            }
        };
        connectThread.start();
        return true;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Writes the whole buffer, or with writeDelay > 0 one byte at a time with that many ms after
     * each. False when no link is open; a failed write throws.
     */
    @Override
    public boolean writeCommand(byte[] commandBuffer, long writeDelay) throws IOException, InterruptedException {
        OutputStream out = outputStream;
        if (out == null || !mIsConnected || commandBuffer == null || commandBuffer.length == 0) {
            return false;
        }
        synchronized (out) {
            if (writeDelay > 0) {
                for (byte b : commandBuffer) {
                    out.write(b);
                    out.flush();
                    Thread.sleep(writeDelay);
                }
            } else {
                out.write(commandBuffer);
                out.flush();
            }
        }
        return true;
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public void setService(String service, IBinder binder) {
    }

    /** Listens for a reader that connects to the phone; the link it opens is run as connect's. */
    @Override
    public synchronized void start() {
        isDisconnectByUser = true;
        closeLink();
        connectedDevice = null;
        isDisconnectByUser = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothServerSocket serverSocket = secureSocket ? adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID)
                    : adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            acceptThread = new AcceptThread(serverSocket);
            acceptThread.start();
        } catch (IOException | SecurityException | NullPointerException e) {
            Log.w(TAG, "listen failed: " + e.getMessage());
        }
    }

    /** Closes the link; a link that was up reports 0 when the user stopped it, else 4. */
    @Override
    public synchronized void stop(boolean bDisconnectByUser) {
        isDisconnectByUser = bDisconnectByUser;
        closeLink();
        connectedDevice = null;
    }

    @Override
    public void release() {
        stop(false);
        dataListener = null;
        stateExecutor.shutdown();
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

    /** Takes an opened socket as the link, unless the attempt that opened it was called off. */
    private synchronized void connected(BluetoothSocket btSocket, Thread opener) throws IOException {
        if (opener != connectThread && opener != acceptThread) {
            btSocket.close();
            return;
        }
        InputStream in = btSocket.getInputStream();
        outputStream = btSocket.getOutputStream();
        connectThread = null;
        acceptThread = null;
        socket = btSocket;
        if (connectedDevice == null || connectedDevice.GetDevice() == null) {
            connectedDevice = new KDCDevice<BluetoothDevice>("BLUETOOTH", "CLASSIC", btSocket.getRemoteDevice());
        }
        mIsConnected = true;
        setState(KDCConstants.CONNECTION_STATE_CONNECTED, null);
        readThread = new ReadThread(in);
        readThread.start();
    }

    /** Ends every thread of this link and closes its socket; a link that was up reports its loss. */
    private void closeLink() {
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        outputStream = null;
        closeSocket(socket);
        socket = null;
        if (mIsConnected) {
            connectionLost();
        }
    }

    private static void closeSocket(BluetoothSocket btSocket) {
        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void readEnded(ReadThread thread) {
        if (thread == readThread) {
            readThread = null;
            outputStream = null;
            closeSocket(socket);
            socket = null;
            connectionLost();
        }
    }

    /** A stop by the user reports 0, anything else 4; the flag is then cleared. */
    private void connectionLost() {
        mIsConnected = false;
        setState(isDisconnectByUser ? KDCConstants.CONNECTION_STATE_NONE : KDCConstants.CONNECTION_STATE_LOST, null);
        isDisconnectByUser = false;
    }

    private void connectionFailed(String errorMsg) {
        mIsConnected = false;
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_ERROR_INTERNAL", KDCConstants.RCODE_OPERATION_FAILED);
        bundle.putString("KEY_ERROR_DESCRIPTION", errorMsg);
        setState(KDCConstants.CONNECTION_STATE_FAILED, bundle);
    }

    /** The device is the one of this link when the state happened. */
    private void setState(final int state, final Bundle info) {
        LogUtils.LOGD(DebugCategory.KDC_READER, TAG, "setState() " + state);
        final KDCDevice device = connectedDevice;
        if (stateExecutor.isShutdown()) {
            return;
        }
        stateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (stateListenerEx2 != null && isConnectionListenerEnabled) {
                    stateListenerEx2.onConnectionChangedEx(device, state, info);
                }
            }
        });
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            super(BT_ACCEPT_THREAD_NAME);
            this.serverSocket = serverSocket;
        }

        @Override
        public void run() {
            try {
                BluetoothSocket btSocket = serverSocket.accept();
                serverSocket.close();
                connected(btSocket, this);
            } catch (IOException e) {
                Log.i(TAG, "listen ended: " + e.getMessage());
            }
        }

        void cancel() {
            interrupt();
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class ReadThread extends Thread {
        private final InputStream inputStream;

        ReadThread(InputStream inputStream) {
            super(BT_READ_THREAD_NAME);
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            try {
                int numBytes;
                while (!isInterrupted() && (numBytes = inputStream.read(buffer)) >= 0) {
                    if (numBytes > 0) {
                        byte[] data = new byte[numBytes];
                        System.arraycopy(buffer, 0, data, 0, numBytes);
                        KDCConnectionObserver.HandleDataListener listener = dataListener;
                        if (listener != null && isDataListenerEnabled) {
                            listener.onHandleReceivedData(data, numBytes);
                        }
                    }
                }
            } catch (IOException e) {
                Log.i(TAG, "read ended: " + e.getMessage());
            }
            readEnded(this);
        }
    }
}
