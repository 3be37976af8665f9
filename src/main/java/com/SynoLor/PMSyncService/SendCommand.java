/*
 * Builds command frames for a Bluetooth-connected device, writes them through BluetoothChatService
 * and waits for the answer by polling static fields of Protocol, which PacketData and
 * ProcessPacketData fill in as received frames are parsed. Each frame is STX, a length split into
 * LL (payload length plus 3) and HL, a message type, CMD, PARA, an optional payload, ETX and an
 * LRC byte computed last; building one also stores LL, HL, CMD and PARA in Protocol. Setting
 * commands go through BTWrite, CheckDLEACK and ResponseMSG with at most one resend, while queries
 * poll a dedicated Protocol slot for a few seconds and clear it afterwards. SendCommandInit must
 * be called first. Every wait blocks its caller and the replies share static slots, so each wait
 * assumes it is the only command in flight, and PacketData has to run on a thread other than the
 * one waiting.
 */
package com.SynoLor.PMSyncService;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Every member is static, so there is one shared connection, one handler and one ACK mode per
 * process; SendCommandInit sets them, and every command and the notification path read them.
 */
public class SendCommand {
    /**
     * Must be set by SendCommandInit before any command runs. Each command starts with getState(),
     * and with this field null the command methods fall into their catch blocks and report Fail,
     * null or -1 instead of sending anything.
     */
    public static BluetoothChatService mBluetoothChatService;
    /**
     * Receives everything posted with obtainMessage. The what codes used in this class are 2, 7,
     * 10, 15, 16, 18 and 21, and arg1 carries the payload length whenever a payload is attached as
     * obj.
     */
    public static Handler mHandler; 

    /**
     * When false, each parsed notification is acknowledged at once through NotificationACK. When
     * true, no automatic ACK is sent, and acknowledging is left to callers of BarcodeAKCMessage or
     * NFCAKCMessage.
     */
    public static boolean mACKEnable; 
    
    public static Context mContext;

    public static int ProtocolResult;
    
    /**
     * Used only by GetScannerType, the one poller with a wait shorter than 5 s.
     */
    private static final int RECEIVE_TIMEOUT_3S = 3 * 1000;
    /**
     * Default wait for result replies and for most query pollers.
     */
    private static final int RECEIVE_TIMEOUT_5S = 5 * 1000;
    /**
     * Result wait for SysSetDeviceSettings, whose payload can run past 255 bytes.
     */
    private static final int RECEIVE_TIMEOUT_10S = 10 * 1000;
    /**
     * Longest wait, used for the symbology commands and for the settings export poll.
     */
    private static final int RECEIVE_TIMEOUT_20S = 20 * 1000;
    
    /**
     * Upper-case digit table that bytesToHex indexes with a nibble value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * Stores the connection service and handler used by every later call, chooses automatic or
     * manual notification ACKs, and passes bDateTime to Protocol.DateTime. Calling it again
     * replaces these shared values for all callers at once.
     */
    public static void SendCommandInit(BluetoothChatService btChatService,Handler handler, boolean ACKEnable, boolean bDateTime)
    {
        mBluetoothChatService = btChatService;
        mHandler = handler;  
        mACKEnable = ACKEnable;
        
        // Stored in Protocol only; nothing in this class reads it back.
        Protocol.DateTime = bDateTime;
    }

    /**
     * Short form that selects automatic notification ACKs (mACKEnable false) and sets
     * Protocol.DateTime to true.
     */
    public static void SendCommandInit(BluetoothChatService btChatService,Handler handler)
    {        
        mBluetoothChatService = btChatService;
        mHandler = handler;  
       
        mACKEnable = false;
           
        Protocol.DateTime = true;
    }
    
