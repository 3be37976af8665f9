package com.torvemex.zmobile3.main.util.bluetooth.barcode.kdc080;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * The KDC080 protocol on the app's side. No call waits: commands are queued and sent one at a
 * time, each after the scanner has answered the one before with ACK (0x40) or NAK (0x21), or
 * after REPLY_TIMEOUT without an answer. Bytes to the scanner go to mHandler as message 7 (obj the
 * bytes); a scan is handed to mHandler as message 6 (arg1 its length, obj its bytes).
 *
 * Commands, as the KDC SDK beside writes them: the wake-up "W"; a setting with a number is its
 * name, the decimal value and the terminator "#" (e.g. "T3000#"); a setting with text is its name,
 * the text's length and the text, with no terminator (e.g. "GESP2AB"); the finish is "GS0".
 */
public class KScan {

    private static final String TAG = "KScan";

    private static final byte ACK = 0x40;
    private static final byte NAK = 0x21;
    private static final long REPLY_TIMEOUT = 3000;
    // A scan ends at CR or LF, or when no byte has followed for this long (terminator "None")
    private static final long SCAN_GAP = 100;

    public Handler mHandler;

    private final Handler mTimer;
    private final ArrayDeque<byte[]> mCommands = new ArrayDeque<byte[]>();
    private boolean mWaitingReply = false;
    private final ByteArrayOutputStream mScan = new ByteArrayOutputStream();

    public KScan(Context context, Handler handler) {
        mHandler = handler;
        mTimer = new Handler(context.getMainLooper());
    }

    /** Called when the link is up (true) or down: a new link starts with nothing pending. */
    public void DeviceConnected(boolean connected) {
        KTSyncData.bIsConnected = connected;
        mTimer.removeCallbacksAndMessages(null);
        mCommands.clear();
        mWaitingReply = false;
        mScan.reset();
    }

    /** One byte from the scanner: the answer to the pending command, or part of a scan. */
    public void HandleInputData(byte data) {
        if (mWaitingReply && (data == ACK || data == NAK)) {
            if (data == NAK) {
                Log.w(TAG, "command refused");
            }
            mTimer.removeCallbacks(mReplyTimeout);
            mWaitingReply = false;
            SendNext();
            return;
        }

        mTimer.removeCallbacks(mScanEnd);
        if (data == '\r' || data == '\n') {
            mScanEnd.run();
        } else {
            mScan.write(data);
            mTimer.postDelayed(mScanEnd, SCAN_GAP);
        }
    }

    public void WakeupCommand() {
        Queue("W".getBytes());
    }

    public void SendCommandWithValue(String command, int value) {
        Queue((command + value + "#").getBytes());
    }

    public void SendCommandFixData(String command, String data) {
        // The length counts the bytes that go out
        Queue((command + data.getBytes().length + data).getBytes());
    }

    public void FinishCommand() {
        Queue("GS0".getBytes());
    }

    private void Queue(byte[] command) {
        mCommands.add(command);
        if (!mWaitingReply) {
            SendNext();
        }
    }

    private void SendNext() {
        byte[] command = mCommands.poll();
        if (command == null) {
            return;
        }
        mWaitingReply = true;
        mHandler.obtainMessage(7, command).sendToTarget();
        mTimer.postDelayed(mReplyTimeout, REPLY_TIMEOUT);
    }

    private final Runnable mReplyTimeout = new Runnable() {
        public void run() {
            Log.w(TAG, "no answer from the scanner");
            mWaitingReply = false;
            SendNext();
        }
    };

    private final Runnable mScanEnd = new Runnable() {
        public void run() {
            if (mScan.size() > 0) {
                byte[] scan = mScan.toByteArray();
                mScan.reset();
                mHandler.obtainMessage(6, scan.length, -1, scan).sendToTarget();
            }
        }
    };
}
