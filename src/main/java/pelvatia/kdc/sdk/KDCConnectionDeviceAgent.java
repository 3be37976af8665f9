/*
 * Drives a scanner or POS device over a KDCConnection. It writes command bytes, blocks the caller
 * until the receive side reports a reply, and turns unsolicited packets into KDCData or KPOSData
 * for the agent listener. Incoming bytes arrive through onHandleReceivedData and collect in
 * rxBuffer. For scanners, a per-byte state machine (IDLE, WEDGE, COMMAND) decides whether each
 * byte starts a data packet, completes one or ends a command reply; POS devices use
 * length-prefixed framing with a CRC16 check instead. The two sides meet on cmdLock and cmdCond:
 * command methods enter COMMAND_STATE, write and await, while the receive side stores the reply in
 * resultBuffer under resultBufferLock, sets commandResponse and calls sendSignal. Decoding reads
 * the deviceInfo and syncOptions passed to initialize, and setConnection registers this object as
 * the connection's data callback.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves both as the command-side agent and as the connection's data callback, so one instance
 * both sends and receives.
 */
class KDCConnectionDeviceAgent implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener {

    private static final String TAG = "KDCDeviceAgent";

    /**
     * Byte widths of scanner packet fields; createKDCData adds and subtracts them to find where
     * the data and the timestamp sit.
     */
    private static final int PACKET_HEADER_SIZE = 1;
    private static final int PACKET_LENGTH_SIZE = 3;
    private static final int PACKET_BARCODE_TYPE_SIZE = 1;
    private static final int PACKET_APP_DATA_SIZE = 2;
    private static final int PACKET_TIMESTAMP_SIZE = 4;
    private static final int PACKET_CHECKSUM_SIZE = 1;

    /**
     * First byte of a packet: plain data, NFC data and a UHF tag list. In the idle state any other
     * first byte is discarded.
     */
    private static final byte PACKET_DATA_INDICATOR = 0x03;
    private static final byte NFC_PACKET_DATA_INDICATOR = (byte) 0xAA;
    private static final byte UHF_PACKET_LIST_INDICATOR = 0x07;
    /**
     * Final byte of a command reply; the receive side maps them to SUCCESS and FAIL. A lone
     * failure byte in the idle state is reported as no barcode data.
     */
    private static final byte ACK_SUCCESSFUL_BYTE = 0x40;
    private static final byte ACK_FAILED_BYTE = 0x21;
    /**
     * Index of the type byte that identifyKDCDataType reads. It is one later when the packet has a
     * two-byte field at index 4 (2D models, NFC packets, same packet format) rather than a
     * one-byte field.
     */
    private static final int TYPE_BYTE_INDEX_1D = 5;
    private static final int TYPE_BYTE_INDEX_2D = 6;

    /**
     * Receive buffer capacity, 1024 * 4097 = 4,195,328 bytes.
     */
    private static final int RECEIVING_BUFFER_SIZE = 1024 * 4097;

    /**
     * Number of zero bytes that wakeupKDC writes before its first 'W'.
     */
    private static final int NULL_CHARACTERS_LENGTH = 5;

    /**
     * IDLE waits for a packet start, WEDGE collects an unsolicited data packet, and COMMAND waits
     * for the reply to a written command.
     */
    private enum States {IDLE_STATE, WEDGE_STATE, COMMAND_STATE}

    /**
     * Outcome of the outstanding command as the waiting thread sees it. It is reset to NONE
     * whenever the agent moves into COMMAND_STATE from another state.
     */
    private enum CommandResponse {NONE, SUCCESS, FAIL}

    /**
     * Holds the bytes of the packet, reply or POS message in progress; both the receive callback
     * and the command methods clear it.
     */
    private final KDCBuffer rxBuffer;

    /**
     * POS framing: total message size taken from header bytes 2 and 3, with 0 meaning no length
     * has been read yet; every write resets it.
     */
    private int lengthOfMessage;
    /**
     * Minimum number of buffered bytes a scanner reply must reach before its ack byte ends the
     * wait; it is 0 outside execCommand.
     */
    private int responseLength;

    /**
     * Weak references, so this agent does not keep the connection, listener or context alive; each
     * get() may return null once the referent is collected.
     */
    private WeakReference<KDCConnection> wrConnection;
    private WeakReference<KDCConnectionAgentListener> wrListener;
    private WeakReference<Context> wrContext;
    /**
     * Set by initialize; it picks the POS or scanner receive path, the default wait time and the
     * packet layout.
     */
    private KDCDeviceInfo deviceInfo;
    private KDCSyncOptions syncOptions;
    /**
     * Packet decoded once a WEDGE packet's payload is complete; it is kept until the trailing byte
     * arrives and is then delivered.
     */
    private KDCData kdcData;

    /**
     * Guards resultBuffer, which the receive thread writes and the command thread reads and
     * clears.
     */
    private final Object resultBufferLock = new Object();
    private byte[] resultBuffer;

    /**
     * Command threads await cmdCond while holding cmdLock; sendSignal wakes them after a reply or
     * a disconnection.
     */
    private final ReentrantLock cmdLock = new ReentrantLock();
    private final Condition cmdCond = cmdLock.newCondition();
    private States agentState = States.IDLE_STATE;
    private CommandResponse commandResponse = CommandResponse.NONE;
    /**
     * Describes the packet being assembled in WEDGE_STATE, or one found complete in the buffer
     * during COMMAND_STATE.
     */
    private PacketInfo packetInfo = new PacketInfo();

    /**
     * Kind flags taken from a packet's first byte, plus the packet length read from its three
     * length bytes.
     */
    private class PacketInfo {
        private boolean isPacket = false;
        private boolean isNFCPacket = false;
        private boolean isUHFListPacket = false;
        private int length = 0;

