/*
 * Runs request and reply exchanges with a KDC device over a KDCConnection: a caller writes a
 * command, then blocks on cmdCond until the received-data callback recognizes a complete reply and
 * signals, or a timeout expires. agentState decides how incoming bytes are parsed. In
 * COMMAND_STATE a reply ends with a single acknowledgement byte. In any other state the bytes are
 * assembled into length-prefixed frames that are checked by CRC. The parser stores the payload in
 * resultBuffer and the verdict in commandResponse, and the waiting caller copies both into a
 * result object. setConnection must come before any exchange, since it both supplies the link and
 * registers this object for incoming data.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class KDCConnectionDownloadV2Agent implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener {

    /**
     * Values of agentState. Only COMMAND_STATE sends incoming bytes to the acknowledgement parser;
     * every other state, idle included, sends them to the frame parser.
     */
    private enum States {
        IDLE_STATE,
        COMMAND_STATE,
        DOWNLOAD_STATE
    }

    /**
     * Held weakly, so the agent does not keep the context, connection or listener alive, and each
     * use has to allow for get() returning null.
     */
    private WeakReference<Context> wrContext;
    private WeakReference<KDCConnection> wrConnection;
    private WeakReference<KDCConnectionAgentListener> wrListener;

    private static final int RECEIVING_BUFFER_SIZE = 10240;
    /**
     * Collects the bytes of the reply in progress for both parsers. It is cleared before each
     * write to a non-POS device, after each complete reply, and when an exchange ends still in its
     * own state.
     */
    private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);

    /**
     * Expected total frame length during download parsing. It is set when the third byte arrives
     * and reset to 0 after each frame is finished or dropped.
     */
    private int lengthOfMessage = 0;
    /**
     * Payload handed from the receive callback to the waiting caller. Every access holds
     * resultBufferLock, and the caller sets it back to null after taking it, so a later exchange
     * never sees it.
     */
    private byte[] resultBuffer;
    private final Object resultBufferLock = new Object();

    /**
     * An acknowledgement byte ends a command reply only when it is the last byte of a received
     * chunk.
     */
    private static final byte ACK_SUCCESSFUL_BYTE = 0x40;
    private static final byte ACK_FAILED_BYTE = 0x21;

    private KDCDeviceInfo deviceInfo;
    private KDCSyncOptions syncOptions;

    private enum CommandResponse {
        NONE,
        SUCCESS,
        FAIL
    }

    /**
     * Callers block on cmdCond in writeCommandToDevice and wakeupKDC. The signal comes from
     * handleDisconnection, which both parsers call after a complete reply.
     */
    private final ReentrantLock cmdLock = new ReentrantLock();
    private final Condition cmdCond = cmdLock.newCondition();

    private States agentState = States.IDLE_STATE;
    /**
     * Reset to NONE on every change into a non-idle state, so the verdict a caller reads was set
     * during the current exchange.
     */
    private CommandResponse commandResponse = CommandResponse.NONE;
    private static final String TAG = "KDCDownloadV2Agent";

    KDCConnectionDownloadV2Agent(Context context) {

        wrContext = new WeakReference<>(context);
        // Starts as an empty reference, so before setConnection wrConnection.get() yields null
        // instead of wrConnection itself being null.
        wrConnection = new WeakReference<>(null);
    }

    @Override
    public void dispose() {
    }

    /**
     * The timeout is 3000 ms, or 10000 ms for a POS device, and any nonzero wait time on the
     * command overrides both. For example, a POS device with a wait time of 500 waits 500 ms. The
     * status is true only if ACK_SUCCESSFUL_BYTE arrived in time, and the raw result is the bytes
     * received before it.
     */
    public KDCCommandResult execCommand(final KDCCommand command) {

        long timeout = 3000L;
        int delayTime = 0;
        {
            if (deviceInfo != null && deviceInfo.IsPOS()) {
                timeout = 10000L;
            }

            if (command.getWaitTime() != 0) {
                timeout = command.getWaitTime();
            }
            delayTime = command.getDelayTime();
        }

        boolean isChecked = true;
        if (command.isWakeupNeeded()) {
            isChecked = wakeupKDC();
        }

        // Cleared before entering COMMAND_STATE so that a payload left from an earlier exchange is
        // not returned for this command.
        synchronized (resultBufferLock) {
            resultBuffer = null;
        }
        // wakeupKDC ends in IDLE_STATE, so this transition resets commandResponse to NONE. If the
        // wakeup failed and nothing is written, the status below comes out false.
        changeAgentState(States.COMMAND_STATE);

        if (isChecked) {
            try {
                writeCommandToDevice(command.getCommandBytes(), timeout, delayTime);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (RemoteException err) {
                err.printStackTrace();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        else {
            Log.w(TAG, "========== Wakeup kdc failed ============");
        }

        KDCCommandResult kdcCmdResult = new KDCCommandResult(command);
        kdcCmdResult.setStatus(commandResponse == CommandResponse.SUCCESS);

        synchronized (resultBufferLock) {
            kdcCmdResult.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        // If the acknowledgement arrived, the parser has already moved to IDLE_STATE. Still being
        // in COMMAND_STATE means the wait timed out or the write failed, so partial bytes are
        // dropped here.
        if (agentState == States.COMMAND_STATE) {
            this.rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return kdcCmdResult;
    }

    /**
     * Writes without changing agentState or waiting for a reply, so any reply is parsed according
     * to the current state. Nothing is written when the connection is gone, because checkConnected
     * is false when the weak reference is empty.
     */
    public void execCommandNoWait(KDCCommand command) {

        KDCConnection connection = wrConnection.get();
        byte[] data = command.getCommandBytes();

        if (command.isWakeupNeeded()) {
            wakeupKDC();
            // Drops bytes left over from the wakeup exchange before this command's reply can
            // arrive.
            this.rxBuffer.clear();
        }

        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < data.length; i++) {
                Log.d(TAG,String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, data[i], data[i]));
            }
        }

        try {
            if (checkConnected()) {
                connection.writeCommand(data, command.getDelayTime());
            }
        }
        catch (IOException | RemoteException e) {
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
        return new KDCCommandResult(command);
    }

    /**
     * Always uses a 3000 ms timeout. In DOWNLOAD_STATE the reply is a framed message; when its CRC
     * is valid, the status is true and the raw result is the whole frame.
     */
    public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand downloadCommand) {
        KDCDownloadCommandResult downloadCmdResult = new KDCDownloadCommandResult(downloadCommand);

        changeAgentState(States.DOWNLOAD_STATE);
        try {
            writeCommandToDevice(downloadCommand.getCommandBytes(), 3000L, downloadCommand.getDelayTime());
        }
        catch (IOException e) {
            e.printStackTrace();
            // The payload is discarded, and the status still comes from commandResponse, which
            // writeCommandToDevice has set to FAIL because the exception skipped the wait.
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        }
        synchronized (resultBufferLock) {
            downloadCmdResult.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        downloadCmdResult.setStatus(commandResponse == CommandResponse.SUCCESS);

        // A frame that completed has already set IDLE_STATE, so only an unfinished exchange is
        // cleaned up here.
        if (agentState == States.DOWNLOAD_STATE) {
            this.rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return downloadCmdResult;
    }

    /**
     * Does nothing when the state is unchanged, so commandResponse is reset only on an actual move
     * into COMMAND_STATE or DOWNLOAD_STATE. Moving to IDLE_STATE keeps the verdict so the caller
     * can still read it.
     */
    private void changeAgentState(States state) {

        if (state != this.agentState) {
            this.agentState = state;
            if (state != States.IDLE_STATE) {
                changeCommandResponse(CommandResponse.NONE);
            }
        }
    }

    private void changeCommandResponse(CommandResponse response) {

        this.commandResponse = response;
    }

    /**
     * Returns without writing or waiting when data is null or the connection is down, which leaves
     * commandResponse as it was. A timeout of -1 waits with no limit. A true return from await
     * only means a signal came; the verdict is whatever the parser stored, and it stays NONE if
     * handleDisconnection signalled without a reply having been parsed.
     */
    private void writeCommandToDevice(byte[] data, long timeout, long delayTime) throws IOException, InterruptedException, RemoteException {

        KDCConnection connection = wrConnection.get();

        if (data == null || !checkConnected()) {
            return;
        }

        // For POS devices, bytes received earlier are kept rather than cleared before the write.
        if (deviceInfo == null || !deviceInfo.IsPOS()) {
            this.rxBuffer.clear();
        }

        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < data.length; i++) {
                Log.d(TAG, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, data[i],data[i]));
            }
        }

        // Taken before the write rather than after it, so the signal for a fast reply has to wait
        // until await releases the lock and cannot be lost.
        cmdLock.lock();
        // Stays false if writing or waiting throws, so the command is marked as failed.
        boolean ret = false;

        try {
            // A false return from writeCommand counts as a failed command, with no wait.
            if (connection.writeCommand(data, delayTime) == false) {
                ret = false;
            }
            else if (timeout == -1) {
                cmdCond.await();
                ret = true;
            }
            else {
                long t1 = System.currentTimeMillis();
                // Returns false on timeout, for example when no reply comes within 3000 ms, and
                // the finally block turns that into FAIL.
                ret = cmdCond.await(timeout, TimeUnit.MILLISECONDS);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - t1) + "ms");
            }
        }
        finally {
            if (!ret) {
                changeCommandResponse(CommandResponse.FAIL);
            }
            cmdLock.unlock();
        }

        if (commandResponse != CommandResponse.SUCCESS) {
            Log.w(TAG, "========== Command failed ============");
        }
    }

    /**
     * Returns true at once when the connection reports that no wakeup is needed, and false when
     * there is no connection. Otherwise it writes the wakeup command at most 6 times, waiting 500
     * ms for an acknowledgement after each write, so it can take about 3 seconds before giving up.
     */
    private boolean wakeupKDC() {

        KDCConnection connection = wrConnection.get();

        if (connection == null) {
            return false;
        }

        if (!connection.isWakeupNeeded()) {
            return true;
        }

        int retryCnt = 6;
        int writeCnt = 0;
        boolean succeed = false;

        this.rxBuffer.clear();
        changeAgentState(States.COMMAND_STATE);

        this.cmdLock.lock();
        try {
            do {
                if (checkConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "WakeupKDC");
                    // writeCnt counts only writes that went out, since each of them may draw its
                    // own acknowledgement.
                    if (connection.writeCommand("W".getBytes(), 10)) {
                        writeCnt++;
                    }
                    long t1 = System.currentTimeMillis();
                    boolean received = cmdCond.await(500, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + received + " " + (System.currentTimeMillis() - t1) + "ms");
                }

                // Example: the first two writes go unanswered and an acknowledgement arrives
                // during the third wait. writeCnt is then 3, so the loop below waits up to two
                // more times, absorbing replies that would otherwise be read as the next command's
                // reply.
                if (commandResponse == CommandResponse.SUCCESS) {

                    succeed = true;

                    // Consume the remaining acknowledgements of extra wakeup writes.
                    while (writeCnt > 1) {
                        if (checkConnected()) {
                            writeCnt--;
                            // The parser set IDLE_STATE on the previous acknowledgement.
                            // Re-entering COMMAND_STATE resets commandResponse to NONE and routes
                            // the next byte to the acknowledgement parser, so NONE after the wait
                            // means no further reply came.
                            changeAgentState(States.COMMAND_STATE);
                            long t1 = System.currentTimeMillis();
                            boolean received = cmdCond.await(500, TimeUnit.MILLISECONDS);
                            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + received + " " + (System.currentTimeMillis() - t1) + "ms");

                            if (commandResponse == CommandResponse.NONE) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                else if (commandResponse == CommandResponse.FAIL) {
                    // After a failure acknowledgement the parser set IDLE_STATE. Switching back
                    // resets the verdict and keeps the next reply on the command path.
                    changeAgentState(States.COMMAND_STATE);
                }
                retryCnt--;
            } while (checkConnected() && retryCnt > 0 && !succeed);
        }
        catch (IOException | RemoteException | NullPointerException e) {
            e.printStackTrace();
            succeed = false;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            succeed = false;
        }
        finally {
            this.cmdLock.unlock();
        }
        // Leaves the agent idle whatever the outcome, so the caller has to set its own state
        // afterwards.
        changeAgentState(States.IDLE_STATE);
        return succeed;
    }

    /**
     * The acknowledgement must be the final byte of a chunk; one in the middle is stored as
     * ordinary data. Example: the chunk 0x31, 0x32, ACK_SUCCESSFUL_BYTE arriving into an empty
     * buffer gives SUCCESS and a result of the first two bytes. A chunk holding only the
     * acknowledgement gives a null result.
     */
    private void onCommandDataReceived(byte[] data, int len) {

        for (int i = 0; len > i; i++) {
            this.rxBuffer.put(data[i]);
            byte checkByte = data[i];
            if (checkByte == ACK_FAILED_BYTE || checkByte == ACK_SUCCESSFUL_BYTE) {  // ACK received.
                if (len == (i + 1)) {
                    // Leaving COMMAND_STATE marks the exchange as finished for the caller and
                    // routes any later bytes to the frame parser.
                    changeAgentState(States.IDLE_STATE);
                    changeCommandResponse((checkByte == ACK_SUCCESSFUL_BYTE) ? CommandResponse.SUCCESS : CommandResponse.FAIL);
                    synchronized (resultBufferLock) {
                        resultBuffer = (this.rxBuffer.size() > 1) ? this.rxBuffer.get(0, this.rxBuffer.size() - 1) : null;
                    }
                    this.rxBuffer.clear();
                    // Used here only to signal cmdCond, which wakes the caller blocked in
                    // writeCommandToDevice or wakeupKDC.
                    handleDisconnection();
                }
            }
        }
    }

    /**
     * Uses rxBuffer's size as the parse position, so a frame may be split across calls. The first
     * byte must be 0x02, the next two give the size, and the rest is copied in bulk. Example: if
     * the size converts to 10, lengthOfMessage is 15. A 20-byte chunk arriving after the header
     * then fills the remaining 12 bytes, and the last 8 bytes start the next frame.
     */
    private void onDownloadDataReceived(byte[] data, int len) {

        int i = 0;
        int num = 0;

        while (len > i) {
            switch (this.rxBuffer.size()) {
            case 0:
                // Bytes before a 0x02 are discarded one at a time until the next 0x02 starts a
                // frame.
                if (data[i] == 0x02) {
                    this.rxBuffer.put(data[i++]);
                }
                else {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", data[i], data[i]));
                    i++;
                    this.rxBuffer.clear();
                }
                break;

            case 1:
                this.rxBuffer.put(data[i++]);
                break;

            case 2:
                byte[] sizeByte = new byte[2];
                this.rxBuffer.put(data[i++]);
                sizeByte[0] = this.rxBuffer.get(1);
                sizeByte[1] = this.rxBuffer.get(2);
                int size = KDCConverter.ToInt(sizeByte);
                // Payload plus 3 header bytes and 2 CRC bytes.
                lengthOfMessage = size + 5;
                break;

            default:
                num = Math.min(len - i, lengthOfMessage - this.rxBuffer.size());
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "Index: " + i + " lenOfMessage: " + lengthOfMessage + " rxBuffer.size(): " + this.rxBuffer.size() + " num: " + num);

                // num is zero or less only when lengthOfMessage is 3 or less. The byte is then
                // skipped, and the size checks below end the frame.
                if (num > 0) {
                    this.rxBuffer.put(data, i, this.rxBuffer.size(), num);
                    i = i + num;
                }
                else {
                    i++;
                }

                if (this.rxBuffer.size() == lengthOfMessage) {
                    // A frame that fails the CRC check is dropped with no verdict and no signal,
                    // so the caller waits out its timeout.
                    if (!this.rxBuffer.isCRC16ForDownloadValid()) {
                        this.rxBuffer.clear();
                        lengthOfMessage = 0;
                    }
                    else {
                        changeAgentState(States.IDLE_STATE);
                        changeCommandResponse(CommandResponse.SUCCESS);
                        synchronized (resultBufferLock) {
                            // The result is the whole frame, including the start byte, the size
                            // bytes and the CRC bytes.
                            resultBuffer = this.rxBuffer.get(0, lengthOfMessage);
                        }
                        this.rxBuffer.clear();
                        lengthOfMessage = 0;
                        handleDisconnection();
                    }
                }
                else if (this.rxBuffer.size() > lengthOfMessage) {
                    Log.e(TAG, "rxBuffer overflowed. clear.");
                    this.rxBuffer.clear();
                    lengthOfMessage = 0;
                }
                break;
            }
        }
    }

    /**
     * Only COMMAND_STATE uses the acknowledgement parser; DOWNLOAD_STATE and IDLE_STATE both feed
     * the frame parser.
     */
    private void handleReceivedKDCData(byte[] data, int len) {

        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
            for (int i = 0; i < len; i++) {
                Log.d(TAG, "Received: " + String.format("[%d][%d:0x%x]", i, data[i], data[i]));
            }
            Log.d(TAG, String.format("[State: " + this.agentState + "][Length: %d]", len));
        }
        if (this.agentState == States.COMMAND_STATE) {
            onCommandDataReceived(data, len);
        }
        else {
            onDownloadDataReceived(data, len);
        }
    }

    @Override
    public void setContext(Context context) {
        wrContext = new WeakReference<>(context);
    }

    /**
     * Wakes every thread waiting on cmdCond. Both parsers call it after a complete reply, and a
     * woken caller that finds commandResponse still NONE reports a false status.
     */
    @Override
    public void handleDisconnection() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdLock cnt:" + this.cmdLock.getHoldCount());
        this.cmdLock.lock();
        try {
            this.cmdCond.signalAll();
        }
        finally {
            this.cmdLock.unlock();
        }
    }

    @Override
    public void setAgentListener(KDCConnectionAgentListener listener) {
        wrListener = new WeakReference<>(listener);
    }

    /**
     * Registering as the connection's data listener is what routes received bytes into
     * onHandleReceivedData; passing null only clears the reference.
     */
    @Override
    public void setConnection(KDCConnection connection) {
        this.wrConnection = new WeakReference<>(connection);
        if (connection != null) {
            connection.setHandleDataListener(this);
        }
    }

    @Override
    public void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions) {
        this.deviceInfo = deviceInfo;
        this.syncOptions = syncOptions;
    }

    /**
     * True during any exchange, because the agent returns to IDLE_STATE only when a reply
     * completes, a wakeup ends or an exchange cleans up.
     */
    @Override
    public boolean isBusy() {
        return agentState != States.IDLE_STATE;
    }

    public void clearBuffer() {
        rxBuffer.clear();
    }

    private boolean checkConnected() {

        KDCConnection connection = wrConnection.get();
        boolean isConnected = false;

        if (connection != null && connection.isConnected()) {
            isConnected = true;
        }
        return isConnected;
    }

    /**
     * Data from POS devices goes to handleReceivedPOSData, which discards it, so only non-POS data
     * reaches the parsers.
     */
    @Override
    public void onHandleReceivedData(byte[] data, int len) {
        if (deviceInfo != null && deviceInfo.IsPOS()) {
            handleReceivedPOSData(data, len);
        }
        else {
            handleReceivedKDCData(data, len);
        }
    }

    @Override
    public KPOSCommandResult execCommand(KPOSCommand cmd) {
        // KDC does not handle this.
        return new KPOSCommandResult(cmd);
    }

    @Override
    public KPOSCommandResult execDownloadCommand(KPOSCommand cmd) {
        // KDC does not handle this.
        return new KPOSCommandResult(cmd);
    }

    private void handleReceivedPOSData(byte[] data, int len) {
        // KDC does not handle this.
    }

}