    /**
     * Hex text for the bytes of SysGetDeviceSettings: two lower-case digits per byte, so {0x0A,
     * (byte)0xFF} gives "0aff" and an empty array gives an empty string. The result can be handed
     * back to SysSetDeviceSettings, whose parser accepts either letter case.
     */
    static String bytArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (byte b : a) {
            // Masking with 0xff stops sign extension, so (byte)0xFF prints as "ff" rather than as
            // a negative number, and "%02x" pads 0x0A to "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
    
    //------------------------------------------------Scan---------------------------------------------//       
    public static Result ScanSetLED(boolean enable)
    {
        // Nine bytes: STX, LL, HL, message type, CMD, PARA, one value byte, ETX and LRC. LL is the
        // payload length plus 3, so it is 4 here and 3 in the eight-byte frames that carry no
        // value.
        byte data[] = new byte[9];        
        // The local variable shares the enum's name; Result.Success below still reaches the enum
        // constant through it, because a static field may be read through a variable of its type.
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            // The chained assignments also leave LL, HL, CMD and PARA in Protocol's static fields,
            // so after any call those fields describe the frame most recently built.
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            // CMD 28 with PARA 2; the CMD 28 settings in this class use PARA values from 2 to 21,
            // with 18 taken by SysSetVibratorFail.
            data[4] = Protocol.CMD = 28;
            data[5] = Protocol.PARA = 2;
            // true is sent as 1 and false as 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            // LRCCalculator receives the array while its last slot is still zero, so the checksum
            // is computed only after every other byte is in place; changing any byte afterwards
            // would need a new checksum.
            data[8] = Protocol.LRCCalculator(data);
            
            // Nothing is written unless the service reports STATE_CONNECTED; otherwise the call
            // returns NotConnected at once.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // BTWrite sends a five-byte zero preamble and pauses 200 ms before the frame
                // itself, so every send costs at least 200 ms.
                BTWrite(data);
                
                // Polls Protocol.CheckDLEACK for up to 500 ms and clears it afterwards; 0 means
                // the link-level ACK arrived in time.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // With the ACK in, wait up to 5 s for the device's result. Worst case for the
                    // whole call: 200 ms preamble, 500 ms ACK wait, 5 s, another 200 ms and 5 s,
                    // about 10.9 s, all spent blocking the caller.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        // A success reply on the first try ends the exchange after a single send.
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // The device answered failure or nothing: send once more and wait again.
                        // This resend skips the ACK check, so only the result reply decides the
                        // outcome.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // No ACK within 500 ms: the same frame is sent a second time before giving up.
                    BTWrite(data);
                    
                    // Without a DLE ACK for the resend either the command is reported as not sent
                    if(CheckDLEACK(500) != 0)
                    {
                        Result = Result.NotSend;
                    }
                    else
                    {   
                        // The ACK for the resend arrived; the result reply alone now decides
                        // Success or Fail, with no third send.
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                }
            }
            else
            {
                // NotConnected is only returned when the service was reachable but not connected;
                // a null service ends in the catch instead.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions, such as a null service from a missing SendCommandInit, become Fail
            // instead of reaching the caller.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Alias for SysSetVibratorSuccess; both produce the same frame and the same result.
     */
    public static Result SysSetScanSuccessVibration(int timeout)
    {
        return SysSetVibratorSuccess(timeout);
    }
    
    /**
     * Sends CMD 28, PARA 3 with one value byte and returns Success, Fail or NotConnected through
     * the ACK, result and single-resend sequence.
     */
    public static Result SysSetVibratorSuccess(int timeout)
    {
        // Fixed nine-byte frame: header, the value byte at index 6, ETX at 7 and the LRC at 8.
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 3 is the only byte that tells this frame apart from the other one-value CMD 28
            // settings.
            data[5] = Protocol.PARA = 3;
            // The cast keeps only the low 8 bits: 300 is sent as 44, and 200 goes out as 0xC8,
            // which Java shows as -56.
            data[6] = (byte)timeout;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            // Connection is checked after the frame is built, so a disconnected call still pays
            // for building the frame but sends nothing.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window; a late ACK does not count for this send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // ACK in: a failed or missing result triggers the one resend below.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Second send, without an ACK check; its result reply decides.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // The first send went unacknowledged, so the frame is repeated.
                    BTWrite(data);
                    
                    // Second ACK wait after the resend; a second miss yields Fail here, where
                    // ScanSetLED reports NotSend.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Reached only when the service exists but is not connected.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Any exception inside the exchange becomes Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Alias for SysSetVibratorFail; same frame and result.
     */
    public static Result SysSetScanFailVibration(int timeout)
    {
        return SysSetVibratorFail(timeout);
    }
    
    /**
     * Same sequence as SysSetVibratorSuccess but with PARA 18, so only the sub-command byte tells
     * the two vibration settings apart.
     */
    public static Result SysSetVibratorFail(int timeout)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 18 sits between the scanner settings 17 and 19 in the CMD 28 group.
            data[5] = Protocol.PARA = 18;
            // Low 8 bits only, so the device receives a value from 0 to 255 as an unsigned byte.
            data[6] = (byte)timeout;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                // Result wait of 5 s follows only a received ACK.
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result, with no second ACK wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // Repeat of the unacknowledged first send.
                    BTWrite(data);
                    
                    // Missing the ACK twice gives Fail without waiting for any result.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions map to Fail like the other setting commands.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends CMD 28, PARA 4 with the timeout truncated to one byte, then runs the ACK, result and
     * single-resend sequence.
     */
    public static Result ScanSetTriggerTimeout(int timeout)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 4 selects this setting within CMD 28.
            data[5] = Protocol.PARA = 4;
            // A timeout of 256 goes out as 0 and 257 as 1, since only the low 8 bits survive the
            // cast; callers must stay within 0 to 255.
            data[6] = (byte)timeout;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms for the link-level ACK of the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Result failed or timed out: one more send, then the second result
                        // decides.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // No first ACK: resend and give the device one more 500 ms ACK window.
                    BTWrite(data);
                    
                    // Fail without any result wait when this second ACK is also missing.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Returned without sending when the service is not connected.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }    

    /**
     * Sends CMD 28, PARA 5 with a one-byte on/off flag and returns the device's verdict through
     * the usual ACK and resend sequence.
     */
    public static Result ScanEnableAutoScan(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            data[5] = Protocol.PARA = 5;
            // true becomes 1 and false 0, the same flag encoding used by every boolean setting
            // here except ScanSetLock.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // BTWrite adds the zero preamble and 200 ms pause ahead of the frame.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // First result wait after a good ACK; a failure reply is also posted to the
                    // handler as what 7 by ResponseMSG.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend without re-checking the ACK.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // The frame is sent again because no ACK arrived within 500 ms.
                    BTWrite(data);
                    
                    // Only a second ACK lets the result wait happen.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Any exception turns into Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }

    /**
     * Sends CMD 28, PARA 6 with the interval as one byte; at most two sends are made.
     */
    public static Result ScanSetAutoScanTimeInterval(int timeout)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 6 of CMD 28.
            data[5] = Protocol.PARA = 6;
            // Truncated to the low 8 bits, so 1000 is sent as 232.
            data[6] = (byte)timeout;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check on the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Result missing or failed: second send followed by a second 5 s wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // After an unacknowledged first send, a second ACK is required before waiting
                    // for the result.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Disconnected service: NotConnected without sending.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }     

    /**
     * Sends CMD 28, PARA 7 with the mode as one byte.
     */
    public static Result ScanSetPowerSaveMode(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 7 of CMD 28.
            data[5] = Protocol.PARA = 7;
            // Values outside 0 to 255 wrap: -1 is sent as 0xFF.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend after a failed or timed-out result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // Repeat after the first send went unacknowledged.
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }

    /**
     * Sends CMD 28, PARA 8 with the timeout as one byte.
     */
    public static Result ScanSetPowerSaveTimeout(int timeout)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 8 of CMD 28, next to the power-save mode at PARA 7.
            data[5] = Protocol.PARA = 8;
            // Only the low 8 bits are kept: 511 is sent as 255.
            data[6] = (byte)timeout;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // A success reply here returns Success after one send.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend and second result wait, with no ACK check in between.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance after an unacknowledged first send; missing it again gives
                    // Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Catch-all for the whole exchange.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends CMD 28, PARA 9 with the terminator value as one byte.
     */
    public static Result ScanSetTerminator(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 9 of CMD 28.
            data[5] = Protocol.PARA = 9;
            // The value is sent as its low byte, so only 0 to 255 are distinct on the wire.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Second send after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK wait; its failure ends the call with Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Not connected: nothing sent.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends CMD 28, PARA 10 with a one-byte on/off flag.
     */
    public static Result ScanSetTransmitBarcodeID(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 10 of CMD 28.
            data[5] = Protocol.PARA = 10;
            // true is sent as 1, false as 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // After a missed first ACK, the resend must be acknowledged before any result
                    // wait.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends CMD 28, PARA 11 with the label bytes as a variable-length payload, so the frame is
     * PrefixLength + 8 bytes and LL is PrefixLength + 3. Example: "AB" gives a 10-byte frame with
     * LL 5, 'A' and 'B' at indexes 6 and 7, ETX at 8 and the LRC at 9.
     */
    public static Result ScanSetPrefixLabel(String PrefixString)
    {
        byte data[];        
        // The frame size depends on the label, so the array is created only after the length is
        // known.
        Result Result=null;  
        
        int PrefixLength;
        byte PrefixStringByte[];
        boolean bEmpty;
        int i = 0;
        
        try {
            // null and "" are handled alike.
            if((PrefixString == null) || (PrefixString.length() == 0))
            {
                // An empty label is sent as a single zero byte
                PrefixStringByte = null;
                PrefixLength = 1;
                bEmpty = true;
            }
            else
            {
                // The length is counted in chars while the bytes come from getBytes() in the
                // platform charset, so the label is expected to be one byte per character; only
                // the first PrefixLength bytes are copied.
                PrefixLength = PrefixString.length();
                PrefixStringByte = PrefixString.getBytes();
                bEmpty = false;
            }
            // Room for the six header bytes, the payload, ETX and the LRC.
            data = new byte[(PrefixLength + 8)];
            
            data[0] = Protocol.STX;
            // LL holds payload + 3 in a single byte and HL stays 0, so this frame layout covers
            // labels of up to 252 bytes.
            data[1] = Protocol.LL = (byte)(PrefixLength + 3);
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28; 
            data[5] = Protocol.PARA = 11;
            
            // The empty case keeps the fixed nine-byte shape of the one-value commands.
            if(bEmpty)
            {
                data[6] = 0;
                data[7] = Protocol.ETX;
                // With that shape, ETX and the LRC sit at indexes 7 and 8.
                data[8] = Protocol.LRCCalculator(data);
            }
            else
            {
                // After the loop i equals PrefixLength, which places ETX directly after the last
                // label byte.
                for(i = 0; i < PrefixLength; i++)
                {
                    data[6 + i] = PrefixStringByte[i];
                }
                
                // ETX goes to index 6 + PrefixLength, the second-to-last slot.
                data[6 + i] = Protocol.ETX;
                // The LRC fills the last slot, after all other bytes are in place.
                data[7 + i] = Protocol.LRCCalculator(data);  
            } 
            
            // Connection is checked only after the frame is complete.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // First result wait of 5 s after a received ACK.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // The whole variable-length frame is resent unchanged.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window after the unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // A failure while building or sending becomes Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends CMD 28, PARA 12 with the suffix bytes as payload, built exactly like the prefix label:
     * a three-character suffix gives an 11-byte frame with LL 6.
     */
    public static Result ScanSetSuffixLabel(String SuffixString)
    {
        byte data[];        
        Result Result=null;  
        
        int SuffixLength;
        byte SuffixStringByte[];
        boolean bEmpty;
        int i = 0;
        
        try {
            // null and "" both become the one-zero-byte payload.
            if((SuffixString == null) || (SuffixString.length() == 0))
            {
                // An empty label is sent as a single zero byte
                SuffixStringByte = null;
                SuffixLength = 1;
                bEmpty = true;
            }
            else
            {
                // Character count and byte count are assumed to match; non-ASCII text would have
                // more bytes than counted.
                SuffixLength = SuffixString.length();
                SuffixStringByte = SuffixString.getBytes();
                bEmpty = false;
            }
            // Header of six bytes, payload, ETX and LRC.
            data = new byte[(SuffixLength + 8)];
            
            data[0] = Protocol.STX;
            // Payload length plus 3 in one byte; HL stays 0.
            data[1] = Protocol.LL = (byte)(SuffixLength + 3);
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 12 is the only header byte that differs from the prefix frame.
            data[5] = Protocol.PARA = 12;
            
            if(bEmpty)
            {
                // Single zero byte at index 6, making a nine-byte frame with LL 4.
                data[6] = 0;
                data[7] = Protocol.ETX;
                data[8] = Protocol.LRCCalculator(data);
            }
            else
            {
                // i ends at SuffixLength, the index offset for ETX and LRC below.
                for(i = 0; i < SuffixLength; i++)
                {
                    data[6 + i] = SuffixStringByte[i];
                }
                
                // ETX right after the last suffix byte, LRC in the final slot.
                data[6 + i] = Protocol.ETX;
                data[7 + i] = Protocol.LRCCalculator(data);  
            } 
            
            // Not connected: the built frame is discarded.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window after the first send went unacknowledged.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }   

    /**
     * Sends CMD 28, PARA 13 with the level as one byte.
     */
    public static Result ScanSetLinearSecurityLevel(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 13 of CMD 28.
            data[5] = Protocol.PARA = 13;
            // Low 8 bits only.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with a fresh 5 s result wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK required before waiting for a result.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Disconnected: NotConnected without sending.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }    

    /**
     * Sends CMD 28, PARA 14 with the value as one byte.
     */
    public static Result ScanSetInverse1D(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 14 of CMD 28.
            data[5] = Protocol.PARA = 14;
            // The int is narrowed to its low byte.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Second send after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Repeat after the first ACK was missed; a second miss gives Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }     

    /**
     * Passes its flag unchanged to ScanSetLock, so ScanSetEnableScanner(true) and
     * ScanSetLock(true) both send 0 and false sends 1.
     */
    public static Result ScanSetEnableScanner(boolean enable)
    {
        // No frame of its own; the result is whatever ScanSetLock returns.
        return ScanSetLock(enable);
    }  
    
    /**
     * Sends CMD 28, PARA 15 with the inverted flag computed below and returns the usual Success,
     * Fail or NotConnected.
     */
    public static Result ScanSetLock(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        // The device expects 1 to lock, i.e. the inverse of "enable"
        int Flag = (enable == false)? 1 :0; 
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 15 of CMD 28.
            data[5] = Protocol.PARA = 15;
            // Flag is already 0 or 1, so the cast only changes its type.
            data[6] = (byte)Flag;       
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK wait after the first send was unacknowledged.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends CMD 28, PARA 16 with the level as one byte.
     */
    public static Result ScanSetRedundancyLevel(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 16 of CMD 28.
            data[5] = Protocol.PARA = 16;
            // Low 8 bits of the level are sent.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // First result wait of 5 s.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend, then the second result decides.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Without a second ACK the call fails without a result wait.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Not connected: nothing sent.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }    

    /**
     * Sends CMD 28, PARA 17 with the level as one byte.
     */
    public static Result ScanSetSecurityLevel(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 17 of CMD 28, distinct from the linear level at PARA 13.
            data[5] = Protocol.PARA = 17;
            // Low 8 bits only.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK window for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance after an unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends CMD 28, PARA 19 with a one-byte on/off flag.
     */
    public static Result ScanSetPickListMode(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 19 of CMD 28.
            data[5] = Protocol.PARA = 19;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Second send after the result failed or timed out.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Resend must be acknowledged before the result wait.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends CMD 28, PARA 20 with the angle value as one byte.
     */
    public static Result ScanSetScanAngle(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 20 of CMD 28.
            data[5] = Protocol.PARA = 20;
            // Values above 255 wrap, since only the low byte is sent.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // First result wait after a good ACK.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with its own 5 s wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window; failure gives Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }

    /**
     * Sends CMD 28, PARA 21 with a one-byte on/off flag, the highest CMD 28 sub-command in this
     * class.
     */
    public static Result ScanSetAdaptiveScanning(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 28;
            // PARA 21 of CMD 28.
            data[5] = Protocol.PARA = 21;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK required after an unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Not connected: NotConnected.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    public static Result ScanSetTrigger()
    {
        // CMD 30, PARA 5 with no payload: eight bytes, LL 3, ETX at index 6 and the LRC at index
        // 7. Unlike the other CMD 30 commands it carries no value.
        byte data[] = new byte[8];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX; 
            // LL 3 is the no-payload case of payload length plus 3.
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 30 is shared with the wedge settings below, which use PARA 1 to 4.
            data[4] = Protocol.CMD = 30;  
            // PARA 5 sits right after the wedge sub-commands.
            data[5] = Protocol.PARA = 5; 
            data[6] = Protocol.ETX;
            // LRC in the last of the eight slots, computed once the rest is filled.
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // The device's result decides; a failure is also posted to the handler as what
                    // 7.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // A failed or missing result sends the command once more, so the device
                        // may receive it twice.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance after the first send was unacknowledged.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    //------------------------------------------------Wedge---------------------------------------------//    
    public static Result ScanSetWedgeStore(int value)
    {
        // CMD 30, PARA 1 with one value byte, the first of the wedge settings.
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            // CMD 30 groups these four settings and ScanSetTrigger.
            data[4] = Protocol.CMD = 30;
            // PARA 1 of CMD 30.
            data[5] = Protocol.PARA = 1;
            // Low 8 bits of the value.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window after the first send went unacknowledged.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 30, PARA 2 with one value byte.
     */
    public static Result ScanSetDataFormat(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            // Same CMD as the other wedge settings.
            data[4] = Protocol.CMD = 30;
            // PARA 2 of CMD 30.
            data[5] = Protocol.PARA = 2;
            // The int is narrowed to its low byte.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // First result wait after a good ACK.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with a second 5 s wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Without the second ACK, Fail is returned without a result wait.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Not connected: nothing sent.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 30, PARA 3 with a one-byte on/off flag.
     */
    public static Result ScanSetHandshake(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            // CMD 30 wedge group.
            data[4] = Protocol.CMD = 30;
            data[5] = Protocol.PARA = 3;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after the result failed or timed out.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance; a second miss gives Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 30, PARA 4 with a one-byte on/off flag, the last wedge setting.
     */
    public static Result ScanSetCheckDuplicate(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 30;
            // PARA 4 of CMD 30.
            data[5] = Protocol.PARA = 4;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Resend must be acknowledged before any result wait.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    // Bluetooth  
    public static String BTGetMACAddress()
    {
        // Query CMD 32, PARA 11 with no payload; the answer comes back as text built from the
        // reply payload, or null when not connected, unacknowledged twice, unanswered within 5 s,
        // or on any exception.
        byte data[] = new byte[8];        
        // Stays null on every failure path, including the disconnected case, which has no branch
        // of its own here.
        String Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 32 is 0x20, the value ProcessPacketData matches to store the reply in
            // Protocol.BLUETOOTH_GetMACAdress.
            data[4] = Protocol.CMD = 32; 
            data[5] = Protocol.PARA = 11; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            // Queries return null rather than NotConnected when disconnected.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send goes through BTWrite, with the zero preamble and pause.
                BTWrite(data);
        
                // An ACK is required before polling for the reply; no result byte is awaited.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // Polls the reply slot for up to 5 s; there is no resend if the reply never
                     // comes.
                     byte[] packdata = GetMACAddress();
                     
                     if( packdata != null)
                     {
                         // The bytes are decoded with the platform charset.
                         Result = new String(packdata, 0, packdata.length);  
                     }
                     else
                     {
                         // Timeout gives null.
                         Result = null;
                     }
                }
                else
                {   
                    // The resend writes directly, without the zero preamble that BTWrite adds.
                    mBluetoothChatService.write(data);
                    
                    // Only an acknowledged resend is followed by a poll.
                    if(CheckDLEACK(500) == 0)
                    {   
                        // Second poll, again up to 5 s.
                        byte[] packdata = GetMACAddress();
                        
                        if( packdata != null)
                        {
                            Result = new String(packdata, 0, packdata.length);  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // Exceptions are swallowed, so callers see null for every kind of failure.
        return Result;
    }
    
    /**
     * Waits up to 5 s for ProcessPacketData to fill Protocol.BLUETOOTH_GetMACAdress, takes the
     * array and clears the slot.
     */
    private static byte[] GetMACAddress() {
        byte[] packet = null;
        
        // Wall-clock start for the 5 s window.
        long startTime = System.currentTimeMillis();
        // Spins without sleeping, keeping the calling thread busy for as long as it waits.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.BLUETOOTH_GetMACAdress != null) {
                 packet = Protocol.BLUETOOTH_GetMACAdress;
                 break;
             }
         }
         
         // Cleared on both outcomes, so the next query starts from an empty slot.
         Protocol.BLUETOOTH_GetMACAdress = null;
         
        // null when nothing arrived within 5 s.
        return packet;
    }
    
    /**
     * Query CMD 32, PARA 12; returns the reply payload as text or null, using the same ACK, resend
     * and poll sequence as BTGetMACAddress.
     */
    public static String BTGetFWVersion()
    {
        // Bytes 0 to 7 are filled; the frame layout is the eight-byte no-payload one with LL 3.
        byte data[] = new byte[9];        
        String Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 32 (0x20) with PARA 12 (0x0C) is the pair ProcessPacketData routes to
            // Protocol.BLUETOOTH_GetFirmwareVersion.
            data[4] = Protocol.CMD = 32; 
            data[5] = Protocol.PARA = 12; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll after a received ACK; no resend on timeout.
                     byte[] packdata = GetFWVersion();
                     
                     if( packdata != null)
                     {
                         // Platform-charset decoding of the whole payload.
                         Result = new String(packdata, 0, packdata.length);  
                     }
                     else
                     {
                         Result = null;
                     }
                }
                else
                {   
                    // Resend without the preamble, after the first ACK was missed.
                    mBluetoothChatService.write(data);
                    
                    // Poll only if the resend was acknowledged.
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = GetFWVersion();
                        
                        if( packdata != null)
                        {
                            Result = new String(packdata, 0, packdata.length);  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // null on every failure, including exceptions.
        return Result;
    }
    
    /**
     * Waits up to 5 s for the firmware-version slot, then clears it whether or not a value came.
     */
    private static byte[] GetFWVersion() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.BLUETOOTH_GetFirmwareVersion != null) {
                 packet = Protocol.BLUETOOTH_GetFirmwareVersion;
                 break;
             }
         }
         
         // Reset so the next query waits for its own reply.
         Protocol.BLUETOOTH_GetFirmwareVersion = null;
         
        return packet;
    }
    
    /**
     * CMD 32, PARA 14 with a one-byte on/off flag, handled as a setting with a result reply.
     */
    public static Result BTSetConnectAlert(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 32;
            // PARA 14 of CMD 32; the queries in this group use PARA 11 and 12.
            data[5] = Protocol.PARA = 14;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window after an unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Not connected: NotConnected.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }

    /**
     * CMD 32, PARA 16 with a one-byte on/off flag.
     */
    public static Result BTSetDisconnectButton(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 32;
            // PARA 16 of CMD 32.
            data[5] = Protocol.PARA = 16;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with a second result wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance; failure gives Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
   
    /**
     * CMD 34, PARA 1 with the power value as one byte.
     */
    public static Result BTSetPower(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            // CMD 34 is used by this setting alone.
            data[4] = Protocol.CMD = 34;
            data[5] = Protocol.PARA = 1;
            // Low 8 bits of the value.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after the result failed or timed out.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Resend must be acknowledged before the result wait.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                // Not connected: nothing sent.
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }
       
    /**
     * CMD 48, PARA 1 with the mode as one byte.
     */
    public static Result USBSetMode(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            // CMD 48 is used by this setting alone.
            data[4] = Protocol.CMD = 48;
            data[5] = Protocol.PARA = 1;
            // Low 8 bits of the value.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window; a second miss gives Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }   
    
    //------------------------------------------------NFC---------------------------------------------//       
    public static Result NFCSetPower(int value)
    {
        // CMD 64, PARA 1 with the power value as one byte; the first of the NFC commands.
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            // CMD 64 groups NFC power, tag type, firmware version and auto-detect.
            data[4] = Protocol.CMD = 64;
            data[5] = Protocol.PARA = 1;
            // Low 8 bits of the value.
            data[6] = (byte)(value);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after the result failed or timed out.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance after an unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 64, PARA 2 with one value byte.
     */
    public static Result NFCEnableTagType(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 64;
            // PARA 2 of CMD 64.
            data[5] = Protocol.PARA = 2;
            // Values wider than a byte lose their upper bits.
            data[6] = (byte)(value);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with a second 5 s wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Resend must be acknowledged before any result wait.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
     
    /**
     * Query CMD 64, PARA 3 with no payload; returns the reply payload as text or null.
     */
    public static String NFCGetFWVersion()
    {
        byte data[] = new byte[8];        
        String Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 64 (0x40) with PARA 3 is routed by ProcessPacketData to
            // Protocol.NFC_GetFirmwareVersion.
            data[4] = Protocol.CMD = 64; 
            data[5] = Protocol.PARA = 3; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
        
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll after a received ACK.
                     byte[] packdata = NFCFWVersion();
                     
                     if( packdata != null)
                     {
                         // Platform-charset decoding; a timeout leaves Result null.
                         Result = new String(packdata, 0, packdata.length);  
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    // Poll again only when the resend was acknowledged.
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = NFCFWVersion();
                        
                        if( packdata != null)
                        {
                            Result = new String(packdata, 0, packdata.length);  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // null for every failure, exceptions included.
        return Result;
    }
    
    /**
     * Waits up to 5 s for the NFC firmware-version slot and clears it afterwards.
     */
    private static byte[] NFCFWVersion() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.NFC_GetFirmwareVersion != null) {
                 packet = Protocol.NFC_GetFirmwareVersion;
                 break;
             }
         }
         
         // Cleared on both outcomes.
         Protocol.NFC_GetFirmwareVersion = null;
         
        return packet;
    }
    
    /**
     * CMD 64, PARA 4 with a one-byte on/off flag.
     */
    public static Result NFCEnableAutoDetect(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 64;
            // PARA 4 of CMD 64.
            data[5] = Protocol.PARA = 4;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window after an unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
            
    /**
     * Query CMD 65, PARA 1 with no payload; returns the raw reply payload, or null when not
     * connected, unacknowledged twice, unanswered within 5 s or on any exception.
     */
    public static byte[] NFCGetDetectInfo()
    {
        byte data[] = new byte[8];        
        byte[] Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 65 (0x41) with PARA 1 is the pair ProcessPacketData stores in
            // Protocol.NFC_DetectInfo.
            data[4] = Protocol.CMD = 65; 
            data[5] = Protocol.PARA = 1; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
        
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll after a received ACK.
                     byte[] packdata = NFCDetectInfo();
                     
                     if( packdata != null)
                     {
                         // The slot array itself is returned, without a copy.
                         Result = packdata; 
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = NFCDetectInfo();
                        
                        if( packdata != null)
                        {
                            Result = packdata;  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // Swallowed exceptions leave null.
        return Result;
    }
    
    /**
     * Waits up to 5 s for the detect-info slot and clears it afterwards.
     */
    private static byte[] NFCDetectInfo() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.NFC_DetectInfo != null) {
                 packet = Protocol.NFC_DetectInfo;
                 break;
             }
         }
         
         // Reset so the next detect query waits for a fresh reply.
         Protocol.NFC_DetectInfo = null;
         
        return packet;
    }
    
    /**
     * CMD 65, PARA 2 with no payload, treated as a setting: the device's result byte decides
     * Success or Fail.
     */
    public static Result NFCReadComplete()
    {
        byte data[] = new byte[8];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // Same CMD as NFCGetDetectInfo, with PARA 2.
            data[4] = Protocol.CMD = 65; 
            // No payload, so the frame is eight bytes with LL 3.
            data[5] = Protocol.PARA = 2; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance; failure gives Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }

    /**
     * CMD 66, PARA 1 with the key bytes as payload: a six-byte key gives a 14-byte frame with LL
     * 9.
     */
    public static Result NFCMifareClassicSetKey(byte []key)
    {
        // key.length is read before the try, so a null key throws NullPointerException to the
        // caller instead of returning Fail.
        byte data[] = new byte[(key.length + 8)];        
        Result Result=null;
        // The key length is used for LL, the copy loop and the ETX position.
        int keyLength = key.length; 
        int i = 0;
        
        try {
            data[0] = Protocol.STX; 
            // LL is one byte, so payload length plus 3 must stay within it.
            data[1] = Protocol.LL = (byte)(keyLength + 3); 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 66; 
            data[5] = Protocol.PARA = 1; 
            
            // Copies the key into indexes 6 onward; i ends at the key length.
            for(i = 0; i < keyLength; i++)
            {
                data[6 + i] = key[i];
            }
            
            // ETX follows the last key byte.
            data[6 + i] = Protocol.ETX;
            // LRC in the final slot, computed last.
            data[7 + i] = Protocol.LRCCalculator(data);    
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window after the first send went unacknowledged.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions inside the try become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 66, PARA 2 with two payload bytes: block number then key selector, in a ten-byte frame.
     */
    public static Result NFCMifareClassicAuthenticateBlock(int keyA, byte block)
    {
        // Ten bytes: six header, two payload, ETX and LRC.
        byte data[]= new byte[10];        
        Result Result=null;  
        
        try {
        	data[0] = Protocol.STX; 
            // Two payload bytes give LL 5.
            data[1] = Protocol.LL = 5; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 66; 
            data[5] = Protocol.PARA = 2; 
            // The block byte comes first in the payload.
            data[6] = block;
            // Only the low 8 bits of keyA are sent, after the block.
            data[7] = (byte)keyA;
            data[8] = Protocol.ETX;
            // LRC computed once both payload bytes and ETX are set.
            data[9] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance after an unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 66, PARA 3 with sector then key selector, laid out like the block authentication frame.
     */
    public static Result NFCMifareClassicAuthenticateSector(int keyA, byte sector)
    {
        byte data[]= new byte[10];        
        Result Result=null;  
        
        try {
        	data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 5; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 66; 
            // PARA 3 differs from the block variant's PARA 2.
            data[5] = Protocol.PARA = 3; 
            // Sector byte at index 6.
            data[6] = sector;
            // Low 8 bits of keyA at index 7.
            data[7] = (byte)keyA;
            data[8] = Protocol.ETX;
            data[9] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with a second result wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Resend must be acknowledged before waiting for a result.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Query CMD 66, PARA 4 with the block number; returns the reply payload from
     * Protocol.NFC_ReadBlcok, or null on any failure.
     */
    public static byte[] NFCMifareClassicReadBlock(int block)
    {
        byte data[] = new byte[9];        
        byte[] Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 4; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 66; 
            // ProcessPacketData stores replies to CMD 0x42 (66), PARA 4 in the shared read-block
            // slot.
            data[5] = Protocol.PARA = 4; 
            // Block number truncated to one byte.
            data[6] = (byte)(block);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll of the shared read-block slot.
                     byte[] packdata = NFCReadBlock();
                     
                     if( packdata != null)
                     {
                          Result = packdata; 
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = NFCReadBlock();
                        
                        if( packdata != null)
                        {
                            Result = packdata;  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // null when disconnected, unanswered or on exceptions.
        return Result;
    }
    
    /**
     * Sends the Ultralight read with start page and count and returns the raw reply bytes, or null
     * when disconnected, unacknowledged twice or unanswered within 5 s.
     */
    public static byte[] NFCMifareULReadBlock(int page, int length)
    {
        // Two payload bytes, so LL = 2 + 3 = 5. The reply is read from the same NFC_ReadBlcok slot
        // as the Mifare Classic block read.
        byte data[] = new byte[10];        
        byte[] Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 5; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 70; 
            // The sub-command comes from Protocol.MifareUltralightParam, matching what
            // ProcessPacketData checks for CMD 0x46 (70).
            data[5] = Protocol.PARA = Protocol.MifareUltralightParam.READ_BLOCKS; 
            // Both page and length are narrowed to one byte each.
            data[6] = (byte)(page);
            data[7] = (byte)(length);
            data[8] = Protocol.ETX;
            data[9] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // Polled through NFCReadBlock, which also serves the Classic block read.
                     byte[] packdata = NFCReadBlock();
                     
                     if( packdata != null)
                     {
                          Result = packdata; 
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = NFCReadBlock();
                        
                        if( packdata != null)
                        {
                            Result = packdata;  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // Swallowed exceptions leave null.
        return Result;
    }

    /**
     * Waits up to 5 s for Protocol.NFC_ReadBlcok, shared by the Classic and Ultralight block
     * reads, and clears it afterwards.
     */
    private static byte[] NFCReadBlock() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.NFC_ReadBlcok != null) {
                 packet = Protocol.NFC_ReadBlcok;
                 break;
             }
         }
         
         // Cleared on both outcomes, so the next block read waits for its own reply.
         Protocol.NFC_ReadBlcok = null;
         
        return packet;
    }
    
    /**
     * Query CMD 66, PARA 5 with the sector number; returns the payload stored in
     * Protocol.NFC_ReadSector, or null.
     */
    public static byte[] NFCMifareClassicReadSector(int block)
    {
        byte data[] = new byte[9];        
        byte[] Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 4; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 66; 
            // CMD 0x42 with PARA 5 is routed to the sector slot, separate from block reads.
            data[5] = Protocol.PARA = 5; 
            // The parameter is named block but is sent as the one-byte sector argument of PARA 5.
            data[6] = (byte)(block);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll after a received ACK.
                     byte[] packdata = NFCReadSector();
                     
                     if( packdata != null)
                     {
                         Result = packdata; 
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = NFCReadSector();
                        
                        if( packdata != null)
                        {
                            Result = packdata;  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // null on every failure path.
        return Result;
    }
    
    /**
     * Waits up to 5 s for the sector slot and clears it afterwards.
     */
    private static byte[] NFCReadSector() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.NFC_ReadSector != null) {
                 packet = Protocol.NFC_ReadSector;
                 break;
             }
         }
         
         // Reset so stale sector data is not returned next time.
         Protocol.NFC_ReadSector = null;
         
        return packet;
    }
    
    /**
     * Wraps cmd as the payload of CMD 67, PARA 1 and returns the device's reply payload: a
     * three-byte cmd gives an 11-byte frame with LL 6.
     */
    public static byte[] NFCTypeADataExchange(byte []cmd)
    {
    	// Refers to the caller's array; the bytes are copied into the frame below.
    	byte lcmd[] = cmd; 
        // cmd.length is read outside the try, so a null cmd throws to the caller.
        int lcmdLength = lcmd.length;
    	byte data[] = new byte[(lcmdLength + 8)]; 
        byte[] Result=null;        
        int i = 0;
        
        try {
            data[0] = Protocol.STX; 
            // Payload length plus 3 in one byte; HL stays 0.
            data[1] = Protocol.LL = (byte)(lcmdLength + 3); 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 67; 
            data[5] = Protocol.PARA = 1; 
            
            // Payload occupies indexes 6 to 5 + length; i ends at the length.
            for(i = 0; i < lcmdLength; i++)
            {
                data[6 + i] = lcmd[i];
            }
            
            // ETX directly after the payload, LRC in the last slot.
            data[6 + i] = Protocol.ETX;
            data[7 + i] = Protocol.LRCCalculator(data);  
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll for the exchange reply after a received ACK.
                     byte[] packdata = NFCGetTypeADataExchange();
                     
                     if( packdata != null)
                     {
                         Result = packdata; 
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = NFCGetTypeADataExchange();
                        
                        if( packdata != null)
                        {
                            Result = packdata;  
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Exceptions give null, the same value as a timeout, so callers cannot tell the two
            // apart.
            Result = null;
        }
        
        // The returned array is the reply slot's own array.
        return Result;
    }
    
    /**
     * Waits up to 5 s for the Type A exchange slot, which ProcessPacketData fills for CMD 0x43
     * (67), PARA 1, and clears it afterwards.
     */
    private static byte[] NFCGetTypeADataExchange() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.NFC_TypeADataExchange != null) {
                 packet = Protocol.NFC_TypeADataExchange;
                 break;
             }
         }
         
         // Cleared on both outcomes.
         Protocol.NFC_TypeADataExchange = null;
         
        return packet;
    }
    
    /**
     * Same as NFCTypeADataExchange but under CMD 68, with replies taken from the Type B slot.
     */
    public static byte[] NFCTypeBDataExchange(byte []cmd)
    {
    	byte lcmd[] = cmd; 
        // A null cmd throws here, before the try.
        int lcmdLength = lcmd.length;
    	byte data[] = new byte[(lcmdLength + 8)]; 
        byte[] Result=null;        
        int i = 0;
        
        try {
            data[0] = Protocol.STX; 
            // LL is the command length plus 3.
            data[1] = Protocol.LL = (byte)(lcmdLength + 3); 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 68 (0x44) is what ProcessPacketData matches for the Type B reply.
            data[4] = Protocol.CMD = 68; 
            data[5] = Protocol.PARA = 1; 
            
            for(i = 0; i < lcmdLength; i++)
            {
                data[6 + i] = lcmd[i];
            }
            
            // ETX after the last command byte.
            data[6 + i] = Protocol.ETX;
            data[7 + i] = Protocol.LRCCalculator(data);  
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll after a received ACK.
                     byte[] packdata = NFCGetTypeBDataExchange();
                     
                     if( packdata != null)
                     {
                         Result = packdata; 
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = NFCGetTypeBDataExchange();
                        
                        if( packdata != null)
                        {
                            Result = packdata;  
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Exceptions give null, like a timeout.
            Result = null;
        }
        
        return Result;
    }
    
    /**
     * Waits up to 5 s for the Type B exchange slot and clears it afterwards.
     */
    private static byte[] NFCGetTypeBDataExchange() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.NFC_TypeBDataExchange != null) {
                 packet = Protocol.NFC_TypeBDataExchange;
                 break;
             }
         }
         
         // Reset so the next exchange waits for its own reply.
         Protocol.NFC_TypeBDataExchange = null;
         
        return packet;
    }
    
    /**
     * Generic ISO15693 exchange under CMD 69: makeSendPacket sizes and checks the payload for
     * sub-command cmd, then the call takes either the result-code path or, for sub-commands that
     * return data, a data path that copies the reply into recv.
     */
    public static Result NFCISO15693SendCommand(byte cmd, byte []send, byte []recv)
    {
        byte data[];        
        Result Result=null;  
    
        // Decided after the first send, since the choice only matters once an ACK has been
        // checked.
        boolean isRetValueVariables = false;
        try {
            
        	// Frame layout, payload size and validation all come from makeSendPacket, using MT_Q
        	// as the message type.
        	data = makeSendPacket(
        			Protocol.MT_Q, 
    				(byte)69, 
    				cmd, 
    				send);
                        
            // A null frame means send lacked the bytes the sub-command needs; nothing is written
            // and Fail is returned.
            if( data == null){
            	Result = Result.Fail;
            	return Result;
            }
            
            // Connection is checked only after the frame is known to be valid.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                
                // Read single block, system information and security status return data; all others only a result code
                isRetValueVariables = (cmd == Protocol.ISO15693Param.READ_BLOCKS || cmd == Protocol.ISO15693Param.GET_SYS_INFO || cmd == Protocol.ISO15693Param.GET_MULTI_SEC_STATUS);
                
                // Result-code sub-commands follow the same ACK, result and single-resend sequence
                // as the setting commands.
                if(!isRetValueVariables)
                {
                	// ACK in: wait for the device's result byte.
                	if(iCheckDLEACK == 0)
                    {
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                            Result = Result.Success; 
                        else
                        {
                            // Resend after a failed or missing result.
                            BTWrite(data);
                            
                            iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
    
                            if( iResult == 0)
                                Result = Result.Success;
                            else
                            {
                                Result = Result.Fail;
                            }
                        }
                    }
                    else
                    {   
                        // No ACK for the first send: repeat and require a second ACK.
                        BTWrite(data);
                        
                        if(CheckDLEACK(500) == 0)
                        {   
                            int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                            
                            if( iResult == 0)
                                Result = Result.Success; 
                            else
                                Result = Result.Fail;
                        }
                        else
                            Result = Result.Fail;
                    }
                }
                else
                {
                	// Data sub-commands never resend after an acknowledged send; a missing reply
                	// is Fail.
                	if(iCheckDLEACK == 0)
                    {
                		// ReadPacket polls the slot that matches CMD 69 and cmd and consumes it.
                		byte [] packdata = ReadPacket((byte)69, cmd);
                  
                        // A null or empty reply counts as Fail.
                        if( packdata != null && packdata.length > 0){
                        	
                        	// Copies min(recv.length, packdata.length) bytes: extra reply bytes
                        	// are dropped and a short reply leaves the rest of recv untouched.
                        	// Example: a 16-byte recv and a 4-byte reply fill recv[0] to recv[3]
                        	// only.
                        	for(int i = 0; i < recv.length; i++)
                    		{
                    			if(i < packdata.length)
                    				recv[i] = packdata[i];
                    			else
                    				break;
                    		}
                        	
                        	// Success means some reply data arrived, not that recv was filled
                        	// completely.
                        	Result = Result.Success; 
                        }
                        else
                        {
                            // Timeout or empty reply.
                            Result = Result.Fail;
                        }
                        
                    }
                    else
                    {   
                        // The data path resends with write directly, without the zero preamble
                        // that BTWrite adds.
                        mBluetoothChatService.write(data);
                        
                        if(CheckDLEACK(500) == 0)
                        {   
                        	// Poll again only after an acknowledged resend.
                        	byte [] packdata = ReadPacket((byte)69, cmd);
                        	
                            if( packdata != null && packdata.length > 0){
                            	
                            	for(int i = 0; i < recv.length; i++)
                        		{
                        			if(i < packdata.length)
                        				recv[i] = packdata[i];
                        			else
                        				break;
                        		}
                            	
                            	Result = Result.Success; 
                            }
                            else
                            {
                                Result = Result.Fail;
                            }
                        }
                        else
                            Result = Result.Fail;
                    }
                }           
            }
            else
            {
                // Disconnected: NotConnected, after the frame was built.
                Result = Result.NotConnected;
            }
            
        }catch (Exception e) {
            // A null recv on a data sub-command ends here as Fail, because recv.length throws.
            Result=Result.Fail;
        }
        
        return Result;
    }        
    
    /**
     * Ultralight counterpart of NFCISO15693SendCommand under CMD 70: makeSendPacket validates
     * send, result-code sub-commands get the usual resend sequence, and only READ_BLOCKS copies
     * reply data into recv.
     */
    public static Result NFCMifareUltralightSendCommand(byte cmd, byte []send, byte []recv)
    {
        byte data[];        
        Result Result=null;  
    
        boolean isRetValueVariables = false;
        try {
            
        	// makeSendPacket knows the payload sizes for READ_BLOCKS and WRITE_BLOCKS; other
        	// sub-commands send send as given.
        	data = makeSendPacket(
        			Protocol.MT_Q, 
    				(byte)70, 
    				cmd, 
    				send);
                        
            // Returned when send is too short for the sub-command or its block count is not
            // positive.
            if( data == null){
            	Result = Result.Fail;
            	return Result;
            }
            
            // Connection is checked after the frame is built.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                
                // Only reading pages returns data; all others only a result code
                isRetValueVariables = (cmd == Protocol.MifareUltralightParam.READ_BLOCKS);
                
                // Result-code path: ACK, result byte, and one resend.
                if(!isRetValueVariables)
                {
                	if(iCheckDLEACK == 0)
                    {
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                            Result = Result.Success; 
                        else
                        {
                            // Resend after a failed or missing result.
                            BTWrite(data);
                            
                            iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
    
                            if( iResult == 0)
                                Result = Result.Success;
                            else
                            {
                                Result = Result.Fail;
                            }
                        }
                    }
                    else
                    {   
                        // Repeat after the first ACK was missed; a second miss gives Fail.
                        BTWrite(data);
                        
                        if(CheckDLEACK(500) == 0)
                        {   
                            int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                            
                            if( iResult == 0)
                                Result = Result.Success; 
                            else
                                Result = Result.Fail;
                        }
                        else
                            Result = Result.Fail;
                    }
                }
                else
                {
                	// Data path: an acknowledged send is followed by one poll and no resend.
                	if(iCheckDLEACK == 0)
                    {
                		// ReadPacket takes the reply from Protocol.NFC_ReadBlcok for CMD 70
                		// READ_BLOCKS.
                		byte [] packdata = ReadPacket((byte)70, cmd);
                        
                        if( packdata != null && packdata.length > 0){
                        	
                        	// Copies up to the shorter of recv and the reply, as in the ISO15693
                        	// method.
                        	for(int i = 0; i < recv.length; i++)
                    		{
                    			if(i < packdata.length)
                    				recv[i] = packdata[i];
                    			else
                    				break;
                    		}
                        	
                        	Result = Result.Success; 
                        }                        
                        else
                        {
                            Result = Result.Fail;
                        }
                        
                    }
                    else
                    {   
                        // Resend without the preamble after a missed first ACK.
                        mBluetoothChatService.write(data);
                        
                        if(CheckDLEACK(500) == 0)
                        {   
                        	// Poll only after the resend was acknowledged.
                        	byte [] packdata = ReadPacket((byte)70, cmd);
                            
                            if( packdata != null && packdata.length > 0){
                            	
                            	for(int i = 0; i < recv.length; i++)
                        		{
                        			if(i < packdata.length)
                        				recv[i] = packdata[i];
                        			else
                        				break;
                        		}
                            	
                            	Result = Result.Success;                            	
                            }                            
                            else
                            {
                                Result = Result.Fail;
                            }
                        }
                        else
                            Result = Result.Fail;
                    }
                }           
            }
            else
            {
                Result = Result.NotConnected;
            }
            
        }catch (Exception e) {
            // Exceptions, including a null recv on the data path, become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    } 
    
    /**
     * Polls the reply slot for the given command and sub-command, consuming the value when found.
     * An unsupported command or sub-command returns null at once instead of waiting.
     */
    private static byte[] ReadPacket(byte mid, byte cmd) {
        // Stays null until a matching slot is taken.
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Each pass selects the slot by CMD and sub-command; the slot is cleared the moment it is
        // read, so each reply is handed out only once.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
        	
        	// Dispatch on the CMD byte: 69 and 70 are the two families that return data through
        	// this poller.
        	switch(mid)
        	{
        	case 69:   // ISO15693
        		switch(cmd)
        		{
        		case Protocol.ISO15693Param.READ_BLOCKS:
        			// ISO15693 block reads share Protocol.NFC_ReadBlcok with the Classic and
        			// Ultralight reads.
        			if(Protocol.NFC_ReadBlcok != null) {
                        packet = Protocol.NFC_ReadBlcok;
                        // Consumed immediately, unlike the dedicated pollers, which clear after
                        // the loop.
                        Protocol.NFC_ReadBlcok = null;
                    }
        			break;
        		case Protocol.ISO15693Param.GET_SYS_INFO:
        			// System information has a slot of its own.
        			if(Protocol.NFC_SysInfo != null) {
                        packet = Protocol.NFC_SysInfo;
                        Protocol.NFC_SysInfo = null;
                    }
        			break;
        		case Protocol.ISO15693Param.GET_MULTI_SEC_STATUS:
        			// Security status replies have a slot of their own.
        			if(Protocol.NFC_MultipleBlockSecurityStatus!= null) {
                        packet = Protocol.NFC_MultipleBlockSecurityStatus;
                        Protocol.NFC_MultipleBlockSecurityStatus = null;
                    }
        			break;
        		default:
        			return null;
        		}
        		// Leaves the mid switch; the packet check below decides whether to keep polling.
        		break;
        	case 70:   // Mifare Ultralight
        		switch(cmd)
        		{
        		case Protocol.MifareUltralightParam.READ_BLOCKS:
        			// Ultralight block reads arrive in the same slot as the ISO15693 ones.
        			if(Protocol.NFC_ReadBlcok != null) {
                        packet = Protocol.NFC_ReadBlcok;
                        Protocol.NFC_ReadBlcok = null;
                    }
        			break;
        		default:
        			return null;
        		}
        		// End of the CMD 70 case.
        		break;
        	default:
        		return null;
        	}
        	
        	// Stop as soon as a packet was taken; otherwise poll again without sleeping.
        	if( packet != null ) break;
        }

        // null after 5 s with no reply, or at once for an unsupported pair.
        return packet;
    }
       
    /**
     * CMD 80, PARA 1 with the power value as one byte; for a value of 0 the receive buffer is
     * cleared before the frame is written.
     */
    public static Result GPSSetPower(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            // CMD 80 groups the three GPS commands.
            data[4] = Protocol.CMD = 80;
            data[5] = Protocol.PARA = 1;
            // Low 8 bits of the value; the buffer check below uses the full int, so 256 is sent as
            // 0 without clearing the buffer.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            // The clearing happens only while connected, right before the send.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // Drop buffered data when the GPS is switched off
                if(value == 0)
                    BluetoothChatService.ClearBuff();
                
                // Frame written after any clearing, so the order is clear then send.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // 5 s result wait after a received ACK.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // Repeat after the first ACK was missed.
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 80, PARA 3 with a one-byte on/off flag; turning it off clears the receive buffer before
     * the send.
     */
    public static Result GPSSetBypassData(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 80;
            // PARA 3 of CMD 80.
            data[5] = Protocol.PARA = 3;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // Drop buffered data when the bypass is switched off
                if(!enable)
                    BluetoothChatService.ClearBuff();
                
                // Send after any clearing.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // 5 s result wait after a received ACK.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // Repeat after the first ACK was missed; a second miss gives Fail.
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    public static Result GPSReset()
    {
        // CMD 80, PARA 5 with no payload: an eight-byte frame with LL 3.
        byte data[] = new byte[8];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // Same CMD as the GPS power and bypass settings.
            data[4] = Protocol.CMD = 80;  
            // PARA 5 of CMD 80.
            data[5] = Protocol.PARA = 5; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    // Repeat after the first ACK was missed.
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }    
        
    //------------------------------------------------System---------------------------------------------//
    public static int SysGetNumberOfStoredBarcodes()
    { 
        // Query CMD 96, PARA 1 with no payload; returns the count decoded from a two-byte
        // big-endian reply, or -1.
        byte data[] = new byte[8];        
        // -1 is the failure value on every path, including swallowed exceptions.
        int Result=-1;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 96 (0x60) with PARA 1 is stored by ProcessPacketData as two raw bytes in
            // Protocol.GetNumberOfBarcodes.
            data[4] = Protocol.CMD = 96; 
            data[5] = Protocol.PARA = 1; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            // Unsigned values of the two reply bytes.
            int iFirstByte = 0;
            int iSecondByte = 0;
            
            // Disconnected gives -1, the same as any other failure.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                     // Polls up to 5 s for the two-byte reply.
                     byte[] packdata = GetNumberOfStoredBarcodes();
                     
                     if( packdata != null)
                     {
                         // GetNumberOfStoredBarcodes leaves the slot set, so it is cleared here,
                         // ready for the next query.
                         Protocol.GetNumberOfBarcodes = null;                         

                         // The reply array has exactly two bytes, high byte first.
                         iFirstByte = packdata[0];
                         iSecondByte = packdata[1]; 
                                              
                         // Java bytes are signed, so negative values are lifted by 256 to give 0
                         // to 255.
                         if( iFirstByte < 0)
                             iFirstByte = iFirstByte + 256;
                         
                         if( iSecondByte < 0)
                             iSecondByte = iSecondByte + 256;
                         
                         // Logs both decoded bytes at info level on every successful query.
                         Log.i("iGetLineByte1", iFirstByte + "");
                         Log.i("isecondbyte1", iSecondByte + "");
                         
                         // 16*16 is 256: bytes 0x01 and 0x2C give 1 * 256 + 44 = 300, and the
                         // largest count is 65535.
                         Result = (iFirstByte *16*16 +iSecondByte);
                     }
                     else
                     {
                         // Timeout gives -1.
                         Result = -1;
                     }
                }
                else
                {   
                    // Resend without the zero preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        // Same poll and decoding after an acknowledged resend.
                        byte[] packdata = GetNumberOfStoredBarcodes();
                        
                        if( packdata != null)
                        {
                            Protocol.GetNumberOfBarcodes = null;                         

                            iFirstByte = packdata[0];
                            iSecondByte = packdata[1]; 
                                                 
                            if( iFirstByte < 0)
                                iFirstByte = iFirstByte + 256;
                            
                            if( iSecondByte < 0)
                                iSecondByte = iSecondByte + 256;
                            
                            Log.i("iGetLineByte1", iFirstByte + "");
                            Log.i("isecondbyte1", iSecondByte + "");
                                
                            Result = (iFirstByte *16*16 +iSecondByte);
                        }
                        else
                            Result = -1;
                    }
                    else
                        Result = -1;
                }
            }
            else
            {
                // Not connected: -1.
                Result = -1;
            }            
        }catch (Exception e) {
        }
        
        return Result;
    }
    
    /**
     * Waits up to 5 s for the two stored-count bytes. Unlike the other pollers it does not clear
     * the slot; SysGetNumberOfStoredBarcodes does that after decoding.
     */
    private static byte[] GetNumberOfStoredBarcodes() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {

             if(Protocol.GetNumberOfBarcodes != null) {
                 packet = Protocol.GetNumberOfBarcodes;
                 break;
             }
         }

        // null after 5 s; the slot was left as it was.
        return packet;
    }
    
    /**
     * Query CMD 96, PARA 2. ProcessPacketData already combines the two reply bytes into an int, so
     * this only polls and filters; 0 or less comes back as -1.
     */
    public static int SysGetFreeMemory()
    {
        byte data[] = new byte[8];        
        int Result=-1;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // PARA 2 of CMD 96 (0x60), which ProcessPacketData decodes into
            // Protocol.GetFreeMemoryAvailable.
            data[4] = Protocol.CMD = 96; 
            data[5] = Protocol.PARA = 2; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            // Checked again just below; both checks must pass before anything is sent.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // Inner connection check, same condition as the outer one.
                if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
                {
                    BTWrite(data);
                    
                    int iCheckDLEACK = CheckDLEACK(500);
                               
                    if(iCheckDLEACK == 0)
                    {
                         // Polls up to 5 s for a value other than -1.
                         int iFreeMemory = GetFreeMemoryAvailable();
                         
                         // A reported 0 is returned as -1, the same as a timeout.
                         if( iFreeMemory > 0)
                         {
                             Result = iFreeMemory;
                         }
                         else
                         {
                             Result = -1;
                         }
                    }
                    else
                    {   
                        // Resend without the zero preamble after a missed first ACK.
                        mBluetoothChatService.write(data);
                        
                        if(CheckDLEACK(500) == 0)
                        {   
                            // Second poll after an acknowledged resend.
                            int iFreeMemory = GetFreeMemoryAvailable();
                            
                            if( iFreeMemory > 0)
                            {
                                Result = iFreeMemory;
                            }
                            else
                                Result = -1;
                        }
                        else
                            Result = -1;
                    }
                }
            }
            else
            {
                // Not connected: -1.
                Result = -1;
            }            
        }catch (Exception e) {
        }
        
        return Result;
    }
    
    /**
     * Waits while the slot holds the -1 sentinel, returns the first other value, and restores -1
     * so the next call waits again.
     */
    private static int GetFreeMemoryAvailable() {
        int iReturn=-1;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping, for up to 5 s.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {

             if(Protocol.GetFreeMemoryAvailable != -1) {
                 iReturn = Protocol.GetFreeMemoryAvailable;
                 break;
             }
         }
        
        // Reset on both outcomes.
        Protocol.GetFreeMemoryAvailable = -1;
        
        return iReturn;
    }
    
    /**
     * Alias for SysResetMemory.
     */
    public static Result SysSetResetMemory()
    {
        return SysResetMemory();
    }
    
    /**
     * CMD 96, PARA 3 with no payload, handled as a setting with a result reply.
     */
    public static Result SysResetMemory()
    {
        byte data[] = new byte[8];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 96; 
            // PARA 3 of CMD 96, after the two CMD 96 queries.
            data[5] = Protocol.PARA = 3; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window; a second miss gives Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 98, PARA 5 with the volume as one byte.
     */
    public static Result SysSetBeepVolume(int volume)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 4; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 98; 
            // CMD 98 also carries the two alert messages at PARA 6 and 7.
            data[5] = Protocol.PARA = 5; 
            // Low 8 bits of the volume.
            data[6] = (byte)volume;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with a second result wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Resend must be acknowledged before waiting for a result.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Alias for SysSetAlertMessage with the same arguments.
     */
    public static Result SysSetAlertCommand(int FontSize, int Autoclose, String Title, String Message)
    {
        return SysSetAlertMessage(FontSize, Autoclose, Title, Message);
    }
    
    /**
     * Sends CMD 98, PARA 6: font size, auto-close value, a 14-byte title field at indexes 8 to 21
     * and a 14-byte message field at 22 to 35, both MS949-encoded, in a fixed 38-byte frame with
     * LL 33.
     */
    public static Result SysSetAlertMessage(int FontSize, int Autoclose, String Title, String Message)
    {
        // Fixed size: six header bytes, two settings bytes, two 14-byte fields, ETX and LRC.
        byte data[] = new byte[38];        
        Result Result=null;  
        
        byte TitleStringByte[] = null;
        byte MessageStringByte[] = null;
        String Title_euckr = null;
        String Message_euckr = null;
        
        int i = 0;
        int j = 0;
        
        try {
            data[0] = Protocol.STX; 
            // LL 33 is the 30 payload bytes plus 3.
            data[1] = Protocol.LL = 33;
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 98; 
            data[5] = Protocol.PARA = 6; 
            // Font size and auto-close are each truncated to one byte.
            data[6] = (byte)FontSize;
            // Fields start at index 8, right after these two bytes.
            data[7] = (byte)Autoclose;
            
            try {
                // The round trip through MS949 leaves characters the charset cannot encode as
                // replacement characters, so the bytes taken next contain no unmappable text. A
                // null Title throws NullPointerException, which these narrow catches do not
                // handle, so the call ends as Fail before sending.
                Title_euckr = new String(Title.getBytes("MS949"), "MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                // Bytes in MS949, where a negative byte starts a two-byte character.
                TitleStringByte = Title_euckr.getBytes("MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                // A null Message also ends the call as Fail through the outer catch.
                Message_euckr = new String(Message.getBytes("MS949"), "MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                MessageStringByte = Message_euckr.getBytes("MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            // Title: bytes 8..21, a double-byte character is never split at the end
            try{
                // More than 13 bytes: copy at most 13, taking a negative byte as the first of a
                // two-byte character that is copied whole. Example: 12 ASCII bytes followed by a
                // two-byte character reach i = 12 on a negative byte, so data[20] is set to 0 and
                // the loop stops.
                if(TitleStringByte.length > 13)
                {
                    // Walks the first 13 byte positions of the title.
                    for(i = 0; i < 13; i++)
                    {
                        if(TitleStringByte[i] < 0)
                        {
                            // At position 12 a two-byte character would need position 13 as well,
                            // so it is dropped.
                            if(i > 11)
                            {
                                data[8 + i] = 0;
                                break;
                            }
                            
                            data[8 + i] = TitleStringByte[i];
                            // ++i moves past the second byte, so the loop's own increment starts
                            // at the next character.
                            data[9 + i] = TitleStringByte[++i];
                        }
                        else
                        {
                            data[8 + i] = TitleStringByte[i];
                        }
                    }

                    // After a full 13-byte copy i is 13 and this zero lands in data[22], the first
                    // message slot, so the message step must run after this one.
                    data[9 + i] = 0;                    
                }
                else if(TitleStringByte.length == 13)
                {
                    // Exactly 13 bytes: the same bounded copy as above.
                    for(i = 0; i < 13; i++)
                    {
                        if(TitleStringByte[i] < 0)
                        {
                            if(i > 11)
                            {
                                data[8 + i] = 0;
                                break;
                            }
                            
                            data[8 + i] = TitleStringByte[i];
                            data[9 + i] = TitleStringByte[++i];
                        }
                        else
                        {
                            data[8 + i] = TitleStringByte[i];
                        }
                    }

                    data[9 + i] = 0;                    
                }
                else
                {
                    // Shorter titles are copied whole, and the loop below zeroes the slots after
                    // them; a byte array ending in a lead byte throws on ++i and the catch blanks
                    // the field.
                    for(i = 0; i < TitleStringByte.length; i++)
                    {
                        if(TitleStringByte[i] < 0)
                        {
                            data[8 + i] = TitleStringByte[i];
                            // Second byte of a two-byte character, taken in the same pass.
                            data[9 + i] = TitleStringByte[++i];
                        }
                        else
                        {
                            data[8 + i] = TitleStringByte[i];
                        }
                    }
                    
                    // Zeros from data[9 + i] up to data[22]; data[22] is written again by the
                    // message step.
                    for(int k = i; k < 14; k++)
                    {
                        data[9 + k] = 0;
                    }
                }
            }catch(Exception e)
            {
                // Any failure in the title copy leaves all 14 title slots at zero rather than a
                // partial title.
                for(int k = 0; k < 14; k++)
                {
                    data[8 + k] = 0;
                }
            }
            
            // Message: bytes 22..35
            try
            {
                // Message field follows the same truncation rules, offset to start at index 22.
                if(MessageStringByte.length > 13)
                {
                    for(j = 0; j < 13; j++)
                    {
                        if(MessageStringByte[j] < 0)
                        {
                            // A two-byte character starting at position 12 is dropped and replaced
                            // by a zero.
                            if(j > 11)
                            {
                                data[22 + j] = 0;
                                break;
                            }
                            
                            data[22 + j] = MessageStringByte[j];                            
                            data[23 + j] = MessageStringByte[++j];                            
                        }
                        else
                        {
                            data[22 + j] = MessageStringByte[j];
                        }
                    }

                    // After a full copy j is 13 and the zero lands in data[36], which ETX
                    // overwrites below.
                    data[23 + j] = 0;                    
                }
                else if(MessageStringByte.length == 13)
                {
                    for(j = 0; j < 13; j++)
                    {
                        if(MessageStringByte[j] < 0)
                        {
                            if(j > 11)
                            {
                                data[22 + j] = 0;
                                break;
                            }
                            
                            data[22 + j] = MessageStringByte[j];                            
                            data[23 + j] = MessageStringByte[++j];                            
                        }
                        else
                        {
                            data[22 + j] = MessageStringByte[j];
                        }
                    }

                    data[23 + j] = 0;                    
                }
                else
                {
                    // Short messages are copied whole, then zero-padded.
                    for(j = 0; j < MessageStringByte.length; j++)
                    {
                        if(MessageStringByte[j] < 0)
                        {
                            data[22 + j] = MessageStringByte[j];
                            data[23 + j] = MessageStringByte[++j];
                        }
                        else
                        {
                            data[22 + j] = MessageStringByte[j];
                        }
                    }
                    
                    // Padding runs up to data[36], the ETX slot written afterwards.
                    for(int q = j; q < 14; q++)
                    {
                        data[23 + q] = 0;
                    }
                }
            }catch(Exception e)
            {
                // A failed message copy blanks all 14 message slots.
                for(int q = 0; q < 14; q++)
                {
                    data[22 + q] = 0;
                }
            }
            
            // ETX and LRC are written after both fields, overwriting any padding at index 36.
            data[36] = Protocol.ETX;
            data[37] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // Same send, ACK and single-resend sequence as the one-value settings.
                BTWrite(data);          
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions, including null Title or Message, become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Extended alert under CMD 98, PARA 7: a 90-byte frame with LL 85 holding font size,
     * auto-close value and four 20-byte MS949 fields for title (index 8), message (28), suffix
     * (48) and prefix (68). All four strings must be non-null, or the call returns Fail before
     * sending.
     */
    public static Result SysSetAlertMessageEx(int FontSize, int Autoclose, String Title, String Message, String SuffixString, String PrefixString)
    {
        // Six header bytes, two settings bytes, four 20-byte fields, ETX and LRC.
        byte data[] = new byte[90];        
        Result Result=null;  
        
        byte TitleStringByte[] = null;
        byte MessageStringByte[] = null;
        byte SuffixStringByte[] = null;
        byte PrefixStringByte[] = null;
        String Title_euckr = null;
        String Message_euckr = null;
        String SuffixString_euckr = null;
        String PrefixString_euckr = null;
        
        int i = 0;
        int j = 0;
        
        // Each field takes up to 20 bytes: a double-byte character weighs 16, a single-byte one 10, out of 128
        int receivedCharCount = 0;
        // Weighted counters reset for each field; the budget test below compares their total with
        // 128.
        int koreanCharCount = 0;
        int asciiCharCount = 0;
    
        // Every slot starts at zero, which is what unused field bytes and skipped control bytes
        // are left as.
        for(int k = 0; k < 90; k++)
        {
            data[k] = 0;
        }
           
        try {
            data[0] = Protocol.STX;
            // LL 85 is the 82 payload bytes plus 3.
            data[1] = Protocol.LL = 85;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 98; 
            data[5] = Protocol.PARA = 7; 
            data[6] = (byte)FontSize;
            data[7] = (byte)Autoclose;
            
            try {
                // A null Title throws NullPointerException, which only the outer catch handles, so
                // the call returns Fail.
                Title_euckr = new String(Title.getBytes("MS949"), "MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                TitleStringByte = Title_euckr.getBytes("MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                Message_euckr = new String(Message.getBytes("MS949"), "MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                MessageStringByte = Message_euckr.getBytes("MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                // SuffixString must be non-null as well.
                SuffixString_euckr = new String(SuffixString.getBytes("MS949"), "MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                SuffixStringByte = SuffixString_euckr.getBytes("MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                // PrefixString is the last string converted and must also be non-null.
                PrefixString_euckr = new String(PrefixString.getBytes("MS949"), "MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            try {
                PrefixStringByte = PrefixString_euckr.getBytes("MS949");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            // (8, 9) ~ (26, 27) : Title : 20
            try{
                // Bytes are written at their own index inside the field, so a skipped control byte
                // leaves a zero gap rather than shifting later characters.
                for(i = 0; i < TitleStringByte.length; i++)
                {
                    // A negative byte starts a two-byte character, counted in asciiCharCount with
                    // weight 16. Example: seven two-byte characters reach 112 and an eighth would
                    // make 128, so at most 14 bytes are copied.
                    if(TitleStringByte[i] < 0)
                    {
                        asciiCharCount += 1;
                        receivedCharCount = ( asciiCharCount * 16 ) +  (koreanCharCount *10);

                        // The total must stay below 128 for the character to be copied.
                        if( receivedCharCount < 128)
                        {
                            data[8 + i] = TitleStringByte[i];
                            // ++i takes the second byte and skips it in the loop.
                            data[9 + i] = TitleStringByte[++i];
                        }
                        else
                            break;
                    }
                    else
                    {
                        // Bytes below 32 are skipped and not counted.
                        if(TitleStringByte[i] < 32)
                        {
                            continue;
                        }
                        
                        // Single-byte characters count in koreanCharCount with weight 10: twelve
                        // reach 120, and the thirteenth makes 130, which fails the < 128 test but
                        // is still copied by the case below, so up to 13 ASCII characters fit.
                        koreanCharCount += 1;
                        receivedCharCount = ( asciiCharCount * 16 ) +  (koreanCharCount *10);
                        if( receivedCharCount < 128)
                        {
                            data[8 + i] = TitleStringByte[i];
                        }
                        else
                        {
                            // A total of exactly 130 also arises from mixes such as five two-byte
                            // and five single-byte characters (80 + 50), and the last single-byte
                            // character is then still copied.
                            if( (koreanCharCount == 13) || (receivedCharCount == 130))
                                data[8 + i] = TitleStringByte[i];
                            
                            break;
                        }                                
                    }
                }    
            } catch(Exception e)
            {
                // A failure, such as a lead byte as the last byte making ++i run past the array,
                // blanks the whole 20-byte title field.
                for(int k = 0; k < 20; k++)
                {
                    data[8 + k] = 0;
                }
            }
            
            // (28, 29) ~ (46, 47) : Message : 20
            receivedCharCount = 0;
            // Counters restart so each field gets its own 128 budget.
            koreanCharCount = 0;
            asciiCharCount = 0;
            try{
                // Message field at index 28 with the same weights and limits.
                for(j = 0; j < MessageStringByte.length; j++)
                {
                    if(MessageStringByte[j] < 0)
                    {
                        // Two-byte character with weight 16.
                        asciiCharCount += 1;
                        receivedCharCount = ( asciiCharCount * 16 ) +  (koreanCharCount *10);
                        if( receivedCharCount < 128)
                        {
                            data[28 + j] = MessageStringByte[j];                            
                            data[29 + j] = MessageStringByte[++j];                            
                        }
                        else
                            break;
                    }
                    else
                    {
                        // Control bytes are skipped, leaving their slot zero.
                        if(MessageStringByte[j] < 32)
                            continue;
                        
                        koreanCharCount += 1;
                        receivedCharCount = ( asciiCharCount * 16 ) +  (koreanCharCount *10);
                        if( receivedCharCount < 128)
                        {
                            data[28 + j] = MessageStringByte[j];        
                        }
                        else
                        {
                            // Same allowance for the character that reaches exactly 13 single-byte
                            // or a total of 130.
                            if( (koreanCharCount == 13) || (receivedCharCount == 130))
                                data[28 + j] = MessageStringByte[j];
                            
                            break;
                        }                                    
                    }    
                }
            } catch(Exception e)
            {
                // A failed message copy blanks its 20 slots.
                for(int q = 0; q < 20; q++)
                {
                    data[28 + q] = 0;
                }
            }
            
            // (48, 49) ~ (66, 67) : SuffixString : 20
            receivedCharCount = 0;
            // Fresh budget for the suffix field.
            koreanCharCount = 0;
            asciiCharCount = 0;
            try{
                // Suffix field at index 48; the loop index doubles as the offset within the field.
                for(int q = 0; q < SuffixStringByte.length; q++)
                {
                    if(SuffixStringByte[q] < 0)
                    {
                        asciiCharCount += 1;
                        receivedCharCount = ( asciiCharCount * 16 ) +  (koreanCharCount *10);
                        if( receivedCharCount < 128)
                        {
                            data[48 + q] = SuffixStringByte[q];                            
                            data[49 + q] = SuffixStringByte[++q];                            
                        }
                        else
                            break;
                    }
                    else
                    {
                        // Bytes below 32 are not counted or copied.
                        if(SuffixStringByte[q] < 32)
                            continue;
                        
                        koreanCharCount += 1;
                        receivedCharCount = ( asciiCharCount * 16 ) +  (koreanCharCount *10);
                        if( receivedCharCount < 128)
                        {
                            data[48 + q] = SuffixStringByte[q];        
                        }
                        else
                        {
                            // The character that reaches the limit is kept only in the 13 or 130
                            // cases.
                            if( (koreanCharCount == 13) || (receivedCharCount == 130))
                                data[48 + q] = SuffixStringByte[q];
                            
                            break;
                        }                                    
                    }
                }                
            } catch(Exception e)
            {
                // A failed suffix copy blanks its 20 slots.
                for(int q = 0; q < 20; q++)
                {
                    data[48 + q] = 0;
                }
            }
            
            // (68, 69) ~ (86, 87) : PrefixString : 20
            receivedCharCount = 0;
            // Fresh budget for the prefix field.
            koreanCharCount = 0;
            asciiCharCount = 0;
            try{
                // Prefix field at index 68, the last of the four.
                for(int p = 0; p < PrefixStringByte.length; p++)
                {
                    if(PrefixStringByte[p] < 0)
                    {
                        asciiCharCount += 1;
                        receivedCharCount = ( asciiCharCount * 16 ) +  (koreanCharCount *10);
                        if( receivedCharCount < 128)
                        {
                            data[68 + p] = PrefixStringByte[p];                            
                            data[69 + p] = PrefixStringByte[++p];                            
                        }
                        else
                            break;
                    }
                    else
                    {
                        if(PrefixStringByte[p] < 32)
                            continue;
                        
                        koreanCharCount += 1;
                        receivedCharCount = ( asciiCharCount * 16 ) +  (koreanCharCount *10);
                        if( receivedCharCount < 128)
                        {
                            data[68 + p] = PrefixStringByte[p];        
                        }
                        else
                        {
                            // Same limit handling as the other three fields.
                            if( (koreanCharCount == 13) || (receivedCharCount == 130))
                                data[68 + p] = PrefixStringByte[p];
                            
                            break;
                        }                                    
                    }
                }                
            } catch(Exception e)
            {
                // A failed prefix copy blanks its 20 slots.
                for(int q = 0; q < 20; q++)
                {
                    data[68 + q] = 0;
                }
            }
            
            // ETX and LRC close the fixed 90-byte frame.
            data[88] = Protocol.ETX;
            data[89] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // Same send, ACK and single-resend sequence as the one-value settings.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            Result=Result.Fail;
        }
        
        return Result;
    }    
    
    /**
     * CMD 100, PARA 2 with exactly 14 characters of DateTime as payload and LL 17. Characters
     * beyond the 14th are ignored, and a shorter string throws inside the try, giving Fail without
     * sending.
     */
    public static Result SysSetDateTime(String DateTime)
    {
        // 22 bytes: six header, 14 payload, ETX and LRC.
        byte data[] = new byte[22];      
        byte DateTimeByte[];
        Result Result=null;  
        
        try {
            // getBytes() uses the platform charset, so the string is expected to hold single-byte
            // characters.
            DateTimeByte = DateTime.getBytes();  
            
            data[0] = Protocol.STX; 
            // LL 17 is the 14 payload bytes plus 3.
            data[1] = Protocol.LL = 17; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 100; 
            data[5] = Protocol.PARA = 2;             
                                  
            // Each of the 14 payload bytes is copied one to one into indexes 6 to 19.
            data[6] = DateTimeByte[0]; 
            data[7] = DateTimeByte[1]; 
            data[8] = DateTimeByte[2]; 
            data[9] = DateTimeByte[3]; 
            data[10] = DateTimeByte[4]; 
            data[11] = DateTimeByte[5]; 
            data[12] = DateTimeByte[6]; 
            data[13] = DateTimeByte[7]; 
            data[14] = DateTimeByte[8]; 
            data[15] = DateTimeByte[9]; 
            data[16] = DateTimeByte[10]; 
            data[17] = DateTimeByte[11]; 
            data[18] = DateTimeByte[12]; 
            data[19] = DateTimeByte[13]; 
    
            // ETX directly after the 14th payload byte.
            data[20] = Protocol.ETX;           
            data[21] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // A short or null DateTime ends here as Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Builds the same CMD 100, PARA 2 frame as SysSetDateTime and runs the same sequence; only the
     * method name differs.
     */
    public static Result SysSetDateTimeFirst(String DateTime)
    {
        byte data[] = new byte[22];      
        byte DateTimeByte[];
        Result Result=null;  
        
        try {
            // Platform-charset bytes; at least 14 are required.
            DateTimeByte = DateTime.getBytes();  
            
            data[0] = Protocol.STX; 
            // LL 17 for 14 payload bytes.
            data[1] = Protocol.LL = 17; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 100; 
            data[5] = Protocol.PARA = 2;             
                                  
            data[6] = DateTimeByte[0]; 
            data[7] = DateTimeByte[1]; 
            data[8] = DateTimeByte[2]; 
            data[9] = DateTimeByte[3]; 
            data[10] = DateTimeByte[4]; 
            data[11] = DateTimeByte[5]; 
            data[12] = DateTimeByte[6]; 
            data[13] = DateTimeByte[7]; 
            data[14] = DateTimeByte[8]; 
            data[15] = DateTimeByte[9]; 
            data[16] = DateTimeByte[10]; 
            data[17] = DateTimeByte[11]; 
            data[18] = DateTimeByte[12]; 
            data[19] = DateTimeByte[13]; 
    
            data[20] = Protocol.ETX;           
            data[21] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions, including a too-short string, become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
     
    /**
     * Query CMD 100, PARA 3 with no payload; returns the one-byte reply when it is positive, else
     * -1.
     */
    public static int SysGetBatteryStatus()
    {
        byte data[] = new byte[8];        
        int Result=-1;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 100 (0x64) with PARA 3 is stored by ProcessPacketData in Protocol.GetBattery
            // from Data[7].
            data[4] = Protocol.CMD = 100; 
            data[5] = Protocol.PARA = 3; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            // Checked again just below; both checks must pass before sending.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // Inner connection check, same condition as the outer one.
                if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
                {
                    BTWrite(data);
                    
                    int iCheckDLEACK = CheckDLEACK(500);
                               
                    if(iCheckDLEACK == 0)
                    {
                         // Polls up to 5 s for a value of 0 or more.
                         int iBattery = GetBattery();
                         
                         // A reported 0 is returned as -1, the same as a timeout.
                         if( iBattery > 0)
                         {
                             Result = iBattery;
                         }
                         else
                         {
                             Result = -1;
                         }
                    }
                    else
                    {   
                        // Resend without the zero preamble after a missed first ACK.
                        mBluetoothChatService.write(data);
                        
                        if(CheckDLEACK(500) == 0)
                        {   
                            int iBattery = GetBattery();
                            
                            if( iBattery > 0)
                            {
                                Result = iBattery;
                            }
                            else
                                Result = -1;
                        }
                        else
                            Result = -1;
                    }
                }
            }
            else
            {
                // Not connected: -1.
                Result = -1;
            }            
        }catch (Exception e) {
        }
        
        return Result;
    }    
    
    /**
     * Waits up to 5 s for a battery value of 0 or more, then resets the slot to -1 so the next
     * call waits again.
     */
    private static int GetBattery() {
        int iReturn=-1;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {

             if(Protocol.GetBattery >= 0) {                 
                 iReturn = Protocol.GetBattery;
                 break;
             }
         }
        
        // Reset on both outcomes.
        Protocol.GetBattery = -1;
        
        return iReturn;
    }
    
    /**
     * Device firmware query that differs from SysGetDeviceFWVersion: it sleeps 3 s, sends once
     * without waiting for an ACK, polls the shared firmware slot for 5 s, and clears the ACK flag
     * afterwards. Returns null when disconnected or when no reply comes.
     */
    public static String SysGetDeviceFirstFWVersion()
    {
        byte data[] = new byte[8];        
        String Result=null;  
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 100; 
            // Same CMD 100, PARA 4 as SysGetDeviceFWVersion, so both read the same reply slot.
            data[5] = Protocol.PARA = 4; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            // Disconnected: returns null without sleeping.
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                    try {
                        // Blocks the caller for 3 s before anything is sent; an interrupt only
                        // shortens the pause.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    // Single send; there is no resend on this path.
                    BTWrite(data);
                                 
                    // Up to 5 s of polling with no ACK check first.
                    byte[] packdata = GetDeviceFWVersion();   
                     
                    // The DLE ACK is not awaited here, so discard it
                    Protocol.CheckDLEACK = false;
                    // With no reply packdata is null, the String constructor throws, and the empty
                    // catch leaves Result null.
                    Result = new String(packdata, 0, packdata.length);     
            }
        }catch (Exception e) {
        }
        
        // Worst case the call blocks for about 3 s + 200 ms + 5 s.
        return Result;
    }
        
    /**
     * Query CMD 100, PARA 4; returns the firmware text or null, with ACK check, poll and one
     * preamble-free resend on a missed ACK.
     */
    public static String SysGetDeviceFWVersion()
    {
        byte data[] = new byte[8];        
        String Result=null;  
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 100; 
            // PARA 4 of CMD 100 (0x64), stored by ProcessPacketData in
            // Protocol.SYSTEM_GetDeviceFirmwareVersion.
            data[5] = Protocol.PARA = 4; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                 
                int iCheckDLEACK = CheckDLEACK(500);
                                
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll after a received ACK.
                     byte[] packdata = GetDeviceFWVersion();
                     
                     if( packdata != null)
                     {
                         Result = new String(packdata, 0, packdata.length);  
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = GetDeviceFWVersion();
                        
                        if( packdata != null)
                        {
                            Result = new String(packdata, 0, packdata.length);  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // null on every failure path.
        return Result;
    }
    
    /**
     * Shared by both firmware-version queries; waits up to 5 s for the slot and clears it
     * afterwards.
     */
    private static byte[] GetDeviceFWVersion() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.SYSTEM_GetDeviceFirmwareVersion!= null) {
                 packet = Protocol.SYSTEM_GetDeviceFirmwareVersion;
                 break;
             }
         }
         
         // Reset so the next query waits for its own reply.
         Protocol.SYSTEM_GetDeviceFirmwareVersion = null;
         
        return packet;
    } 
       
    /**
     * Query CMD 100, PARA 5; returns the serial text decoded with the platform charset, or null.
     */
    public static String SysGetDeviceSerialNumber()
    {
        byte data[] = new byte[8];        
        String Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 100; 
            // PARA 5 of CMD 100, routed by ProcessPacketData to
            // Protocol.SYSTEM_GetDeviceSerialNumber.
            data[5] = Protocol.PARA = 5; 
            data[6] = Protocol.ETX; 
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                    
                int iCheckDLEACK = CheckDLEACK(500);
                                
                if(iCheckDLEACK == 0)
                {                 
                     // 5 s poll after a received ACK.
                     byte[] packdata = DeviceGetSerialNumber();
                     
                     if( packdata != null)
                     {
                         Result = new String(packdata, 0, packdata.length);  
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = DeviceGetSerialNumber();
                        
                        if( packdata != null)
                        {
                            Result = new String(packdata, 0, packdata.length);  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // Swallowed exceptions leave null.
        return Result;
    }
    
    /**
     * Waits up to 5 s for the serial-number slot and clears it afterwards.
     */
    private static byte[] DeviceGetSerialNumber() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.SYSTEM_GetDeviceSerialNumber!= null) {
                 packet = Protocol.SYSTEM_GetDeviceSerialNumber;
                 break;
             }
         }
         
         // Cleared on both outcomes.
         Protocol.SYSTEM_GetDeviceSerialNumber = null;
         
        return packet;
    } 
    
    /**
     * CMD 100, PARA 6 with a one-byte on/off flag.
     */
    public static Result SysSetButtonLock(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 100;
            // PARA 6 of CMD 100.
            data[5] = Protocol.PARA = 6;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK chance; failure gives Fail.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * CMD 100, PARA 8 with a one-byte on/off flag.
     */
    public static Result SysSetAutoEXIT(boolean enable)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 100;
            // PARA 8 of CMD 100.
            data[5] = Protocol.PARA = 8;
            // true is 1, false is 0.
            data[6] = (byte)(enable ? 1 : 0);
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // ACK check for the first send.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with a second result wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Resend must be acknowledged before waiting for a result.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }   
    
    /**
     * CMD 100, PARA 10 with the format value as one byte.
     */
    public static Result SysSetDisplayFormat(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 100;
            // PARA 10 of CMD 100.
            data[5] = Protocol.PARA = 10;
            // Low 8 bits of the value.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Repeat after the first ACK was missed.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    } 
    
    /**
     * Returns 1 to 4 for the scanner types handled by ScanEnableSymbologies, and -1 on failure or
     * value. A side effect is that Protocol.ScannerType is updated.
     */
    public static int SysGetScannerType()
    {
        // CMD 100, PARA 14 with no payload: an eight-byte frame with LL 3.
        byte data[] = new byte[8];        
        int Result=-1;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 100; 
            // PARA 14 is 0x0E, the value ProcessPacketData matches to store Data[7] in
            // Protocol.GetScannerType.
            data[5] = Protocol.PARA = 14; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                           
                if(iCheckDLEACK == 0)
                {
                     // GetScannerType waits only 3 s, less than the other pollers.
                     int iScannerType = GetScannerType();
                     
                     // Zero or a timeout gives -1.
                     if( iScannerType > 0)
                     {
                         Result = iScannerType;
                     }
                     else
                     {
                         Result = -1;
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iScannerType = GetScannerType();
                        
                        if( iScannerType > 0)
                        {
                            Result = iScannerType;
                        }
                        else
                            Result = -1;
                    }
                    else
                        Result = -1;
                }
            }
            else
            {
                // Not connected: -1, which the symbology commands turn into Fail.
                Result = -1;
            }            
        }catch (Exception e) {
        }
        
        return Result;
    }    
    
    /**
     * Polls up to 3 s for a positive scanner type, copies it into Protocol.ScannerType as well as
     * the return value, and resets the reply slot to -1; on timeout ScannerType keeps its previous
     * value.
     */
    private static int GetScannerType() {
        int iReturn=-1;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_3S) {

             // Only values above 0 end the wait.
             if(Protocol.GetScannerType > 0) {                 
                 iReturn = Protocol.GetScannerType;
                 // Protocol.ScannerType changes only here and in ScanEnableSymbologies.
                 Protocol.ScannerType = Protocol.GetScannerType;
                 break;
             }
         }
        
        // Reset on both outcomes.
        Protocol.GetScannerType = -1;
        
        return iReturn;
    }
    
    /**
     * CMD 100, PARA 13 with no payload, handled as a setting with a result reply.
     */
    public static Result SysFactoryReset()
    {
        byte data[] = new byte[8];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 100; 
            // PARA 13 of CMD 100.
            data[5] = Protocol.PARA = 13; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // A failed or missing result sends the command a second time.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window after an unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }  
    
    /**
     * CMD 100, PARA 15 with the language value as one byte.
     */
    public static Result SysSetLanguage(int value)
    {
        byte data[] = new byte[9];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX;
            data[1] = Protocol.LL = 4;
            data[2] = Protocol.HL = 0;
            data[3] = Protocol.MT_Q;
            data[4] = Protocol.CMD = 100;
            // PARA 15 of CMD 100.
            data[5] = Protocol.PARA = 15;
            // Low 8 bits of the value.
            data[6] = (byte)value;
            data[7] = Protocol.ETX;
            data[8] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                // 500 ms ACK window.
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // One resend with a second result wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Resend must be acknowledged before waiting for a result.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Query CMD 106, PARA 4; returns the part-number text or null.
     */
    public static String SysGetPartNumber()
    {
        byte data[] = new byte[8];        
        String Result=null;       
      
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // CMD 106 (0x6A) with PARA 4 is routed by ProcessPacketData to
            // Protocol.SYSTEM_GetPartNumber.
            data[4] = Protocol.CMD = 106; 
            // No payload, so LL is 3.
            data[5] = Protocol.PARA = 4; 
            data[6] = Protocol.ETX; 
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                 
                int iCheckDLEACK = CheckDLEACK(500);
                                
                if(iCheckDLEACK == 0)
                {                   
                     // 5 s poll after a received ACK.
                     byte[] packdata = GetPartNumber();
                     
                     if( packdata != null)
                     {
                         Result = new String(packdata, 0, packdata.length);  
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = GetPartNumber();
                        
                        if( packdata != null)
                        {
                            Result = new String(packdata, 0, packdata.length);  
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
        
        // null on every failure path.
        return Result;
    }
    
    /**
     * Waits up to 5 s for the part-number slot and clears it afterwards.
     */
    private static byte[] GetPartNumber() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        // Busy loop without sleeping.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_5S) {
             if(Protocol.SYSTEM_GetPartNumber != null) {
                 packet = Protocol.SYSTEM_GetPartNumber;
                 break;
             }
         }
         
         // Cleared on both outcomes.
         Protocol.SYSTEM_GetPartNumber = null;
         
        return packet;
    }
    
    /**
     * Sends a settings blob given as a hex string, two characters per byte, under CMD 108, PARA 1,
     * with a 16-bit payload length split over LL and HL and a 10 s wait for each result reply. The
     * string returned by SysGetDeviceSettings is in this format.
     */
    public static Result SysSetDeviceSettings(String strSetting)
    {
        byte data[];        
        Result Result=null;  
        
        // strSetting.length() is read before the try, so a null string throws to the caller.
        int iLength = strSetting.length() / 2;
        int i = 0;
        
        try {
        	// Returns null for an odd-length string, which then throws on aryByte.length and ends
        	// as Fail.
        	byte[] aryByte = hexStringToByteArray(strSetting);
            
            int a, b;
            
            // Split the payload length into high and low bytes
            if(iLength > 255)
            {
                // Example: 600 hex characters make 300 bytes, so a = 1 and b = 44; LL becomes 47
                // and HL 1.
                a = iLength / 256;
                b = iLength - (a * 256);
            }
            else
            {
                a = 0;
                // At 255 bytes or fewer HL is 0 and b is the whole length.
                b = iLength;
            }
            
            // Frame sized from the decoded bytes, plus eight bytes of framing.
            data = new byte[(aryByte.length + 8)];
            data[0] = Protocol.STX; 
            // The +3 is added to the low byte only.
            data[1] = Protocol.LL = (byte)(b + 3); 
            // High byte of the payload length.
            data[2] = Protocol.HL = (byte)a; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 108; 
            data[5] = Protocol.PARA = 1;
         
            // Decoded bytes go into indexes 6 onward; i ends at their count.
            for(i = 0; i < aryByte.length; i++)
            {
                data[6 + i] = aryByte[i];
            }
            
            // ETX after the payload, LRC in the last slot.
            data[6 + i] = Protocol.ETX;
            data[7 + i] = Protocol.LRCCalculator(data);                      
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // 10 s for the result, double the wait of the one-value settings.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_10S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend of the whole blob after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_10S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        // Result wait after an acknowledged resend, also 10 s.
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_10S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }                
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions, including a bad hex string, become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Query CMD 108, PARA 2 that returns the exported settings as lower-case hex text, or null;
     * the export poll waits up to 20 s.
     */
    public static String SysGetDeviceSettings()
    {
        byte data[] = new byte[8];        
        String Result=null;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 108; 
            // PARA 2 of CMD 108 (0x6C), whose reply ProcessPacketData sizes from both LL and HL.
            data[5] = Protocol.PARA = 2; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                 
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                     // Up to 20 s of polling after a received ACK.
                     byte[] packdata = GetExportSystemSettings();
                     
                     if( packdata != null)
                     {
                         // Two lower-case digits per byte, the form SysSetDeviceSettings parses.
                         Result = bytArrayToHex(packdata);
                     }
                }
                else
                {   
                    // Resend without the preamble after a missed first ACK.
                    mBluetoothChatService.write(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        byte[] packdata = GetExportSystemSettings();
                        
                        if( packdata != null)
                        {
                            Result = bytArrayToHex(packdata);
                        }
                    }
                }
            }
        }catch (Exception e) {
        }        
        
        // null on every failure path.
        return Result;
    }
    
    /**
     * Waits up to 20 s for the export slot, which ProcessPacketData fills for CMD 0x6C, PARA 2
     * using the full 16-bit length, and clears it afterwards.
     */
    private static byte[] GetExportSystemSettings() {
        byte[] packet = null;
        
        long startTime = System.currentTimeMillis();
        
        // Busy loop without sleeping, for up to 20 s.
        while (System.currentTimeMillis() - startTime <= RECEIVE_TIMEOUT_20S) {
             if(Protocol.SYSTEM_GetExportSettings!= null) {
                 packet = Protocol.SYSTEM_GetExportSettings;
                 break;
             }
         }
         
         // Cleared on both outcomes.
         Protocol.SYSTEM_GetExportSettings = null;
         
        return packet;
    } 
    
    /**
     * CMD 108, PARA 3 with no payload. Besides delivering the result byte, its reply sets
     * Protocol.BatchMode to 1 in ProcessPacketData, and notification NID 4 in PacketData sets it
     * back to 0.
     */
    public static Result SysRequestAllScanData()
    {
        byte data[] = new byte[8];        
        Result Result=null;  
        
        try {
            data[0] = Protocol.STX; 
            data[1] = Protocol.LL = 3; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 108; 
            // PARA 3 of CMD 108 (0x6C) is the pair ProcessPacketData treats as the batch-mode
            // reply.
            data[5] = Protocol.PARA = 3; 
            data[6] = Protocol.ETX;
            data[7] = Protocol.LRCCalculator(data);
            
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // 5 s result wait after a received ACK.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // A failed or missing result sends the request a second time.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // Second ACK window after an unacknowledged first send.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_5S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    }
    
    /**
     * Sends a 32-bit symbology mask under CMD 16, choosing PARA 1 to 4 from the scanner type. This
     * first costs a full SysGetScannerType exchange, and when disconnected that query returns -1,
     * so the call returns Fail rather than NotConnected.
     */
    public static Result ScanEnableSymbologies(int iValue)
    {
        Result Result=null;   
        
        try {
            // Twelve bytes: six header, four mask bytes, ETX and LRC.
            byte[] data = new byte[12];
            // intToByteArray gives big-endian order: 0x00010203 is sent as 00 01 02 03 at indexes
            // 6 to 9.
            byte[] bValue = intToByteArray(iValue);    
            
            // Set from the scanner type below.
            byte PARA = 0x00;
            
            // Also updates Protocol.ScannerType when a type is reported.
            int iScannerType = SysGetScannerType();
                            
            if(iScannerType == 1)   // SE955
            {
                PARA = 1;
            }
            else if(iScannerType == 2)  // SE2100
            {
                PARA = 2;
            }
            else if(iScannerType == 3)  // SE4500, SE4500DL
            {
                PARA = 3;
            }
            else if(iScannerType == 4)  // SE4710
            {
                PARA = 4;
            }
            else
            {
                // Unknown or missing type: ScannerType is reset to -1 and nothing is sent.
                Protocol.ScannerType = -1;
                Result = Result.Fail;
                return Result;
            }                            
            
            data[0] = Protocol.STX; 
            // LL 7 is the four mask bytes plus 3.
            data[1] = Protocol.LL = 7; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 16; 
            // PARA carries the scanner-type code, so the same mask is sent under a different
            // sub-command per scanner.
            data[5] = Protocol.PARA = PARA;
            
            // Most significant byte first.
            data[6] = bValue[0];
            data[7] = bValue[1];
            data[8] = bValue[2];
            data[9] = bValue[3];
            
            // ETX and LRC after the four mask bytes.
            data[10] = Protocol.ETX;
            data[11] = Protocol.LRCCalculator(data);
                                  
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                // First send with the zero preamble.
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // 20 s per result wait.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result, with a second 20 s wait.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);
    
                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    // 20 s result wait after an acknowledged resend.
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
            
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    } 
      
    /**
     * Skips the scanner-type query and always uses PARA 4, sending two 32-bit big-endian masks at
     * indexes 6 to 9 and 10 to 13 in a 16-byte frame with LL 11.
     */
    public static Result SE4710EnableSymbologies(int iValue1, int iValue2)
    {
        Result Result=null;   
        
        try {
            // Sixteen bytes: six header, eight mask bytes, ETX and LRC.
            byte[] data = new byte[16];
            // Each mask is converted to four big-endian bytes.
            byte[] bValue1 = intToByteArray(iValue1);  
            byte[] bValue2 = intToByteArray(iValue2);
            
            data[0] = Protocol.STX; 
            // LL 11 is the eight mask bytes plus 3.
            data[1] = Protocol.LL = 11; 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            data[4] = Protocol.CMD = 16; 
            // PARA 4 matches the code ScanEnableSymbologies uses for scanner type 4.
            data[5] = Protocol.PARA = 4;
            
            // First mask, most significant byte first.
            data[6] = bValue1[0];
            data[7] = bValue1[1];
            data[8] = bValue1[2];
            data[9] = bValue1[3];
                    
            // Second mask directly after the first.
            data[10] = bValue2[0];
            data[11] = bValue2[1];
            data[12] = bValue2[2];
            data[13] = bValue2[3];

            // ETX and LRC close the frame.
            data[14] = Protocol.ETX;
            data[15] = Protocol.LRCCalculator(data);
                                  
            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // 20 s result wait after a received ACK.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        // Resend after a failed or missing result.
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);
    
                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
            
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    } 
    
    /**
     * Unlike ScanEnableSymbologies, the scanner type selects the CMD byte (18, 20, 22 or 24) and
     * iOption becomes PARA, with values as a variable payload. Example: type 3, option 5 and
     * values {1, 0} give CMD 22, PARA 5, LL 5 and a 10-byte frame.
     */
    public static Result ScanSetSymbologyOptions(int iOption, byte[] values)
    {
        Result Result=null;   
        
        try {
            // A null values array throws here, inside the try, and returns Fail.
            int values_len = values.length;
        
            // Six header bytes, the values, ETX and LRC.
            byte[] data = new byte[(6 + values_len + 2)];

            // Holds the CMD byte despite its name.
            byte PARA = 0x00;
            
            // Full scanner-type exchange first; when disconnected it returns -1 and this call
            // returns Fail.
            int iScannerType = SysGetScannerType();
            
            if(iScannerType == 1)  // SE955
            {
                PARA = 18;
            }
            else if(iScannerType == 2)  // SE2100
            {
                PARA = 20;
            }
            else if(iScannerType == 3)  // SE4500, SE4500DL
            {
                PARA = 22;
            }
            else if(iScannerType == 4)  // SE4710
            {
                PARA = 24;
            }
            else
            {
                // Unknown type: Fail without sending; Protocol.ScannerType is left as it is.
                Result = Result.Fail;
                return Result;
            }

            data[0] = Protocol.STX; 
            // LL is the number of values plus 3, in one byte.
            data[1] = Protocol.LL = (byte)(3 + values_len); 
            data[2] = Protocol.HL = 0; 
            data[3] = Protocol.MT_Q; 
            // The per-scanner code goes into the CMD slot.
            data[4] = Protocol.CMD = PARA; 
            // Option number truncated to one byte.
            data[5] = Protocol.PARA = (byte)iOption;

            // Values copied into indexes 6 onward.
            for(int i = 0; i < values_len; i++)
            {
                data[6 + i] = values[i];
            }

            // ETX right after the last value.
            data[6 + values_len] = Protocol.ETX;
            // LRC in the last slot.
            data[7 + values_len] = Protocol.LRCCalculator(data);

            if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
            {
                BTWrite(data);
                
                int iCheckDLEACK = CheckDLEACK(500);
                               
                if(iCheckDLEACK == 0)
                {
                    // 20 s result wait after a received ACK.
                    int iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);
                    
                    if( iResult == 0)
                    {
                        Result = Result.Success; 
                    }
                    else
                    {  
                        BTWrite(data);
                        
                        iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);

                        if( iResult == 0)
                        {                          
                            Result = Result.Success;
                        }
                        else
                        {
                            Result = Result.Fail;
                        }
                    }
                }
                else
                {   
                    BTWrite(data);
                    
                    if(CheckDLEACK(500) == 0)
                    {   
                        int iResult = ResponseMSG(RECEIVE_TIMEOUT_20S);
                        
                        if( iResult == 0)
                        {
                            Result = Result.Success; 
                        }
                        else
                            Result = Result.Fail;
                    }
                    else
                        Result = Result.Fail;
                }
            }
            else
            {
                Result = Result.NotConnected;
            }
        }catch (Exception e) {
            // Exceptions become Fail.
            Result=Result.Fail;
        }
        
        return Result;
    } 
    
    /**
     * Four bytes, most significant first: 258 becomes {0, 0, 1, 2}.
     */
    private static byte[] intToByteArray(int value) {
         ByteBuffer buffer = ByteBuffer.allocate(4);
         buffer.putInt(value);
         // ByteBuffer already uses big-endian order by default, so the bytes written above stay in
         // that order.
         buffer.order(ByteOrder.BIG_ENDIAN);
         // The backing array of the buffer is returned directly.
         return buffer.array();
    }
        
    //------------------------------------------------Notification---------------------------------------------//    
    public static void NotiASCII(byte[] Data)
    {
        // Posts the raw bytes with what 2 and arg1 set to their length, then marks the result as
        // OK. The automatic ACK reuses whatever Protocol.Notification_NID the last parsed
        // notification left, since this method does not set it.
        mHandler.obtainMessage(2, Data.length, -1, Data).sendToTarget();
        
        // RC 0 is what NotificationACK sends back.
        Protocol.Notification_RC = 0x00;
        
        // Only sent in automatic ACK mode.
        if(mACKEnable == false)
            NotificationACK();        
    }
    
    /**
     * Entry point for a received frame: Data[3] selects notification (MT_N) or response (MT_R)
     * handling, and other message types are ignored. Notifications are handed to mHandler and
     * acknowledged; responses are checksum-checked and passed to ProcessPacketData, whose stored
     * values the waiting command methods poll.
     */
    public static void PacketData(byte[] Data) {
        byte LRC;
        
        byte GID;
        
        // Data[3] is the message-type slot, the same position where commands put MT_Q.
        GID = Data[3];
        
        // Message types other than MT_N and MT_R fall through without any action.
        switch(GID)
        {
            case Protocol.MT_N:   // notification
                // Length is LL + HL * 256 with both bytes taken as unsigned; LL 0x07 and HL 0 give
                // 7 and a 5-byte payload copied from Data[5] to Data[9].
                int iLength1 = Data[1];
                int iLength2 = Data[2];
                
                // Negative Java bytes are lifted by 256 to their unsigned value.
                if( iLength1 < 0 )
                    iLength1 = iLength1 + 256;
                
                if( iLength2 < 0 )
                    iLength2 = iLength2 + 256;
                
                // 16-bit length from the low and high bytes.
                int Length = iLength1 + iLength2 * 256;
                
                // Allocated outside the try blocks below, so a Length under 2 throws out of
                // PacketData itself.
                byte[] gData = new byte[Length - 2];
                
                // Data[4] is the notification ID; an ID not listed posts nothing and sends no ACK.
                switch(Data[4])                // NID 
                {
                 // Barcode data goes to the handler as what 2, like NotiASCII.
                 case Protocol.NID_BARCODE_VAL:   // scan
                     try{
                          // If the frame is shorter than Length + 5 bytes the copy throws, and the
                          // catch reports what 10 with RC 1 instead.
                          for(int i = 0; i < Length -2 ; i++)
                          {
                             gData[i] = Data[i + 5];
                          }
                        
                         // arg1 is the payload length, obj the copied bytes.
                         mHandler.obtainMessage(2, Length -2, -1, gData)
                             .sendToTarget(); 

                         // NID and RC are stored so NotificationACK can build its reply from them.
                         Protocol.Notification_NID = Data[4];
                         Protocol.Notification_RC = 0x00;
                         
                         // Automatic ACK mode; NotificationACK also pauses this thread for 200 ms.
                         if(mACKEnable == false)
                         {
                           NotificationACK();
                         }
                     }catch(Exception e){
                         // The partly filled gData is still attached to the error message.
                         mHandler.obtainMessage(10, (Length -2), -1, gData)
                         .sendToTarget(); 
                         
                        Protocol.Notification_NID = Data[4];
                        // RC 1 is sent back for a payload that could not be copied.
                        Protocol.Notification_RC = 0x01;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }
                     break;
                     
                 // NFC notifications follow the barcode pattern with their own what code.
                 case Protocol.NID_NFC_VAL:   // NFC
                     try{
                         for(int i = 0; i < Length -2 ; i++)
                         {
                            gData[i] = Data[i + 5];
                         }
                         
                         // NFC data goes out as what 16.
                         mHandler.obtainMessage(16, Length -2, -1, gData)
                             .sendToTarget(); 
                         
                        Protocol.Notification_NID = Data[4];
                        Protocol.Notification_RC = 0x00;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }catch(Exception e){
                         mHandler.obtainMessage(10, (Length -2), -1, gData)
                         .sendToTarget(); 
                         
                        Protocol.Notification_NID = Data[4];
                        Protocol.Notification_RC = 0x01;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }    
                     break;
                     
                 // NID 3 has no named constant here and is passed on as what 15.
                 case 3:
                     try{
                         for(int i = 0; i < Length -2 ; i++)
                         {
                            gData[i] = Data[i + 5];
                         }
                         
                         // what 15 is used on success and on failure alike; only the RC sent back
                         // differs.
                         mHandler.obtainMessage(15, Length -2, -1, gData)
                             .sendToTarget(); 
                         
                        Protocol.Notification_NID = Data[4];
                        Protocol.Notification_RC = 0x00;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }catch(Exception e){
                         // Same what code as the success path, with the partly copied bytes.
                         mHandler.obtainMessage(15, (Length -2), -1, gData)
                         .sendToTarget(); 
                         
                        Protocol.Notification_NID = Data[4];
                        Protocol.Notification_RC = 0x01;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }                       
                     break;
                     
                 case 4:   // end of batch data, reported as "<END>"
                     {
                         byte TempData[] = new byte[] {0x3C, 0x45, 0x4E, 0x44, 0x3E}; 
                                          
                         // BatchMode returns to 0 here, after SysRequestAllScanData's reply set it
                         // to 1; no ACK is sent for this ID.
                         Protocol.BatchMode = 0x00;
                         
                         // The fixed marker bytes go to the handler as what 15, the same code NID
                         // 3 uses.
                         mHandler.obtainMessage(15, TempData.length, -1, TempData)
                             .sendToTarget(); 
                     }
                     break;
                     
                 // NID 5 is passed on as what 18.
                 case 5:
                     try{
                         for(int i = 0; i < Length -2 ; i++)
                         {
                            gData[i] = Data[i + 5];
                         }
                                          
                         // what 18 on both success and failure; the RC tells them apart.
                         mHandler.obtainMessage(18, Length -2, -1, gData)
                             .sendToTarget(); 
                                                  
                        Protocol.Notification_NID = Data[4];
                        Protocol.Notification_RC = 0x00;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }catch(Exception e){
                         mHandler.obtainMessage(18, (Length -2), -1, gData)
                         .sendToTarget(); 
                         
                        Protocol.Notification_NID = Data[4];
                        Protocol.Notification_RC = 0x01;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }     
                     break;
                     
                 // NID 6 is passed on as what 21.
                 case 6:
                     try{
                         for(int i = 0; i < Length -2 ; i++)
                         {
                            gData[i] = Data[i + 5];
                         }
                                          
                         // what 21 on both success and failure.
                         mHandler.obtainMessage(21, Length -2, -1, gData)
                             .sendToTarget(); 
                                                  
                        Protocol.Notification_NID = Data[4];
                        Protocol.Notification_RC = 0x00;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }catch(Exception e){
                         mHandler.obtainMessage(21, (Length -2), -1, gData)
                         .sendToTarget(); 
                         
                        Protocol.Notification_NID = Data[4];
                        Protocol.Notification_RC = 0x01;
                        
                        if(mACKEnable == false)
                        {
                          NotificationACK();
                        }
                     }     
                     break;
                 }                 
                 break;
                 
        // Response frames answer commands sent from this class.
        case Protocol.MT_R:   // response
            try 
            {
                // The checksum is computed over the received frame but only compared when
                // Protocol.LRCCalcEnable is true.
                LRC = Protocol.LRCCalculator(Data);
                
                // Checking switched off: every response is processed as received.
                if(!Protocol.LRCCalcEnable)
                {
                    ProcessPacketData(Data);
                }
                else
                {
                    // LL and HL of the received frame.
                    int PacketLen = Data[1];
                    int PacketLenHigh = Data[2];
                    // The LRC sits at index LL + HL * 256 + 4: an 8-byte reply with LL 3 and HL 0
                    // has it in Data[7], its last byte.
                    int iFinalLength=PacketLen + PacketLenHigh*256;
               
                    // Only a matching checksum lets the reply reach the waiting command.
                    if(Data[iFinalLength + 4] == LRC)
                    {
                        ProcessPacketData(Data);
                    }                                                      
                    else
                    {
                        // Checksum mismatch: the frame is dropped and what 10 is posted, so the
                        // waiting command gets no reply and times out.
                        mHandler.obtainMessage(10, -1, -1, null).sendToTarget();
                    }
                }                    
            } catch (Exception e) {               
                // Frames too short for these indexes end up here as well.
                mHandler.obtainMessage(10, -1, -1, null).sendToTarget();
            }  
            break;           
        }         
    }
 
    /**
     * Matches Data[4] (CMD) and Data[5] (PARA) of a response to the query that asked for it and
     * stores the payload in the matching Protocol slot, where that command's poller picks it up.
     * Payload bytes start at Data[7] and number LL - 4, and Data[6] is the byte stored as
     * Response_Result in the fallback branch. Branches that fill a slot leave Response_Result
     * alone, which is why queries poll their slot rather than calling ResponseMSG.
     */
    private static void ProcessPacketData(byte[] Data)
    {
        // 0x20 is CMD 32 and 0x0B is PARA 11, the pair BTGetMACAddress sends; the single &
        // evaluates both comparisons and gives the same result as &&.
        if(((Data[5] == (byte)0x0B) & (Data[4] == (byte)0x20)))// Bluetooth GetMACAddress
        {
            // Example: LL 10 gives 6 payload bytes, copied from Data[7] to Data[12].
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            // Picked up by GetMACAddress, which clears it.
            Protocol.BLUETOOTH_GetMACAdress = receivedData; 
        }
        else if((Data[5] == (byte)0x0C) & (Data[4] == (byte)0x20))// Bluetooth GetFWVersion
        {
            // PARA 0x0C of CMD 32, for BTGetFWVersion.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }            
            Protocol.BLUETOOTH_GetFirmwareVersion = receivedData;
        }
        else if((Data[5] == (byte)0x04) & (Data[4] == (byte)0x64))// System GetDeviceFirmwareVersion
        {
            // 0x64 is CMD 100; PARA 4 answers both device firmware-version queries.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }            
            
            Protocol.SYSTEM_GetDeviceFirmwareVersion = receivedData;   
        }   
        else if((Data[5] == (byte)0x05) & (Data[4] == (byte)0x64))// System GetDeviceSerialNumber
        {
            // PARA 5 of CMD 100, for SysGetDeviceSerialNumber.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            
            Protocol.SYSTEM_GetDeviceSerialNumber = receivedData;   
        }
        else if((Data[5] == (byte)0x02) & (Data[4] == (byte)0x6A))// System GetScannerSerialNumber
        {
            // CMD 0x6A (106), PARA 2; stored in its own slot, which no method in this class polls.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            
            Protocol.SYSTEM_GetScannerSerialNumber = receivedData;   
        }
        else if((Data[5] == (byte)0x04) & (Data[4] == (byte)0x6A))// System GetPartNumber
        {
            // CMD 106, PARA 4, for SysGetPartNumber.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            
            Protocol.SYSTEM_GetPartNumber = receivedData; 
        }
        else if((Data[5] == (byte)0x06) & (Data[4] == (byte)0x6A))// System GetBoardSerialNumber
        {
            // CMD 106, PARA 6, stored in its own slot for other readers of Protocol.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            
            Protocol.SYSTEM_GetBoardSerialNumber = receivedData;  
        }        
        else if((Data[5] == (byte)0x02) & (Data[4] == (byte)0x6C))// System Export Settings Data
        {
            // Export replies use HL as well: LL 0x2C and HL 1 give 256 + 44 - 4 = 296 payload
            // bytes.
            int exInt = (Data[2] * 256) + (Data[1] < 0 ? (Data[1] + 256) : Data[1]) - 4;
            
            // Sized from the 16-bit length, unlike the other branches.
            byte[] receivedData = new byte[exInt];
            
            for(int i = 0; i < exInt; i++)
            {
                receivedData[i] = Data[i + 7];
            }
            
            Protocol.SYSTEM_GetExportSettings = receivedData;             
        }        
        else if((Data[5] == (byte)0x03) & (Data[4] == (byte)0x40))// NFC Get FirmwareVersion
        {
            // 0x40 is CMD 64; PARA 3 answers NFCGetFWVersion.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            Protocol.NFC_GetFirmwareVersion = receivedData;
        }
        else if((Data[5] == (byte)0x01) & (Data[4] == (byte)0x41))// NFC Detect Info
        {
            // 0x41 is CMD 65; PARA 1 answers NFCGetDetectInfo.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            Protocol.NFC_DetectInfo = receivedData;
        }
        else if((Data[5] == (byte)0x04) & (Data[4] == (byte)0x42) ||
                (Data[5] == Protocol.ISO15693Param.READ_BLOCKS) & (Data[4] == (byte)0x45) ||
                (Data[5] == Protocol.MifareUltralightParam.READ_BLOCKS) & (Data[4] == (byte)0x46))  // Read Block, ISO15693 Read Single Block, Mifare UL Read Block
        {
            // One slot serves the Classic block read (0x42, PARA 4), the ISO15693 READ_BLOCKS
            // (0x45) and the Ultralight READ_BLOCKS (0x46), which is why ReadPacket and
            // NFCMifareULReadBlock read NFC_ReadBlcok for all of them.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            Protocol.NFC_ReadBlcok = receivedData;
        }
        else if((Data[5] == (byte)0x05) & (Data[4] == (byte)0x42))// NFC Read Sector
        {
            // CMD 66, PARA 5 answers NFCMifareClassicReadSector.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            Protocol.NFC_ReadSector = receivedData;
        }
        else if((Data[5] == (byte)0x01) & (Data[4] == (byte)0x43))// NFC TypeADataExchange
        {
            // 0x43 is CMD 67, the Type A exchange.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            Protocol.NFC_TypeADataExchange = receivedData;
        }
        else if((Data[5] == (byte)0x01) & (Data[4] == (byte)0x44))// NFC TypeBDataExchange
        {
            // 0x44 is CMD 68, the Type B exchange.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            Protocol.NFC_TypeBDataExchange = receivedData;
        }
        else if((Data[5] == Protocol.ISO15693Param.GET_SYS_INFO) & (Data[4] == (byte)0x45))// NFC ISO15693 system information
        {
            // System information for CMD 69, consumed by ReadPacket.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            Protocol.NFC_SysInfo = receivedData;
        }
        else if((Data[5] == Protocol.ISO15693Param.GET_MULTI_SEC_STATUS) & (Data[4] == (byte)0x45))// NFC ISO15693 multiple block security status
        {
            // Security status for CMD 69, consumed by ReadPacket.
            byte[] receivedData = new byte[(Data[1] - 4)];
            
            for(int i = 0; i < (Data[1] - 4); i++)
            {
                receivedData[i] = Data[i + 7];
            }
            Protocol.NFC_MultipleBlockSecurityStatus = receivedData;
        }
        else if((Data[5] == (byte)0x0e) & (Data[4] == (byte)0x64))// System Get Scanner Type
        {
            // Only Data[7] is kept; GetScannerType waits for a value above 0.
            Protocol.GetScannerType = Data[7];            
        }   
        else if((Data[5] == (byte)0x01) & (Data[4] == (byte)0x60))// Get Number of Stored Barcodes
        {
            // Stored undecoded; SysGetNumberOfStoredBarcodes combines the two bytes.
            Protocol.GetNumberOfBarcodes = new byte[] {Data[7], Data[8]};
        }
        else if((Data[5] == (byte)0x02) & (Data[4] == (byte)0x60))// Free Memory Available
        {
            // The two bytes after the result byte.
            byte[] receivedData = new byte[] {Data[7], Data[8]};
            
            int iFirstByte = receivedData[0];
            int iSecondByte = receivedData[1]; 
                                
            if(iFirstByte < 0)
                iFirstByte += 256;
            
            if(iSecondByte < 0)
                iSecondByte += 256;
            
            // Big-endian: 0x01 and 0xF4 give 256 + 244 = 500.
            iFirstByte = iFirstByte*16*16+ iSecondByte;
            
            Protocol.GetFreeMemoryAvailable = iFirstByte;
        }
        else if((Data[5] == (byte)0x03) & (Data[4] == (byte)0x64))// Battery
        {
            // One signed byte, stored as the battery value GetBattery waits for.
            Protocol.GetBattery = Data[7];
        }
        else if((Data[5] == (byte)0x03) & (Data[4] == (byte)0x6C))// Batch mode
        {
            // Reply to SysRequestAllScanData: sets BatchMode as well as the result byte that
            // ResponseMSG waits for.
            Protocol.BatchMode = 0x01;
            Protocol.Response_Result = Data[6];
        }
        else
        {
            // Any other response, including those to the setting commands, only delivers its
            // result byte to ResponseMSG.
            Protocol.Response_Result = Data[6];
        }
    }    

    /**
     * Answers the last notification with an eight-byte frame carrying message type 65, the stored
     * NID and RC. The RC is reset to -1 only after a write, and the 200 ms pause blocks the
     * calling thread, which for automatic ACKs is the one running PacketData.
     */
    public static void NotificationACK()
    {   
        byte data[] = new byte[8];        
        
        data[0] = Protocol.STX; 
        data[1] = Protocol.LL = 3; 
        data[2] = Protocol.HL = 0; 
        // 65 goes in the message-type slot, where commands put MT_Q.
        data[3] = 65; 
        // NID of the notification being answered, as stored by PacketData.
        data[4] = Protocol.Notification_NID;
        // The result code is also copied into Protocol.RC.
        data[5] = Protocol.RC = Protocol.Notification_RC;                 // Result Code(RC)
        data[6] = Protocol.ETX;
        data[7] = Protocol.LRCCalculator(data);
        
        // Not connected: nothing is sent and Notification_RC keeps its value.
        if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
        {
            mBluetoothChatService.write(data);
            // -1 marks that the pending RC was sent.
            Protocol.Notification_RC = -1;
            
            try {
                // An interrupt only shortens the pause.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        } 
    }
    
    /**
     * Manual ACK for barcode notifications, for use when mACKEnable is true: sends bResult as the
     * RC with NID_BARCODE_VAL and records that NID in Protocol.Notification_NID. Notification_RC
     * is left unchanged.
     */
    public static void BarcodeAKCMessage(byte bResult)
    {
        byte data[] = new byte[8];         
        
        data[0] = Protocol.STX; 
        data[1] = Protocol.LL = 3; 
        data[2] = Protocol.HL = 0; 
        data[3] = 65; 
        // The NID is both written into the frame and stored in Protocol.
        data[4] = Protocol.Notification_NID = Protocol.NID_BARCODE_VAL;
        // Caller-chosen result code.
        data[5] = Protocol.RC = bResult;                 // Result Code(RC)
        data[6] = Protocol.ETX;
        data[7] = Protocol.LRCCalculator(data);
        
        // Not connected: nothing is sent.
        if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
        {
            mBluetoothChatService.write(data);
            
            try {
                // Same 200 ms pause as NotificationACK.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        } 
    }
    
    /**
     * Manual ACK for NFC notifications, the counterpart of BarcodeAKCMessage with NID_NFC_VAL.
     */
    public static void NFCAKCMessage(byte bResult)
    {
        byte data[] = new byte[8];         
        
        data[0] = Protocol.STX; 
        data[1] = Protocol.LL = 3; 
        data[2] = Protocol.HL = 0; 
        data[3] = 65; 
        // Stores NID_NFC_VAL in Protocol.Notification_NID as a side effect.
        data[4] = Protocol.Notification_NID = Protocol.NID_NFC_VAL;
        data[5] = Protocol.RC = bResult;                 // Result Code(RC)
        data[6] = Protocol.ETX;
        data[7] = Protocol.LRCCalculator(data);
        
        if(mBluetoothChatService.getState() == BluetoothChatService.STATE_CONNECTED)
        {
            // Written without the zero preamble that BTWrite adds.
            mBluetoothChatService.write(data);
            
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        } 
    }     
    
    //-----------------------------------------------------------------------------------------------------//
    // Returns 0 on success, 1 when the device reports a failure, 2 on timeout
    private static int ResponseMSG(int iTimeout)
    {   
        // Starts as the timeout code.
        int iReturn= 2;
        
        // Wall-clock start of the wait.
        long startTime = System.currentTimeMillis();
       
        boolean isTimeout = false;
        
        // Polls Protocol.Response_Result without sleeping until it equals Response_Success or
        // Response_Fail, or iTimeout ms pass; any other value keeps the loop going.
        while (true) {  
            
             long now = System.currentTimeMillis() - startTime;
             
              // Timeout is checked before the result, so a result that arrives in the final pass
              // after the deadline is ignored.
              if (now > iTimeout) {
                  isTimeout = true;                
                 break;
              }
              else if( Protocol.Response_Result == Protocol.Response_Success) {   
                  // Success reply seen.
                  iReturn = 0;
                  break;
              }              
              else if( Protocol.Response_Result == Protocol.Response_Fail) {
                  iReturn = 1;
                  break;
              }
         }
        
        // Timeout always yields 2.
        if( isTimeout == true)
            iReturn = 2;
        
        // Only an explicit device failure is reported to the handler (what 7); timeouts are
        // silent.
        if(iReturn == 1)
        {
            mHandler.obtainMessage(7, -1, -1, null).sendToTarget();
        }
        
        // Resetting to -1 here is what keeps the next command from reading this reply; nothing
        // resets it before the wait.
        Protocol.Response_Result = -1;  
        
        return iReturn;
    }     

    // Returns 0 when a DLE ACK arrived within the timeout, otherwise 1
    private static int CheckDLEACK(int iTimeout)
    {   
        // 0 until the timeout proves otherwise.
        int iReturn= 0;
        
        long startTime = System.currentTimeMillis();
       
        while (true) {  
            
             // Elapsed milliseconds since the wait began.
             long now = System.currentTimeMillis() - startTime;
             
               // Busy-waits until Protocol.CheckDLEACK becomes true or iTimeout ms pass; every
               // caller in this class passes 500.
               if (now > iTimeout) {
                   iReturn = 1;
                   break;
               }
               else if( Protocol.CheckDLEACK == true) {  
                   iReturn = 0;
                   break;
               }
         }
                
        // Cleared on both outcomes, so each wait needs a fresh ACK.
        Protocol.CheckDLEACK = false;
        
        return iReturn;
    }   
    
    /**
     * Every frame sent through here is preceded by NullSendWrite's zero bytes and pause; the query
     * resends that call write directly skip them.
     */
    private static void BTWrite(byte[] data) 
    {        
        // The preamble must go first; the frame follows after the 200 ms pause.
        NullSendWrite();
        mBluetoothChatService.write(data);
    }
    
    // Sends five zero bytes and waits briefly before the actual packet
    private static void NullSendWrite()
    {        
        // Five zero bytes, written as their own chunk before the frame.
        byte data[] = new byte[5];        
                  
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        
        // Written to the same service as the frame that follows.
        mBluetoothChatService.write(data);
        
        try {
            // The 200 ms sleep runs on the caller's thread; an interrupt only shortens it.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * Null or empty input gives null. Each byte is prefixed with "0" and cut to its last two hex
     * digits: 0x0A gives "0a" and 0xFF gives "0ff", cut to "ff".
     */
    private static String byteArrayToHex(byte[] data){

          // Both null and empty input give null, not "".
          if ((data == null) || (data.length == 0))
              return null ;
          
          StringBuffer buffer = new StringBuffer(2 * data.length) ;
          
          for (int i = 0; i < data.length; i++)
          {
              // Masking with 0xFF keeps negative bytes from expanding to eight hex digits.
              String str = "0" + Integer.toHexString(data[i] & 0xFF);
              
              // The last two characters are always the full byte value.
              buffer.append(str.substring(str.length() - 2));        
          }        
        return buffer.toString() ;
    }
    
    /**
     * Upper-case, two characters per byte using hexArray: 0xA5 becomes "A5", with v >>> 4
     * selecting the high nibble and v & 0x0F the low one.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        // Exceptions inside the loop give null.
        try{
            for ( int j = 0; j < bytes.length; j++ ) {
                v = bytes[j] & 0xFF;
                // The unsigned shift keeps the index between 0 and 15.
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            
            return new String(hexChars);
        }catch(Exception ee)
        {
            // Reached only on an exception during conversion.
            return null;
        }
    }
    
    /**
     * Hex of each char code without padding: "AB" gives "4142", but a tab gives just "9", so
     * output length varies per character.
     */
    private static String asciiToHex(String asciiStr) {
        char[] chars = asciiStr.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
          // No fixed width is applied.
          hex.append(Integer.toHexString(chars[i]));
        }
 
        return hex.toString();
    }
    
    /**
     * Two hex digits per byte, high nibble first: "0aFF" gives {0x0A, (byte)0xFF}, and letter case
     * does not matter to Character.digit. An odd length runs charAt past the end and returns null.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Half the string length, rounded down.
        byte[] data = new byte[len / 2];
        
        try{
            for (int i = 0; i < len; i += 2) {
                // High digit shifted left by four plus the low digit.
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                     + Character.digit(s.charAt(i+1), 16));
            }
            
            return data;
        } catch(Exception e)
        {
            // null signals a malformed string to the caller.
            return null;
        }
    }
    
    /**
     * Builds a frame for the NFC tag commands with a payload length chosen per sub-command: a
     * fixed size, a size derived from the data, or null when sData is too short. Missing bytes up
     * to that length are zero-padded and extra bytes are dropped; header and trailer are laid out
     * as in the hand-built frames, with gid in the message-type slot.
     */
    private static byte[] makeSendPacket(byte gid, 
    									byte mid, 
    									byte subid, 
    									byte[] sData){
    	
    	byte []	data = null;
    	
	    // null sData counts as zero bytes.
	    int dataLen = (sData != null)?sData.length:0;
	    
	    // Payload length; commands not listed below send the input as is
	    int packetLen = dataLen;
	    
	    // CMD values other than 69 and 70 keep packetLen equal to the input length.
	    switch(mid){
		    case 69:   // ISO15693
		    	// Sub-commands not listed keep packetLen equal to the input length.
		    	switch(subid){
			    	case Protocol.ISO15693Param.INVENTORY:
			    	case Protocol.ISO15693Param.STAY_QUIT:
			    	case Protocol.ISO15693Param.SELECT:
			    	case Protocol.ISO15693Param.RESET_TO_READY:
			    	case Protocol.ISO15693Param.LOCK_AFI:
			    	case Protocol.ISO15693Param.LOCK_DSFID:
			    	case Protocol.ISO15693Param.GET_SYS_INFO:
			    		// These sub-commands carry no payload; sData is ignored.
			    		packetLen = 0;
			    		break;
			    	case Protocol.ISO15693Param.LOCK_BLOCK:
			    	case Protocol.ISO15693Param.WRITE_AFI:
			    	case Protocol.ISO15693Param.WRITE_DSFID:
			    		{
			    			// One byte is required.
			    			if(dataLen < 1){
			    				return null;
			    			}
			    			// Only the first byte is sent; any further bytes are dropped.
			    			packetLen = 1;
			    		}
			    		break;
			    	case Protocol.ISO15693Param.READ_BLOCKS:
			    		{
			    			// Two bytes are required for a block read.
			    			if(dataLen < 2){
			    				Log.e("ISO15693", "Data input not enough... (2Bytes)");
			    				return null;
			    			}
			    			// Exactly two bytes are sent, whatever the input length.
			    			packetLen = 2;
			    		}
			    		break;
			    	case Protocol.ISO15693Param.WRITE_BLOCKS:
			    		{
			    			// At least two bytes are needed, the second being the block count.
			    			if(dataLen < 2){
			    				Log.e("ISO15693", "Data input not enough...");
			    				return null;
			    			}
			    			else if(sData[1] <= 0){
			    				Log.e("ISO15693", "Number of blocks...");
			    				return null;
			    			}
			    			// sData[1] is the block count and each block takes 4 bytes after the 2
			    			// leading ones: a count of 2 gives 10 payload bytes and an 18-byte
			    			// frame with LL 13. A shorter sData is zero-padded to that size.
			    			packetLen = sData[1] * 4 + 2;
			    		}
			    		break;
			    	case Protocol.ISO15693Param.GET_MULTI_SEC_STATUS:
			    		{
			    			// Two bytes are required, and the second must be positive.
			    			if(dataLen < 2){
			    				return null;
			    			}
			    			else if(sData[1] <= 0){
			    				return null;
			    			}
			    			// Only the first two bytes are sent.
			    			packetLen = 2;
			    		}
			    		break;
		    	}
		    	break;
		    case 70:   // Mifare Ultralight
		    	// Ultralight sub-commands not listed keep the input length.
		    	switch(subid){
			    	case Protocol.MifareUltralightParam.READ_BLOCKS:
			    		{
			    			if(dataLen < 2){
			    				Log.e("MifareUltralight", "Data input not enough... (2Bytes)");
			    				return null;
			    			}
			    			// Two bytes are sent for an Ultralight read.
			    			packetLen = 2;
			    		}
			    		break;
			    	case Protocol.MifareUltralightParam.WRITE_BLOCKS:
			    		{
			    			if(dataLen < 2){
			    				Log.e("MifareUltralight", "Data input not enough...");
			    				return null;
			    			}
			    			else if(sData[1] <= 0){
			    				Log.e("MifareUltralight", "Number of blocks...");
			    				return null;
			    			}
			    			// Same block formula as the ISO15693 write: count 1 gives 6 payload
			    			// bytes.
			    			packetLen = sData[1] * 4 + 2;
			    		}
			    		break;
		    	}
		    	break;
	    }

    	// Eight bytes of framing around the payload.
    	data = new byte[packetLen + 8];
    	
        data[0] = Protocol.STX; 
        // The 16-bit length is split into low byte plus 3 and high byte: 10 gives LL 13 and HL 0,
        // and 300 gives LL 47 and HL 1.
        data[1] = Protocol.LL = (byte)((packetLen & 0xFF) + 3); 
        // High byte of the payload length.
        data[2] = Protocol.HL = (byte)((packetLen& 0xFF00) >> 8) ; 
        // The caller's message type, MT_Q in both current callers.
        data[3] = gid ; 
        data[4] = Protocol.CMD = mid; 
        data[5] = Protocol.PARA = subid;
        
        // j always equals i, so payload byte i lands at index 6 + i.
        for(int i = 0, j = 0; i < packetLen; i++){
        	data[6 + j] = (byte) ((sData.length > i)?sData[i]:0x00);
        	j++;
        }
        
        // ETX directly after the payload.
        data[6 + packetLen] = Protocol.ETX;
        
        // Checksum last, over the otherwise complete frame.
        data[7 + packetLen] = Protocol.LRCCalculator(data);
                
		return data;
	}
}
