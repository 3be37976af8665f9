/*
 * Keeps one Bluetooth serial link to the KDC080. connect() starts a thread that opens an RFCOMM
 * socket; on success a second thread reads until the stream ends or fails. Every outcome reaches
 * the handler as a message: 1 for each state change, 2 for each read, 3 for each write, 4 with the
 * device name once connected. start, connect and stop cancel both threads first. A thread's late
 * result counts only while that thread is still the current one, so a cancelled attempt or link
 * reports nothing.
 */
package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the KDC080: an RFCOMM client on the serial port profile. A thread
 * connects, then another reads. Everything is told to the handler: 1 the state (arg1), 2 the bytes
 * read (arg1 count, obj bytes), 3 the bytes written (obj), 4 the device name ("device_name").
 */
public class KtdBluetoothChatService {

    private static final String TAG = "KtdBluetoothChatService";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States, as ktdBarcode reads them from message 1
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * This and STATE_FAILED are set only by connectionLost and connectionFailed: for a link that
     * was up and then ended, or for one that never came up.
     */
    public static final int STATE_LOST = 4;
    public static final int STATE_FAILED = 5;

    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public KtdBluetoothChatService(Context context, Handler handler) {
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Drops any link and waits for connect(). */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * connect holds the lock while it starts the thread, and connected and connectionFailed need
     * the same lock. So state 2 always reaches the handler before that attempt's 3 or 5, even when
     * the attempt ends at once.
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /** Writes on the caller's thread; nothing is written unless connected. */
    public void write(byte[] out) {
        ConnectedThread connected;
        // The thread is read under the lock but written to outside it, so a slow write does not
        // hold up connect, stop or the threads' callbacks.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            connected = mConnectedThread;
        }
        connected.write(out);
    }

    /**
     * Callers hold the lock. Closing a socket ends its thread's blocked connect or read with an
     * exception. Because the field is cleared here, that thread then finds it is no longer current
     * and posts nothing.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * A socket that connects after a cancel or a newer connect is closed and dropped. Otherwise
     * the reader starts before messages 4 and 1 are sent, so the first bytes (message 2) can reach
     * the handler ahead of them.
     */
    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        if (mConnectThread != from) {
            closeSocket(socket);
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    /**
     * A cancelled attempt has already been replaced or cleared, so only the current attempt
     * reports a failure.
     */
    private synchronized void connectionFailed(ConnectThread from) {
        if (mConnectThread == from) {
            mConnectThread = null;
            setState(STATE_FAILED);
        }
    }

    /**
     * As with failures, a link ended by cancelThreads is not reported as lost.
     */
    private synchronized void connectionLost(ConnectedThread from) {
        if (mConnectedThread == from) {
            mConnectedThread = null;
            setState(STATE_LOST);
        }
    }

    /**
     * Null means the socket was never created. A failing close is only logged, because the link is
     * being dropped in any case.
     */
    private static void closeSocket(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close() of socket failed", e);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        /**
         * The blocking connect runs outside the lock. Only its result goes back under the lock,
         * through connected or connectionFailed.
         */
        public void run() {
            BluetoothSocket socket = null;
            try {
                socket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // The socket is stored before the blocking connect, so cancel() can close it and
                // end the wait.
                mmSocket = socket;
                socket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                closeSocket(socket);
                connectionFailed(this);
                return;
            }
            connected(this, socket, mmDevice);
        }

        void cancel() {
            closeSocket(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams not available", e);
            }
        }

        /**
         * Reads until end of stream (-1) or an exception, which includes the socket being closed
         * by cancel. Either way connectionLost decides whether to report it.
         */
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int bytes = mmInStream.read(buffer);
                    if (bytes < 0) {
                        break;
                    }
                    // A copy, since the handler reads it after the next read has begun
                    mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
            }
            connectionLost(this);
        }

        /**
         * Runs on the caller's thread. A failed write is only logged: no message 3 is sent and the
         * caller is not told. On success, message 3 carries the caller's own array, not a copy.
         */
        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
                mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        void cancel() {
            closeSocket(mmSocket);
        }
    }
}
