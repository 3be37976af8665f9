/*
 * Sends command bytes to a connected reader and blocks the caller until the receive side sees a
 * reply byte or the wait runs out. Received chunks arrive through onHandleReceivedData and pile up
 * in rxBuffer. When a reply byte ends a chunk in COMMAND_STATE, the receive side stores the
 * buffered bytes as the result, records success or failure in commandResponse, and signals
 * cmdCond. execCommand may first run the wakeupKDC handshake, then writeCommandToDevice writes the
 * bytes and waits on cmdCond under cmdLock, so agentState, commandResponse and resultBuffer are
 * shared between the calling and receiving threads. setConnection must come before any command,
 * because it registers this agent as the connection's data listener.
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

class KDCConnectionDownloadAgent implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener {

    private final static String TAG = "KDCDownloadAgent";

    /**
     * IDLE_STATE means no reply is awaited; COMMAND_STATE lets the receive path complete a command
     * on a reply byte and makes isBusy return true.
     */
    private enum States
    {
        IDLE_STATE, COMMAND_STATE
    }

    /**
     * The context, listener and connection are held weakly, so every use goes through get() and
     * has to cope with null.
     */
    private WeakReference<Context> wrContext;
    private WeakReference<KDCConnectionAgentListener> wrListener;
    private WeakReference<KDCConnection> wrConnection;
    private KDCDeviceInfo deviceInfo;
    private KDCSyncOptions syncOptions;

    /**
     * Raw reply bytes of the current command; the receive thread writes them and execCommand takes
     * them, both under resultBufferLock.
     */
    private byte[] resultBuffer;
    /**
     * Collects every received byte across chunks until a reply completes or a clear; capacity is
     * 1024 * 10 = 10240 bytes.
     */
    private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);

    private final Object resultBufferLock = new Object();
    private final ReentrantLock cmdLock = new ReentrantLock();
    /**
     * The command thread waits on cmdCond and sendSignal wakes it; both sides must hold cmdLock.
     */
    private final Condition cmdCond = cmdLock.newCondition();
    private States agentState = States.IDLE_STATE;
    /**
     * Volatile so the waiting thread sees the value the receive thread stored before signalling.
     */
    private volatile CommandResponse commandResponse = CommandResponse.NONE;

    private enum CommandResponse
    {
        NONE, SUCCESS, FAIL
    }

    private static final byte ACK_SUCCESSFUL_BYTE = 0x40;
    private static final byte ACK_FAILED_BYTE = 0x21;

    private static final byte COMMAND_FAIL = 0x43; //'C'
    private static final byte COMMAND_ERROR = 0x4f; //'O'
    private static final byte COMMAND_SUCCESS = 0x58; //'X'

    private static final int RECEIVING_BUFFER_SIZE = 1024 * 10;
    KDCConnectionDownloadAgent(Context context){
        this.wrContext = new WeakReference<Context>(context);
        // Starts empty so checkConnected reports false until setConnection supplies a connection.
        this.wrConnection = new WeakReference<KDCConnection>(null);
    }
    @Override
    public void setContext(Context context){
        this.wrContext = new WeakReference<Context>(context);
    }
    @Override
    public void handleDisconnection() {
        // Wakes a thread waiting in writeCommandToDevice or wakeupKDC without setting a response,
        // so a pending command ends early and, with commandResponse still NONE, reports failure.
        sendSignal();
    }

    @Override
    public void dispose() {

    }

    @Override
    public void setAgentListener(KDCConnectionAgentListener listener){
        this.wrListener = new WeakReference<KDCConnectionAgentListener>(listener);
    }
    @Override
    public void setConnection(KDCConnection connection){

        this.wrConnection = new WeakReference<KDCConnection>(connection);
        if(connection != null){
            // Registration routes received chunks to onHandleReceivedData; a null connection only
            // clears the reference.
            connection.setHandleDataListener(this);
        }
    }
    @Override
    public void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions){
        this.deviceInfo = deviceInfo;
        this.syncOptions = syncOptions;

    }
    @Override
    public boolean isBusy(){
        return agentState != States.IDLE_STATE;
    }

    @Override
    public void clearBuffer(){
        rxBuffer.clear();
    }

    private boolean checkConnected(){
        KDCConnection connection = wrConnection.get();
        if(connection == null) return false;
        return connection.isConnected();
    }

    @Override
    public void onHandleReceivedData(byte[] rxData, int size) {

        // A null deviceInfo is handled as a non-POS reader.
        if(deviceInfo != null && deviceInfo.IsPOS()){
            handleReceivedPOSData(rxData, size);
        }
        else{
            handleReceivedKDCData(rxData, size);
        }
    }
    private void handleReceivedPOSData(byte[] rxData, int size){

    }
    private void handleReceivedKDCData(byte[] rxData, int size){
        for(int i=0; i< size; i++){
            byte rxByte = rxData[i];

            // Bytes are buffered in every state, so data arriving outside a command stays until
            // the next clear.
            rxBuffer.put(rxByte);
            if(LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ))
                Log.d(TAG, String.format("Received: ["+ agentState +"][%d][%d:0x%x]", rxBuffer.size(), rxByte, rxByte));

            switch (agentState){

                case COMMAND_STATE:
                    if(rxByte == ACK_FAILED_BYTE || rxByte == ACK_SUCCESSFUL_BYTE
                            || rxByte == COMMAND_FAIL
                            || rxByte == COMMAND_ERROR
                            || rxByte == COMMAND_SUCCESS){
                        // A reply byte completes the command only as the last byte of its chunk.
                        // For a 3-byte chunk, 'X' at index 1 is just buffered, while 'X' at index
                        // 2 completes it, with all buffered bytes as the result.
                        if(size == i + 1) {
                            // Going idle first means later chunks cannot complete the same command
                            // again until a new one starts.
                            changeAgentState(States.IDLE_STATE);
                            // Only the successful ack and 'X' give SUCCESS; the failed ack, 'C'
                            // and 'O' give FAIL.
                            changeCommandResponse((rxByte == ACK_SUCCESSFUL_BYTE || rxByte == COMMAND_SUCCESS) ?
                                    CommandResponse.SUCCESS : CommandResponse.FAIL);
                            synchronized (resultBufferLock) {
                                resultBuffer = rxBuffer.size() > 0 ? rxBuffer.get(0, rxBuffer.size()) : null;
                            }
                            rxBuffer.clear();
                            // The signal comes last so the woken thread finds the response and
                            // result already stored.
                            sendSignal();
                        }
                    }
                    break;
            }
        }
    }
    @Override
    public KDCCommandResult execCommand(KDCCommand command) {

        long defaultWaitTime;
        long waitTime;
        boolean result;
        defaultWaitTime = deviceInfo != null && deviceInfo.IsPOS() ? 10000 : 3000; //POS: 10 sec, KDC: 3 sec
        // A wait time of 0 selects the default in milliseconds; -1 is passed on and makes
        // writeCommandToDevice wait without limit.
        waitTime = command.getWaitTime() != 0 ? command.getWaitTime() : defaultWaitTime;

        int commandDelay = command.getDelayTime();

        if(command.isWakeupNeeded()){
            result = wakeupKDC();
        }
        else {
            result = true;
        }

        // Initialize Result Buffer
        synchronized (resultBufferLock) {
            // Cleared before the command starts so a stale reply can never be returned.
            resultBuffer = null;
        }

        // Change state
        changeAgentState(States.COMMAND_STATE);

        if(result) {

            try {
                writeCommandToDevice(command.getCommandBytes(), waitTime, commandDelay);

            } catch (IOException e) {
                // Exceptions are only logged; the result then reflects whatever commandResponse
                // holds.
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        else{
            Log.w(TAG, "========== Wakeup kdc failed ============");
        }

        KDCCommandResult commandResult = new KDCCommandResult(command);
        // NONE, left by a timeout, a disconnect or an unsent command, counts as failure like FAIL.
        commandResult.setStatus(commandResponse == CommandResponse.SUCCESS);
        synchronized (resultBufferLock){
            // Taking the buffer and nulling it under the lock hands the bytes to the result alone.
            commandResult.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        // Change State
        if(agentState == States.COMMAND_STATE) {
            rxBuffer.clear(); // Clear Rx Buffer
            changeAgentState(States.IDLE_STATE);
        }

        return commandResult;
    }

    @Override
    public void execCommandNoWait(KDCCommand command) {
        byte[] cmd = command.getCommandBytes();
        KDCConnection connection = wrConnection.get();

        // The wakeup outcome is ignored here, and its reply bytes are cleared so they do not mix
        // with later data.
        if(command.isWakeupNeeded()){
            wakeupKDC();
            rxBuffer.clear();
        }

        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < cmd.length; i++) {
                Log.d(TAG, String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, cmd[i], cmd[i]));
            }
        }

        try {
            // No reply is awaited and the state is not changed, so any reply bytes just build up
            // in rxBuffer.
            if(checkConnected()) {
                connection.writeCommand(cmd, command.getDelayTime());
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

    }

    @Override
    public KDCCommandResult execCommandWoTerminator(KDCCommand command){
        return new KDCCommandResult(command);
    }
    @Override
    public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand command){
        return new KDCDownloadCommandResult(command);
    }
    @Override
    public KPOSCommandResult execCommand(KPOSCommand command){
        return new KPOSCommandResult(command);
    }
    @Override
    public KPOSCommandResult execDownloadCommand(KPOSCommand command){
        return new KPOSCommandResult(command);
    }
    private void changeAgentState(States newState){
        // Same-state calls do nothing, so commandResponse is reset only when the agent actually
        // enters COMMAND_STATE.
        if(newState != agentState){
            agentState = newState;
            if(agentState == States.COMMAND_STATE){ //Initialize variables only command is used
                changeCommandResponse(CommandResponse.NONE);
            }
        }
    }
    private void changeCommandResponse(CommandResponse response){
        commandResponse = response;
    }

    /*
    Functions for command execution
     */
    private void writeCommandToDevice(byte[] cmd, long timeout, long commandDelayTime) throws IOException, InterruptedException, RemoteException {

       KDCConnection connection = wrConnection.get();

        boolean result = false;

        if (cmd == null || !(checkConnected())) {
            return;
        }

        // Clear Buffer
        if(deviceInfo == null || deviceInfo.IsPOS() == false) rxBuffer.clear();

        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < cmd.length; i++) {
                Log.d(TAG, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, cmd[i], cmd[i]));
            }
        }

        // Lock Mutex
        cmdLock.lock();

        // Write to device
        try
        {
            // Change Agent State
            changeAgentState(States.COMMAND_STATE);

            // Write command
            if(!connection.writeCommand(cmd, commandDelayTime)){
                // A failed write leaves result false, so the finally block marks the command FAIL.
                result = false;
            }
            else if(timeout == -1) {
                // Waits until a reply or a disconnection signals, with no time limit.
                cmdCond.await();
                result = true;
            }
            else {
                long startTime = System.currentTimeMillis();
                // A reply that set SUCCESS as the wait ran out counts as one in time.
                result = cmdCond.await(timeout, TimeUnit.MILLISECONDS) || commandResponse == CommandResponse.SUCCESS;
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + result + " " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }
        finally
        {
            // A timed-out or unsent command becomes FAIL; a signalled wait keeps what the receive
            // side recorded.
            if(!result) {
                changeCommandResponse(CommandResponse.FAIL);
            }
            // Unlock Mutex
            cmdLock.unlock();
        }

        if(commandResponse != CommandResponse.SUCCESS){
            Log.w(TAG, "========== Command failed ============");
        }
    }

    /**
     * Writes "W" up to six times, waiting up to 500 ms for a reply after each write. It returns
     * true when a success reply arrives or the connection needs no wakeup; with no reply at all it
     * makes six attempts, about 3 seconds, and returns false.
     */
    private boolean wakeupKDC(){
        KDCConnection connection = wrConnection.get();

        boolean isDone = false;
        boolean result = true;
        int retryCount = 6;
        int writes = 0;

        if(connection == null) return false;

        if(!connection.isWakeupNeeded()) return true;

        rxBuffer.clear();

        changeAgentState(States.COMMAND_STATE);

        // Lock Mutex
        cmdLock.lock();



        try {
            do{
                if(checkConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "WakeupKDC");

                    // Only successful writes are counted, so the drain loop below knows how many
                    // replies may still arrive.
                    if(connection.writeCommand("W".getBytes(), 10)) {
                        writes++;
                    }

                    long startTime = System.currentTimeMillis();
                    result = cmdCond.await(500, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + result + " " + (System.currentTimeMillis() - startTime) + "ms");
                }

                // For example, three writes before the first success leave up to two late replies;
                // each is awaited for 500 ms, and the loop stops early once a wait ends with NONE.
                if(commandResponse == CommandResponse.SUCCESS){
                    // Consume the responses of the remaining wakeup writes
                    while (writes > 1)
                    {
                        if (!checkConnected()) break;
                        writes--;

                        changeAgentState(States.COMMAND_STATE);
                        long startTime = System.currentTimeMillis();
                        result = cmdCond.await(500, TimeUnit.MILLISECONDS);
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + result + " " + (System.currentTimeMillis() - startTime) + "ms");
                        if (commandResponse == CommandResponse.NONE) break;
                    }
                    isDone = true;
                }
                else if(commandResponse == CommandResponse.FAIL){
                    // The failure reply left the agent idle; re-entering COMMAND_STATE resets the
                    // response to NONE so the next reply is recognised.
                    changeAgentState(States.COMMAND_STATE);
                }

                // A wait that ends with NONE just uses up one attempt.
                retryCount--;
            }while(checkConnected() && retryCount > 0 && !isDone);


        } catch (IOException e) {
            e.printStackTrace();
            isDone = false;
        } catch (RemoteException e) {
            e.printStackTrace();
            isDone = false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            isDone = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            isDone = false;
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Unlock Mutex
            cmdLock.unlock();
        }

        // Ends idle whatever the outcome, so execCommand's switch to COMMAND_STATE always resets
        // the response.
        changeAgentState(States.IDLE_STATE);

        return isDone;
    }

    private void sendSignal(){
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdLock cnt:" + cmdLock.getHoldCount());

        cmdLock.lock();
        try{
            // signalAll wakes every waiter, whether it waits in a command or in the wakeup loop.
            cmdCond.signalAll();
        }finally {
            cmdLock.unlock();
        }

    }
}
