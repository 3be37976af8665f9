package com.SynoLor.PMSyncService;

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
 * Serial port (RFCOMM, SPP) client link to the scanner. Each state change goes to the handler as
 * what 1 with the state in arg1; a connection that fails or is lost also posts what 6 with a text
 * under "toast". SendCommand posts 2, 7, 10, 15, 16, 18 and 21 to the same handler, so those are
 * not used here. The reader gathers the bytes of every read and hands on each whole piece: a frame
 * to SendCommand.PacketData, the link-level DLE ACK to Protocol.CheckDLEACK, other text to
 * SendCommand.NotiASCII.
 */
public class BluetoothChatService
{
    private static final String TAG = "BluetoothChatService";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States, as SendCommand and pmBarcode compare them
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // Handler what codes
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_TOAST = 6;
    public static final String TOAST = "toast";

    // The link-level receipt that SendCommand waits for as "DLE ACK" (CheckDLEACK). The files give
    // its name and no bytes, so it is taken to be the ASCII control codes its name spells: DLE
    // (0x10) then ACK (0x06).
    private static final byte DLE = (byte) 0x10;
    private static final byte ACK = (byte) 0x06;

    // Bytes read but not yet handed on, kept across reads until a piece is whole
    private static byte[] mReceived = new byte[1024];
    private static int mReceivedCount = 0;

    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothChatService(Context context, Handler handler)
    {
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state)
    {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState()
    {
        return mState;
    }

    /**
     * Drops any connection and waits for the next connect.
     */
    public synchronized void start()
    {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * Connects to the device on another thread. With no device the connection fails at once.
     */
    public synchronized void connect(BluetoothDevice device)
    {
        cancelThreads();
        if (device == null)
        {
            connectionFailed();
            return;
        }
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket) throws IOException
    {
        ConnectedThread connectedThread = new ConnectedThread(socket);
        mConnectThread = null;
        ClearBuff();
        mConnectedThread = connectedThread;
        mConnectedThread.start();
        setState(STATE_CONNECTED);
    }

    public synchronized void stop()
    {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Writes to the connected device; nothing is written in any other state.
     */
    public void write(byte[] out)
    {
        ConnectedThread r;
        synchronized (this)
        {
            if (mState != STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Drops the bytes read and not yet handed on.
     */
    public static synchronized void ClearBuff()
    {
        mReceivedCount = 0;
    }

    private void cancelThreads()
    {
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void connectionFailed()
    {
        sendToast("Unable to connect device");
        setState(STATE_NONE);
    }

    private void connectionLost()
    {
        sendToast("Device connection was lost");
        setState(STATE_NONE);
    }

    private void sendToast(String text)
    {
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private static synchronized void gather(byte[] buffer, int count)
    {
        if (mReceivedCount + count > mReceived.length)
            mReceived = Arrays.copyOf(mReceived, (mReceivedCount + count) * 2);
        System.arraycopy(buffer, 0, mReceived, mReceivedCount, count);
        mReceivedCount += count;
    }

    /**
     * Takes the next whole piece off the gathered bytes, or returns null when the rest is not whole
     * yet. A frame is STX, LL, HL, group, the LL + HL*256 counted bytes and the LRC, so it is cut by
     * its length bytes and may hold 0x02 or 0x03 inside. A DLE and the byte after it are one piece.
     * Text runs up to the next STX or DLE.
     */
    private static synchronized byte[] nextPiece()
    {
        if (mReceivedCount == 0)
            return null;

        int length;
        if (mReceived[0] == Protocol.STX)
        {
            if (mReceivedCount < 3)
                return null;
            length = (mReceived[1] & 0xFF) + (mReceived[2] & 0xFF) * 256 + 5;
        }
        else if (mReceived[0] == DLE)
        {
            length = 2;
        }
        else
        {
            length = 1;
            while (length < mReceivedCount && mReceived[length] != Protocol.STX && mReceived[length] != DLE)
                length++;
        }
        if (mReceivedCount < length)
            return null;

        byte[] piece = Arrays.copyOf(mReceived, length);
        mReceivedCount -= length;
        System.arraycopy(mReceived, length, mReceived, 0, mReceivedCount);
        return piece;
    }

    private class ConnectThread extends Thread
    {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device)
        {
            mmDevice = device;
        }

        public void run()
        {
            try
            {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
                connected(mmSocket);
            }
            catch (IOException e)
            {
                Log.e(TAG, "connect failed", e);
                cancel();
                synchronized (BluetoothChatService.this)
                {
                    if (mConnectThread != this)
                        return;
                    mConnectThread = null;
                }
                connectionFailed();
            }
        }

        void cancel()
        {
            try
            {
                if (mmSocket != null)
                    mmSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) throws IOException
        {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        public void run()
        {
            byte[] buffer = new byte[1024];
            try
            {
                while (true)
                {
                    int bytes = mmInStream.read(buffer);
                    if (bytes < 0)
                        throw new IOException("end of stream");
                    gather(buffer, bytes);

                    byte[] piece;
                    while ((piece = nextPiece()) != null)
                    {
                        if (piece[0] == Protocol.STX)
                            SendCommand.PacketData(piece);
                        else if (piece[0] == DLE)
                        {
                            if (piece[1] == ACK)
                                Protocol.CheckDLEACK = true;
                        }
                        else
                            SendCommand.NotiASCII(piece);
                    }
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "disconnected", e);
                synchronized (BluetoothChatService.this)
                {
                    // A link ended by stop() or a new connect is not reported as lost
                    if (mConnectedThread != this)
                        return;
                    mConnectedThread = null;
                }
                connectionLost();
            }
        }

        void write(byte[] buffer)
        {
            try
            {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            }
            catch (IOException e)
            {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel()
        {
            try
            {
                mmSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