        boolean isPacket() {
            return isPacket;
        }

        boolean isNFCPacket() {
            return isNFCPacket;
        }

        boolean isUHFListPacket() { return isUHFListPacket; }

        int getLength() {
            return length;
        }

        void setLength(int length) {
            this.length = length;
        }

        /**
         * Sets the kind flags from the header byte and clears the length. A header that matches no
         * case leaves the old flags in place; both callers pass only one of the three indicator
         * bytes.
         */
        void initPacketInfo(byte header) {
            switch (header) {
                case NFC_PACKET_DATA_INDICATOR:
                    isPacket = true;
                    isNFCPacket = true;
                    isUHFListPacket = false;
                    break;

                case PACKET_DATA_INDICATOR:
                    isPacket = true;
                    isNFCPacket = false;
                    isUHFListPacket = false;
                    break;

                case UHF_PACKET_LIST_INDICATOR:
                    isPacket = true;
                    isNFCPacket = false;
                    isUHFListPacket = true;
                    break;
            }
            // The length is read again from the packet once four bytes are buffered.
            length = 0;
        }
    }

    /**
     * wrConnection starts out holding null, so checkConnected is false until setConnection is
     * called.
     */
    KDCConnectionDeviceAgent(Context context) {
        this.rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);
        this.wrContext = new WeakReference<Context>(context);
        this.wrConnection = new WeakReference<KDCConnection>(null);
    }

    @Override
    public KDCCommandResult execCommand(KDCCommand command) {

        boolean success = true;
        long waitTime = command.getWaitTime();
        int delayTime = command.getDelayTime();

        // A wait time of 0 means the default: 3000 ms, or 10000 ms on a POS device. For example, a
        // wait of 0 on a POS device allows up to 10 s for the reply.
        long min_wait_time = 3000;

        if (deviceInfo != null && deviceInfo.IsPOS()) {
            min_wait_time = 10000;
        }

        if (waitTime == 0) {
            waitTime = min_wait_time;
        }

        // When wakeup fails nothing is written. Moving into COMMAND_STATE from another state
        // resets commandResponse to NONE, so the result then reports failure.
        if (command.isWakeupNeeded()) {
            success = wakeupKDC();
        }

        // Drops any earlier reply, so the result holds only bytes received for this command.
        synchronized (resultBufferLock) {
            resultBuffer = null;
        }
        changeAgentState(States.COMMAND_STATE);
        if (success)
        {
            // Read by the receive side: the ack byte completes the reply only once rxBuffer holds
            // at least this many bytes.
            responseLength = command.getResponseLength();
            try {
                // Blocks on cmdCond; exceptions are logged, and commandResponse keeps whatever the
                // write path set.
                writeCommandToDevice(command.getCommandBytes(), waitTime, delayTime);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "========== Wakeup kdc failed ============");
        }

        KDCCommandResult result = new KDCCommandResult(command);
        result.setStatus(commandResponse == CommandResponse.SUCCESS);
        // Takes the reply bytes and clears the shared field in one locked step, so the next
        // command starts empty.
        synchronized (resultBufferLock) {
            result.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        // Reset so that later ack bytes are not held back by this command's expected length.
        responseLength = 0;

        // After a timeout or a failed write the agent is still in COMMAND_STATE, so leftover bytes
        // are dropped and IDLE is restored for unsolicited packets. When a reply arrived, the
        // receive side has already switched to IDLE.
        if (agentState == States.COMMAND_STATE) {
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return result;
    }

    @Override
    public void execCommandNoWait(KDCCommand command) {
        KDCConnection connection = this.wrConnection.get();
        byte[] cmd = command.getCommandBytes();

        if (command.isWakeupNeeded()) {
            wakeupKDC();
            // Cleared after the wakeup so that wake acknowledgements are not read as the start of
            // a packet.
            rxBuffer.clear();
        }

        // Dumps each byte in decimal and hex, only when the write debug category is enabled.
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < cmd.length; i++) {
                Log.d(TAG, String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, cmd[i], cmd[i]));
            }
        }

        try {
            // When the connection is gone or not connected, the command is dropped without an
            // error.
            if (!checkConnected()) {
                return;
            }
            connection.writeCommand(cmd, command.getDelayTime());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
        wakeupKDC();

        synchronized (resultBufferLock) {
            resultBuffer = null;
        }
        rxBuffer.clear();
        changeAgentState(States.COMMAND_STATE);

        try {
            long waitTime = command.getWaitTime();
            int delayTime = command.getDelayTime();
            if (waitTime == 0) {
                waitTime = 3000;
            }
            writeCommandToDevice(command.getCommandWoTerminator(), waitTime, delayTime);
        } catch (IOException e) {
            rxBuffer.clear();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            rxBuffer.clear();
        } catch (RemoteException e) {
            rxBuffer.clear();
        }

        KDCCommandResult result = new KDCCommandResult(command);
        result.setStatus(commandResponse == CommandResponse.SUCCESS);
        synchronized (resultBufferLock) {
            result.setRawResult(resultBuffer);
            resultBuffer = null;
        }
        if (agentState == States.COMMAND_STATE) {
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return result;
    }

    @Override
    public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand command) {
        return new KDCDownloadCommandResult(command);
    }

    @Override
    public KPOSCommandResult execCommand(KPOSCommand command) {
        KPOSCommandResult result = new KPOSCommandResult(command);
        wakeupKPOS();

        changeAgentState(States.COMMAND_STATE);
        try {
            writeCommandToDevice(command.getCommandBytes(), 10000, command.getDelayTime());
        } catch (IOException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        }

        synchronized (resultBufferLock) {
            result.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        result.setStatus(commandResponse == CommandResponse.SUCCESS);
        if (agentState == States.COMMAND_STATE) {
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return result;
    }

    @Override
    public KPOSCommandResult execDownloadCommand(KPOSCommand command) {
        KPOSCommandResult result = new KPOSCommandResult(command);

        try {
            writeCommandToDevice(command.getCommandBytes(), 10000, command.getDelayTime());
        } catch (IOException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        }

        synchronized (resultBufferLock) {
            result.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        result.setStatus(commandResponse == CommandResponse.SUCCESS);
        if (agentState == States.COMMAND_STATE) {
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return result;
    }

    @Override
    public void setContext(Context context) {
        this.wrContext = new WeakReference<Context>(context);
    }

    @Override
    public void handleDisconnection() {
        sendSignal();
    }

    @Override
    public void setAgentListener(KDCConnectionAgentListener listener) {
        this.wrListener = new WeakReference<KDCConnectionAgentListener>(listener);
    }

    @Override
    public void setConnection(KDCConnection connection) {
        this.wrConnection = new WeakReference<KDCConnection>(connection);
        if (connection != null) {
            connection.setHandleDataListener(this);
        }
    }

    @Override
    public void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions) {
        this.deviceInfo = deviceInfo;
        this.syncOptions = syncOptions;
    }

    @Override
    public boolean isBusy() {
        return agentState != States.IDLE_STATE;
    }

    @Override
    public void clearBuffer() {
        this.rxBuffer.clear();
    }

    @Override
    public void dispose() {
    }

    /**
     * Only a real move into COMMAND_STATE resets the response to NONE; calling it while already in
     * COMMAND_STATE keeps the current response. The wakeup loops call it after each ack, when the
     * receive side has already moved to IDLE, so each such call clears the response.
     */
    private void changeAgentState(States state) {
        if (state != this.agentState) {
            this.agentState = state;
            if (state == States.COMMAND_STATE) {
                changeCommandResponse(CommandResponse.NONE);
            }
        }
    }

    private void changeCommandResponse(CommandResponse response) {
        this.commandResponse = response;
    }

    /**
     * Writes the bytes and waits on cmdCond. A waitTime of -1 waits without limit; any other value
     * is a timeout in ms, after which commandResponse becomes FAIL. Nothing happens for a null
     * command or a link that is down.
     */
    private void writeCommandToDevice(byte[] command, long waitTime, long delayTime) throws IOException, InterruptedException, RemoteException {
        KDCConnection connection = this.wrConnection.get();
        boolean success = false;
        if (command != null) {
            if(checkConnected() == false) {
                return;
            }

            // Scanner devices discard pending bytes before a command; POS devices keep partly
            // received bytes.
            if (deviceInfo == null || !deviceInfo.IsPOS()) {
                this.rxBuffer.clear();
            }

            if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
                for (int i = 0; i < command.length; i++) {
                    Log.d(TAG, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, command[i], command[i]));
                }
            }

            // The lock is held from before the write until await releases it, and sendSignal needs
            // the same lock, so a reply signalled right after the write still wakes this thread.
            cmdLock.lock();

            try {

                changeAgentState(States.COMMAND_STATE);
                // Resets the POS length so that the next header is read fresh.
                lengthOfMessage = 0;

                // A write that returns false skips the wait; success stays false and the command
                // is marked FAIL below.
                if (connection.writeCommand(command, delayTime)) {
                    if (waitTime == -1) {
                        cmdCond.await();
                        success = true;
                    } else {
                        long startTime = System.currentTimeMillis();
                        // await returns false on timeout. For example, with waitTime 3000 and no
                        // ack within 3 s, success is false and the response becomes FAIL.
                        success = cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + success + " " + (System.currentTimeMillis() - startTime) + "ms");

                        if (!success) {
                            // Timeout
                            changeCommandResponse(CommandResponse.FAIL);
                        }
                    }
                }
            } catch (Throwable th) {
                if (!success) {
                    changeCommandResponse(CommandResponse.FAIL);
                }
                cmdLock.unlock();
                throw th;
            }

            // A signal without an ack, such as a disconnection, leaves success true and the
            // response unchanged, usually NONE.
            if (!success)
            {
                changeCommandResponse(CommandResponse.FAIL);
            }

            cmdLock.unlock();

            if (commandResponse != CommandResponse.SUCCESS) {
                Log.w(TAG, "========== Command failed ============");
            }
        }
    }

    /**
     * Wakes the scanner by writing zero bytes, then up to 6 'W' characters, waiting up to 500 ms
     * for an ack after each. It returns true at the first success ack, or at once when the
     * connection reports that no wakeup is needed. After a success it waits for acks belonging to
     * the extra 'W's it wrote, so they are consumed here.
     */
    private boolean wakeupKDC() {
        int trial_max = 6;

        KDCConnection connection = this.wrConnection.get();
        if (connection == null) {
            return false;
        }

        if (connection.isWakeupNeeded() == false) {
            return true;
        }

        // Clears the buffer and enters COMMAND_STATE so that the receive path records each ack
        // byte in commandResponse.
        rxBuffer.clear();
        changeAgentState(States.COMMAND_STATE);

        boolean success = false;
        int success_count = 0;
        cmdLock.lock();

        try {
            if(checkConnected()) {
                byte[] nullCharacters = new byte[NULL_CHARACTERS_LENGTH];
                Arrays.fill(nullCharacters, (byte) 0x00);
                connection.writeCommand(nullCharacters, 10);
            }

            do {
                if (checkConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "WakeupKDC");
                    // A 'W' is counted only when its write reports success; the count bounds the
                    // flush below.
                    if (connection.writeCommand("W".getBytes(), 10)) {
                        success_count++;
                    }
                    int sleep_time = 500;
                    long startTime = System.currentTimeMillis();
                    boolean ret = cmdCond.await(sleep_time, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - startTime) + "ms");
                }
                // Example: if acks start only after the third 'W', success_count is 3, so the
                // flush waits for up to two more acks and stops early at the first 500 ms with
                // none.
                if (commandResponse == CommandResponse.SUCCESS) {
                    success = true;
                    /* flushing */
                    while (success_count > 1 && checkConnected()) {
                        success_count--;
                        // The receive side moved to IDLE on the previous ack; moving back to
                        // COMMAND_STATE resets the response to NONE, so NONE after the wait means
                        // no further ack came.
                        changeAgentState(States.COMMAND_STATE);
                        int sleep_time = 500;
                        long startTime = System.currentTimeMillis();
                        boolean ret = cmdCond.await(sleep_time, TimeUnit.MILLISECONDS);
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - startTime) + "ms");
                        if (commandResponse == CommandResponse.NONE) {
                            break;
                        }
                    }
                } else if (commandResponse == CommandResponse.FAIL) {
                    // A failure ack also left the agent in IDLE; switching back resets the
                    // response so that the next 'W' reply can be seen.
                    changeAgentState(States.COMMAND_STATE);
                }
                trial_max--;
            } while (checkConnected() && trial_max > 0 && success == false);

        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            success = false;
        } catch(RemoteException e) {
            e.printStackTrace();
            success = false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            success = false;
        } finally {
            cmdLock.unlock();
        }
        // The agent is left in IDLE_STATE on every path past the early returns, whether the wakeup
        // succeeded or not.
        changeAgentState(States.IDLE_STATE);
        return success;
    }

    /**
     * Writes 'W' twice with 10 ms pauses and does not wait for any reply. It returns false only
     * for a missing connection or an exception; when the link is down nothing is written and it
     * still returns true.
     */
    private boolean wakeupKPOS() {
        final int trial_max = 2;

        KDCConnection connection = this.wrConnection.get();
        if (connection == null) {
            return false;
        }

        try {
            for (int i = 0; i < trial_max; i++) {
                if (checkConnected()) {
                    connection.writeCommand("W".getBytes(), 10);
                    Thread.sleep(10);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        } catch(RemoteException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * False when the connection has been collected or reports itself not connected.
     */
    private boolean checkConnected() {
        KDCConnection connection = this.wrConnection.get();
        if(connection == null) {
            return false;
        }

        return connection.isConnected();
    }

    @Override
    public void onHandleReceivedData(byte[] data, int len) {
        if (deviceInfo != null && deviceInfo.IsPOS()) {
            handleReceivedPOSData(data, len);
        } else {
            handleReceivedKDCData(data, len);
        }
    }

    /**
     * Appends bytes one at a time to rxBuffer, then acts on agentState, so rxBuffer.size() always
     * includes the current byte. IDLE looks for a packet start, WEDGE follows the packet length
     * until it is complete, and COMMAND waits for an ack byte.
     */
    private void handleReceivedKDCData(byte[] data, int len) {
        for (int index = 0; index < len; index++) {
            byte currentByte = data[index];
            this.rxBuffer.put(currentByte);

            if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
                Log.d(TAG, String.format("Received: [" + agentState + "][%d][%d:0x%x]", this.rxBuffer.size(), currentByte, currentByte));
            }

            switch (agentState) {
                case IDLE_STATE:
                    if (currentByte == NFC_PACKET_DATA_INDICATOR ||
                            currentByte == PACKET_DATA_INDICATOR ||
                            currentByte == UHF_PACKET_LIST_INDICATOR) {

                        changeAgentState(States.WEDGE_STATE);
                        packetInfo.initPacketInfo(currentByte);
                    } else {
                        this.rxBuffer.clear();

                        if (currentByte == ACK_FAILED_BYTE) {
                            KDCConnectionAgentListener listener = wrListener.get();
                            if (listener != null) {
                                listener.onNoBarcodeDataReceived();
                            }
                            Log.w(TAG, "===== Invalid input =====");
                        }
                    }
                    break;

                case COMMAND_STATE: {
                    // Before an ack byte is taken as the command's reply, a buffer that starts
                    // with a packet indicator and already holds at least length + 2 bytes is
                    // delivered as device data instead. The command then keeps waiting. If no
                    // listener is attached, the packet is dropped.
                    if (currentByte == ACK_FAILED_BYTE || currentByte == ACK_SUCCESSFUL_BYTE) {
                        if (this.rxBuffer.size() > 4) {
                            if (this.rxBuffer.get(0) == NFC_PACKET_DATA_INDICATOR ||
                                    this.rxBuffer.get(0) == PACKET_DATA_INDICATOR ||
                                    this.rxBuffer.get(0) == UHF_PACKET_LIST_INDICATOR) {
                                // Three big-endian length bytes follow the header; for example
                                // 0x00 0x00 0x12 gives 18, and such a packet totals 20 bytes.
                                int length =
                                        ((this.rxBuffer.get(1) & 0xFF) << 16)
                                                | ((this.rxBuffer.get(2) & 0xFF) << 8)
                                                | ((this.rxBuffer.get(3) & 0xFF));

                                if (length + 2 <= this.rxBuffer.size()) {
                                    Log.w(TAG, "data in command state "
                                            + this.rxBuffer.size() + " " + length);
                                    KDCConnectionAgentListener listener = wrListener.get();
                                    if (listener != null) {
                                        packetInfo.initPacketInfo(this.rxBuffer.get(0));
                                        packetInfo.setLength(length);
                                        this.kdcData = createKDCData();
                                        listener.onDeviceDataReceived(this.kdcData);
                                    }
                                    this.rxBuffer.clear();
                                    // Leaves the switch, so this ack byte does not end the
                                    // command.
                                    break;
                                }
                            }
                        }

                        // The reply ends only on an ack that is the last byte of this chunk, once
                        // responseLength bytes are buffered; an ack in mid-chunk is kept as data.
                        // The result drops the final ack byte, and a reply made only of the ack
                        // gives null.
                        if (len == index + 1 && responseLength <= this.rxBuffer.size()) {
                            // State, response and result are all stored before sendSignal, so the
                            // woken thread reads them complete.
                            changeAgentState(States.IDLE_STATE);
                            changeCommandResponse(currentByte == ACK_SUCCESSFUL_BYTE ? CommandResponse.SUCCESS : CommandResponse.FAIL);

                            synchronized (resultBufferLock) {
                                resultBuffer = (this.rxBuffer.size() > 1) ?
                                        this.rxBuffer.get(0, this.rxBuffer.size() - 1) : null;
                            }

                            rxBuffer.clear();
                            sendSignal();
                        }
                    }
                }
                break;

                // Once 4 bytes are buffered the length is read. The payload is decoded when size
                // reaches length + 1 and delivered on the next byte, at length + 2. For example,
                // length 18 is decoded at 19 bytes and delivered at 20.
                case WEDGE_STATE: {
                    if (packetInfo.isPacket()) {
                        if (this.rxBuffer.size() == 4) {
                            int length = ((this.rxBuffer.get(1) & 0xff) << 16)
                                    | ((this.rxBuffer.get(2) & 0xff) << 8)
                                    | ((this.rxBuffer.get(3) & 0xff));
                            packetInfo.setLength(length);
                        }

                        if (packetInfo.getLength() > 0) {
                            if (this.rxBuffer.size() == packetInfo.getLength() + 1) {
                                // Payload complete; it is delivered once the trailing byte arrives
                                this.kdcData = createKDCData();

                            } else if (this.rxBuffer.size() >= packetInfo.getLength() + 2) {

                                if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
                                    if (this.rxBuffer.size() > packetInfo.getLength() + 2) {
                                        Log.w(TAG, "===== drop extra data: " + (this.rxBuffer.size() - (packetInfo.getLength() + 2)));
                                    }
                                }
                                // Cleared before delivery; kdcData was already built from the
                                // buffer one byte earlier.
                                rxBuffer.clear();
                                KDCConnectionAgentListener listener = wrListener.get();
                                if (listener != null) {
                                    listener.onDeviceDataReceived(this.kdcData);
                                }
                                changeAgentState(States.IDLE_STATE);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Frames POS messages. Byte 0 must be HEADER_STX, byte 1 HEADER_RES or HEADER_EVT, and bytes 2
     * and 3 give the total size; the rest is copied in bulk until that size is reached, then the
     * CRC16 is checked. Because the switch depends only on rxBuffer.size(), a message split across
     * chunks resumes where it stopped.
     */
    private void handleReceivedPOSData(byte[] data, int len) {
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
            for (int i = 0; i < len; i++) {
                Log.d(TAG, "Received: " + String.format("[%d][%d:%x]", i, data[i], data[i]));
            }
            Log.d(TAG, String.format("[State: " + agentState + "][Length: %d]", len));
        }

        for (int index = 0; index < len; ) {
            switch (this.rxBuffer.size()) {
                case 0:
                    if (data[index] == KPOSConstantsPrivate.KPOS.HEADER_STX) {
                        this.rxBuffer.put(data[index]);
                    } else {
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", data[index], data[index]));
                        // A byte other than STX while the buffer is empty is skipped, so the
                        // parser resynchronises on the next STX.
                        this.rxBuffer.clear();
                    }
                    index++;
                    break;

                case 1:
                    if (data[index] == KPOSConstantsPrivate.KPOS.HEADER_RES || data[index] == KPOSConstantsPrivate.KPOS.HEADER_EVT) {
                        this.rxBuffer.put(data[index]);
                        index++;
                    } else {
                        Log.w(TAG, String.format(Locale.US, "Invalid Data Received(1) [%d:0x%x]", data[index], data[index]));
                        this.rxBuffer.clear();
                        index++;
                    }
                    break;

                case 2:
                    this.rxBuffer.put(data[index]);
                    index++;
                    break;

                case 3:
                    byte[] bytes = new byte[2];
                    this.rxBuffer.put(data[index]);
                    index++;
                    bytes[0] = this.rxBuffer.get(2);
                    bytes[1] = this.rxBuffer.get(3);
                    // The whole message size, counting these four header bytes, since completion
                    // below compares it with rxBuffer.size().
                    lengthOfMessage = KDCConverter.ToInt(bytes);
                    break;

                default:
                    // Copies as many bytes as the chunk holds, up to the missing part. For
                    // example, with lengthOfMessage 20, 4 bytes buffered and 30 input bytes left,
                    // 16 are copied and the other 14 begin the next message.
                    int numOfRest = Math.min(len - index, lengthOfMessage - this.rxBuffer.size());
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "Index: " + index + " lenOfMessage: " + lengthOfMessage + " rxBuffer.size(): " + this.rxBuffer.size() + " num: " + numOfRest);
                    if (numOfRest > 0) {
                        this.rxBuffer.put(data, index, this.rxBuffer.size(), numOfRest);
                        index += numOfRest;
                    } else {
                        // When nothing is missing, one input byte is skipped so that the loop
                        // always advances.
                        index++;
                    }

                    if (this.rxBuffer.size() == lengthOfMessage) {
                        // A complete message that fails CRC16 is discarded without notice.
                        if (!this.rxBuffer.isCRC16Valid()) {
                            this.rxBuffer.clear();
                            lengthOfMessage = 0;
                            break;
                        }

                        // In COMMAND_STATE a RES message answers the waiting command; an EVT
                        // message goes to the listener as KPOSData and the command keeps waiting.
                        if (agentState == States.COMMAND_STATE) {
                            if (this.rxBuffer.get(1) == KPOSConstantsPrivate.KPOS.HEADER_RES) {
                                changeAgentState(States.IDLE_STATE);
                                changeCommandResponse(CommandResponse.SUCCESS);

                                synchronized (resultBufferLock) {
                                    // Unlike the scanner path, the POS result keeps all
                                    // lengthOfMessage bytes, header included.
                                    resultBuffer = this.rxBuffer.get(0, lengthOfMessage);
                                }

                                this.rxBuffer.clear();
                                lengthOfMessage = 0;
                                sendSignal();
                            } else {
                                byte[] resultBuffer = this.rxBuffer.get(0, this.rxBuffer.size());
                                this.rxBuffer.clear();
                                lengthOfMessage = 0;
                                KDCConnectionAgentListener listener = wrListener.get();
                                if (listener != null) {
                                    listener.onDeviceDataReceived(new KPOSData(resultBuffer, resultBuffer.length));
                                }
                            }

                        } else if (agentState == States.IDLE_STATE) {
                            // In IDLE a RES message has no command to answer and is dropped; EVT
                            // messages go to the listener.
                            if (this.rxBuffer.get(1) == KPOSConstantsPrivate.KPOS.HEADER_RES) {
                                Log.w(TAG, "Response message is not acceptable in the idle state.");
                                this.rxBuffer.clear();
                                lengthOfMessage = 0;
                            } else {
                                byte[] resultBuffer = this.rxBuffer.get(0, this.rxBuffer.size());
                                this.rxBuffer.clear();
                                lengthOfMessage = 0;
                                KDCConnectionAgentListener listener = wrListener.get();
                                if (listener != null) {
                                    listener.onDeviceDataReceived(new KPOSData(resultBuffer, resultBuffer.length));
                                }
                            }
                        } else {
                            // Reached only in WEDGE_STATE, which only the scanner parser sets.
                            this.rxBuffer.clear();
                            lengthOfMessage = 0;
                            Log.w(TAG, "This received data cannot be processed in [" + agentState + "].");
                        }
                    } else if (this.rxBuffer.size() > lengthOfMessage) {
                        //size of rxBuffer is larger than lengthOfMessage, must reset message buffer and length of message.
                        Log.e(TAG, "The size of rxBuffer can not be larger than length of message. reset.");
                        this.rxBuffer.clear();
                        lengthOfMessage = 0;
                    }

                    break;
            }
        }
    }

    /**
     * Decodes the packet in rxBuffer using packetInfo and deviceInfo. From index 4 there is a
     * two-byte field (2D models, NFC packets, same packet format) or a one-byte field, then the
     * data, then a 4-byte timestamp. Any exception marks the type UNKNOWN and still returns the
     * object.
     */
    private KDCData createKDCData() {
        int dataStartIndex = 4;
        KDCData kdcData = identifyKDCDataType();

        try {
            int packetLength = 0;
            int lengthBytesLen = 0;

            if (kdcData.GetDataType() == KDCConstants.DataType.UHF_LIST) {
                // UHF lists start at index 4 and are the packet length minus the three length
                // bytes; for example, length 50 gives 47 bytes.
                packetLength = packetInfo.length - PACKET_LENGTH_SIZE;
                lengthBytesLen = 0;
            } else if (deviceInfo.IsModel2D() || packetInfo.isNFCPacket() || deviceInfo.IsSamePacketFormat()) {
                byte[] lengthByte = rxBuffer.get(dataStartIndex, PACKET_APP_DATA_SIZE);
                packetLength = KDCConverter.ToInt(lengthByte);
                lengthBytesLen = lengthByte.length;
            } else {
                byte[] lengthByte = rxBuffer.get(dataStartIndex, PACKET_BARCODE_TYPE_SIZE);
                packetLength = KDCConverter.ToInt(lengthByte) + 1; // + code type length 1
                lengthBytesLen = lengthByte.length;
            }

            if (kdcData.GetDataType() == KDCConstants.DataType.UHF_LIST) {
                kdcData._dataLength = packetLength;
                kdcData._rawData = rxBuffer.get(dataStartIndex, kdcData._dataLength);
                kdcData.parseUHFList();
            } else {
                // Example: for a 2D packet whose two-byte field is 20 and which has no app data,
                // the data starts at 4 + 1 + 2 = 7, is 20 - 7 = 13 bytes long, and the timestamp
                // is at indexes 20 to 23. A 1D field of 19 gives packetLength 20, data from index
                // 6 and 14 bytes.
                dataStartIndex += (PACKET_HEADER_SIZE + lengthBytesLen);
                kdcData._dataLength = packetLength - (PACKET_HEADER_SIZE + lengthBytesLen + PACKET_TIMESTAMP_SIZE);

                // App data, when identified, takes two more bytes off the data length.
                if (kdcData.GetAppDataType() != KDCConstants.AppDataType.UNKNOWN) {
                    kdcData._dataLength -= PACKET_APP_DATA_SIZE;
                }
                kdcData._rawData = rxBuffer.get(dataStartIndex, kdcData._dataLength);

                if (kdcData._rawData != null) {
                    // The text form uses the platform default charset.
                    kdcData._data = new String(kdcData._rawData);
                }

                byte[] timeStampByte = rxBuffer.get(dataStartIndex + kdcData._dataLength, PACKET_TIMESTAMP_SIZE);
                kdcData._timestamp = KDCConverter.FourBytesToDateTime(timeStampByte);

                KDCConnectionAgentListener listener = wrListener.get();
                if (listener != null) {
                    // MSR parsing uses the listener's decryption settings and is skipped when no
                    // listener is attached.
                    kdcData.parseMSRData(listener.isDecryptRequired(), listener.requestDecryptKey());
                }

                if (packetInfo.isNFCPacket()) {
                    kdcData.parseNFCData(deviceInfo);
                }

                // GPS and key-event parsing run for every non-UHF packet, whatever its type.
                kdcData.parseGPSData();
                kdcData.parseKeyEvent();
            }

            makeRecord(kdcData);
        } catch (Exception e) {
            e.printStackTrace();
            kdcData._dataType = KDCConstants.DataType.UNKNOWN;
        }

        return kdcData;
    }

    /**
     * Builds the record string from the parts enabled in syncOptions, joined by the data delimiter
     * and ended by the record delimiter. The order is serial number, type, data, GPS, timestamp,
     * app quantity. For example, with serial and type enabled, a barcode gives serial, delimiter,
     * symbology, delimiter, data, record delimiter.
     */
    private void makeRecord(KDCData kdcData) {
        StringBuilder recordBuilder = new StringBuilder();
        String dataDelimiter = KDCReader.GetDataDelimiter(syncOptions.dataDelimiter);

        if (syncOptions.attachSerialNumber) {
            recordBuilder.append(deviceInfo.GetSerialNumber()).append(dataDelimiter);
        }

        if (syncOptions.attachType) {
            switch (kdcData._dataType) {
                case BARCODE:
                    recordBuilder.append(kdcData._barcodeSymbology).append(dataDelimiter);
                    break;

                // UHF lists reuse the NFC tag field, which identifyKDCDataType sets to RFID.
                case UHF_LIST:
                case NFC:
                    recordBuilder.append(kdcData._nfcTag).append(dataDelimiter);
                    break;
            }
        }

        switch (kdcData._dataType) {
            case NFC:
                // Reversed UID and NFC data, with a delimiter between them only when both are
                // present.
                if (kdcData.GetNFCUIDReversed() != null) {
                    recordBuilder.append(kdcData.GetNFCUIDReversed());
                    if (kdcData.GetNFCData() != null) {
                        recordBuilder.append(dataDelimiter);
                    }
                }
                if (kdcData.GetNFCData() != null) {
                    recordBuilder.append(kdcData._nfcData);
                }
                break;

            case MSR:
                recordBuilder.append(kdcData.GetMSRData());
                break;

            case UHF_LIST:
                ArrayList<String> uhfList = kdcData.GetUHFList();

                // In RSSI formats each tag is prefixed by its RSSI as two uppercase hex digits;
                // for example, RSSI 200 and tag ABC give C8ABC.
                if (kdcData.GetUHFListDataType() == KDCConstants.UHFDataType.RSSI_EPC || kdcData.GetUHFListDataType() == KDCConstants.UHFDataType.RSSI_PC_EPC) {
                    ArrayList<Integer> rssiList = kdcData.GetUHFRssiList();

                    for (int i = 0; i < uhfList.size();) {
                        recordBuilder.append(String.format(Locale.ENGLISH, "%02X", rssiList.get(i)));
                        recordBuilder.append(uhfList.get(i));
                        // The pre-increment both advances i and puts a delimiter only between
                        // entries, never after the last one.
                        if (uhfList.size() > ++i) {
                            recordBuilder.append(dataDelimiter);
                        }
                    }
                } else {
                    for (int i = 0; i < uhfList.size();) {
                        recordBuilder.append(uhfList.get(i));
                        if (uhfList.size() > ++i) {
                            recordBuilder.append(dataDelimiter);
                        }
                    }
                }
                break;

            default:
                recordBuilder.append(kdcData.GetData());
                break;
        }

        if (syncOptions.attachLocation && kdcData._gpsData != null) {
            recordBuilder.append(dataDelimiter).append(kdcData._gpsData);
        }

        if (syncOptions.attachTimestamp && kdcData._timestamp != null) {
            recordBuilder.append(dataDelimiter).append(kdcData._timestamp);
        }

        // App quantity is added only when app data was identified and the option is on.
        if (kdcData.GetAppDataType() != KDCConstants.AppDataType.UNKNOWN && syncOptions.attachAppQuantity) {
            recordBuilder.append(dataDelimiter).append(kdcData.GetAppQuantity());
        }

        kdcData._record = recordBuilder.append(KDCReader.GetRecordDelimiter(syncOptions.recordDelimiter)).toString();
    }

    /**
     * Reads the type byte and returns a KDCData with its type fields set; without deviceInfo it
     * returns a new KDCData unchanged. Checks run in fixed order (barcode, NFC, plain MSR,
     * encrypted MSR, GPS, key event) and the first match wins.
     */
    private KDCData identifyKDCDataType() {
        KDCData kdcData = new KDCData();

        if (deviceInfo == null) {
            return kdcData;
        } else {
            int typeByteIndex = 0;
            int value;

            if (packetInfo.isUHFListPacket()) {
                kdcData._dataType = KDCConstants.DataType.UHF_LIST;
                kdcData._nfcTag = KDCConstants.NFCTag.RFID;
            } else {

                if (deviceInfo.IsModel2D() || packetInfo.isNFCPacket()) {
                    typeByteIndex = TYPE_BYTE_INDEX_2D;
                } else {
                    typeByteIndex = TYPE_BYTE_INDEX_1D;
                }

                // Same-packet-format devices use the 2D position whatever their model.
                if (deviceInfo.IsSamePacketFormat()) {
                    typeByteIndex = TYPE_BYTE_INDEX_2D;
                }

                value = rxBuffer.get(typeByteIndex);

                if (kdcData.IsBarcodeData(deviceInfo.IsModel2D(), value)) {
                    kdcData._dataType = KDCConstants.DataType.BARCODE;

                    if (deviceInfo.IsModel2D()) {
                        // The type value indexes the camera or laser symbology table; values past
                        // the end of the table give UNDEFINED.
                        kdcData._barcodeSymbology = value < KDCData._cameraSymbologyMap.length ? KDCData._cameraSymbologyMap[value] : KDCConstants.Symbology.UNDEFINED;
                    } else {
                        kdcData._barcodeSymbology = value < KDCData._laserSymbologyMap.length ? KDCData._laserSymbologyMap[value] : KDCConstants.Symbology.UNDEFINED;
                    }
                } else if (kdcData.IsNFCData(value)) {
                    kdcData._dataType = KDCConstants.DataType.NFC;
                    // NFC type values are offset by 0x70 into the tag type table, so 0x72 selects
                    // entry 2.
                    kdcData._nfcTag = KDCData._nfcTagType[value - 0x70];
                } else if (kdcData.IsMSRNonEncrypted(value)) {
                    kdcData._dataType = KDCConstants.DataType.MSR;
                } else if (kdcData.IsMSREncrypted(value)) {
                    kdcData._dataType = KDCConstants.DataType.MSR;
                    kdcData._isEncrypted = true;
                } else if (kdcData.IsGPSData(deviceInfo.IsModel2D(), value)) {
                    kdcData._dataType = KDCConstants.DataType.GPS;
                } else if (kdcData.isKeyEvent(value)) {
                    kdcData._dataType = KDCConstants.DataType.KEY_EVENT;
                } else {
                    kdcData._dataType = KDCConstants.DataType.UNKNOWN;

                    // Display models read two bytes of application data for an unrecognised type.
                    // For example, length bytes giving 30 make packetLength 31, and app data is
                    // read from indexes 28 and 29.
                    if (deviceInfo.IsDisp()) {
                        byte[] packetLengthByte = rxBuffer.get(1, PACKET_LENGTH_SIZE);
                        int packetLength = KDCConverter.ToInt(packetLengthByte) + 1;
                        int startIndex = packetLength - PACKET_LENGTH_SIZE;

                        byte[] appData = rxBuffer.get(startIndex, PACKET_APP_DATA_SIZE);
                        kdcData.parseApplicationData(deviceInfo.IsModel2D(), value, appData, PACKET_APP_DATA_SIZE);
                    }
                }
            }
        }

        return kdcData;
    }

    /**
     * Takes cmdLock because signalAll requires the lock to be held; every waiter wakes, whether in
     * a command wait or a wakeup wait.
     */
    private void sendSignal() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdLock cnt:" + cmdLock.getHoldCount());
        cmdLock.lock();

        try {
            cmdCond.signalAll();
        } finally {
            cmdLock.unlock();
        }
    }

    /**
     * Runs the wakeup sequence with a caller-chosen zero-byte count, ack timeout and trial count.
     * It records the start, each accepted 'W' write and each success ack in WakeResult. Unlike
     * wakeupKDC it ignores connection.isWakeupNeeded and returns the result whatever the outcome;
     * a trialMax of 0 or less still runs one pass, because the loop is do-while.
     */
    WakeResult doWakeupTest(int nullCharacterLength, int ackWaitTimeoutMs, int trialMax) {
        KDCConnection connection = this.wrConnection.get();
        boolean success = false;
        int success_count = 0;
        WakeResult result = new WakeResult();

        rxBuffer.clear();
        changeAgentState(States.COMMAND_STATE);

        cmdLock.lock();
        result.start();

        try {
            // A nullCharacterLength of 0 skips the zero bytes.
            if(checkConnected() && nullCharacterLength > 0) {
                byte[] nullCharacters = new byte[nullCharacterLength];
                Arrays.fill(nullCharacters, (byte) 0x00);
                connection.writeCommand(nullCharacters, 10);
            }

            do {
                if (checkConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "WakeupKDC");
                    if (connection.writeCommand("W".getBytes(), 10)) {
                        success_count++;
                        result.addTryTimestamp();
                    }
                    long startTime = System.currentTimeMillis();
                    boolean ret = cmdCond.await(ackWaitTimeoutMs, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - startTime) + "ms");
                }
                if (commandResponse == CommandResponse.SUCCESS) {
                    success = true;
                    result.addAckTimestamp();

                    /* flushing */
                    while (success_count > 1 && checkConnected()) {
                        success_count--;
                        changeAgentState(States.COMMAND_STATE);
                        long startTime = System.currentTimeMillis();
                        boolean ret = cmdCond.await(ackWaitTimeoutMs, TimeUnit.MILLISECONDS);
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - startTime) + "ms");
                        if (commandResponse == CommandResponse.NONE) {
                            break;
                        }

                        // Each further success ack during the flush is also timestamped.
                        if (commandResponse == CommandResponse.SUCCESS) {
                            result.addAckTimestamp();
                        }
                    }
                } else if (commandResponse == CommandResponse.FAIL) {
                    changeAgentState(States.COMMAND_STATE);
                }
                trialMax--;
            } while (checkConnected() && trialMax > 0 && success == false);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch(RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            cmdLock.unlock();
        }
        // The agent is left in IDLE_STATE whether or not an ack arrived.
        changeAgentState(States.IDLE_STATE);
        return result;
    }
}
