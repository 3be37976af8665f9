/*
 * Builds text commands for an attached reader's UHF module and its SD finding settings, sends each
 * through execCommand, and turns the replies into bytes, booleans, enums or result objects. The
 * UHF methods share one pattern: they default the status and mark it as failed, validate input,
 * and read the status's data format to decide whether caller bytes are taken as hex text or
 * converted to hex. Then they check isUHFAttached, pad or cut the tag data to exactly 8
 * characters, and join fixed-width hex fields with ';'. Each UHF reply goes through
 * parseUHFResponseHeader, and success needs a parsed header plus error code 0; any payload starts
 * after the 5-character header. The SD finding and interface version methods are simpler get/set
 * calls, and only GetInterfaceVersion reads the kdcDeviceInfo field.
 */
package pelvatia.kdc.sdk;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

    /**
     * Read only by GetInterfaceVersion; while it is null, that method returns null without sending
     * a command.
     */
    private KDCDeviceInfo kdcDeviceInfo;

    /*
     * ReadUHFTagMemory( 												*
     * THIS FUNCTION READS TAG INFORMATION FROM THE PASSED MEMORY BANK			*
     * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
     * bank			: [IN] - Memory Bank userdata, TID, Reserved, or EPC to read from	*
     * offset		: [IN] - Starting offset to read from								*
     * count		: [IN] - Number of words (16bits/1word) to read from the Memory Bank*
     * status		: [IN,OUT] - Status of the operation being returned                 *
     * Return byte[]: Array of user data as bytes from the specified Memory Bank.		*
     *                       **** For users who want to use String format use	 *
     *                       methods in converter class for conversion.			 *
     ***************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public byte[] ReadUHFTagMemory(byte[] data, KDCConstants.UHFMemoryBank bank, int offset, int count, UHFStatus status)
    {
        // Returns the requested words as bytes, or null on bad input, no UHF module, a missing or
        // short reply, or a nonzero device error code.
        String offsetStr;
        String countStr;
        String bankStr;
        // Base wait for one block; the block count computed below scales it.
        int waitTime = 15000; // 15s
        boolean toStrType;
        byte[] retValue = null;
        String strData, strParam;
        KDCCommandResult cmdResult = null;

        // A null status is replaced by a local one, so the caller cannot see the error code, and
        // the data format is whatever a new UHFStatus reports.
        if (status == null)
            status = new UHFStatus();
        // Nonzero, so every early return below leaves the status reporting failure; only a parsed
        // reply header can overwrite it.
        status.setErrorCode(256);

        if (data == null || data.length == 0)        // check data
            return retValue;
        // In HEX_DECIMAL format the caller's bytes are already hex characters and are sent as they
        // are; otherwise the raw bytes are turned into hex text.
        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == false) {
            return retValue;
        }

        // The wire value of the bank is its enum ordinal, so reordering UHFMemoryBank constants
        // changes what is sent; ordinal 3 becomes "03".
        bankStr = String.format(Locale.US, "%02X", bank.ordinal() & 0xff);
        if (toStrType)
            strData = new String(data);
        else
            strData = KDCConverter.ToHexString(data);

        // EPC is cut to 8 characters.
        if (strData.length() > 8)
            strData = strData.substring(0, 8);

        // EPC & TID must be sent as 8 hex characters.
        else if (strData.length() < 8) {
            // Right-pads with '0' characters, so "1A2B" becomes "1A2B0000"; the branch above turns
            // "0011223344" into "00112233".
            StringBuilder strBuild = new StringBuilder(strData);
            for (int i = strData.length(); i < 8; i++)
                strBuild.append("0");

            strData = strBuild.toString();
        }

        // Each block of up to 128 words gets 15s of wait time.
        int maxWord = 128;
        // Rounds count up to whole 128-word blocks: count 300 gives 2 with remainder 44, so 3
        // blocks and a 45000 ms wait, while any count up to 128 keeps 15000 ms.
        int neededBlock = count / maxWord;
        if (count % maxWord != 0) neededBlock++;

        if (neededBlock > 1)
            waitTime = 15000 * neededBlock;
        //------------------------------------------------------------------------------------------------------------------------

        // Offset and Count must be 4 Hex characters.
        offsetStr = String.format(Locale.US, "%04X", offset & 0xFFFF);
        // Both fields keep only their low 16 bits, so offset 70000 (0x11170) is sent as "1170" and
        // a negative value wraps the same way.
        countStr = String.format(Locale.US, "%04X", count & 0xFFFF);

        // Final Command String
        strParam = String.format(Locale.US, "%s;%s;%s;%s", strData, bankStr, offsetStr, countStr);
        // The parameter looks like "00112233;03;0000;0004", and the wait time gives the reader
        // time for large reads before execCommand gives up.
        cmdResult = execCommand(new KDCCommand("GRUR", strParam).setTerminator("#").setWaitTime(waitTime));

        // A parsed header alone is not success, because parseUHFResponseHeader returns true for
        // any error code it could read.
        if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0)) {    //check header
            try {
                // A reply of fewer than 5 characters throws here, the exception is caught, and the
                // method returns null with the header's error code still in status.
                strData = cmdResult.getResult().substring(5);                //remove header

                // The output mirrors the input format: text bytes for HEX_DECIMAL, decoded bytes
                // otherwise.
                if (toStrType)
                    retValue = strData.getBytes();
                else
                    retValue = KDCConverter.ASCIIHexString2HexArray(strData);
            } catch (IndexOutOfBoundsException ex) {                //if out of range
                ex.printStackTrace();
            }
        }
        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * WriteUHFTagMemory( 												*
 * THIS FUNCTION WRITES A UHF TAG WITH THE DATA PROVIDED					*
 * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
 * bank			: [IN] - Memory Bank userdata, TID, Reserved, or EPC to write to	*
 * offset		: [IN] - Starting offset to write at								*
 * count		: [IN] - Number of words (16bits/1word) to write to this Memory Bank*
 * value		: [IN] - Value to write to the register or memory.					*
 * 					**** For using String value use method from converter class to convert before using it here. *
 * status		: [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/@SuppressWarnings("UnusedDeclaration")
    public boolean WriteUHFTagMemory(byte[] data, KDCConstants.UHFMemoryBank bank, int offset, int count, byte[] value, UHFStatus status){

        // Returns true only when the reader's reply header carries error code 0.
        int neededBlock;
        // Half the read block size, so writes get 15 s per 64 words rather than per 128.
        int maxWrite = 64; // words per 15s block
        String offsetStr;
        String countStr, bankStr;
        int waitTime = 15000; // 15s
        boolean toStrType;
        String strData, strValue, strParam;
        KDCCommandResult cmdResult = null;
        boolean retValue = false;

        if(status == null)
            status = new UHFStatus();
        status.setErrorCode(256);

        // Both the tag data and the value must be non-empty before the module is even checked.
        if (data == null || value == null || data.length == 0 || value.length == 0) {        // check data
            return false;
        }

        toStrType = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

        if (isUHFAttached() == false) {
            return false;
        }

        // The value is turned into hex text first so that alignment and trimming below count hex
        // characters, four per word.
        if (toStrType)
            strValue = new String(value);
        else
            strValue = KDCConverter.ToHexString(value);

        bankStr = String.format(Locale.US, "%02X", bank.ordinal() & 0xff);
        offsetStr = String.format(Locale.US, "%04X", offset & 0xFFFF);

        if (toStrType)
            strData = new String(data);
        else
            strData = KDCConverter.ToHexString(data);

        // EPC is cut to 8 characters.
        if (strData.length() > 8)
            strData = strData.substring(0, 8);

            // EPC & TID must be sent as 8 hex characters.
        else if (strData.length() < 8)
        {
            StringBuilder strBuild = new StringBuilder(strData);
            for (int i = strData.length(); i < 8; i++)
                strBuild.append("0");

            strData = strBuild.toString();
        }

        // String value alignment...
        int alignments = strValue.length() % 4;            // each 1 word is 4 char(2 bytes)
        if (alignments != 0)
        {
            StringBuilder strbuild = new StringBuilder(strValue);
            for (int i = alignments; i < 4; i++)
                strbuild.append("0");

            strValue = strbuild.toString();
        }

        // A nonzero count either cuts the value or shrinks itself: count 1 with "ABCDEF00" sends
        // "ABCD", and count 4 with the same 8 characters becomes count 2. Count 0 sends the whole
        // value with count "0000".
        if (count != 0)
        {
            int maxParamLen = count * 4;
            if (maxParamLen < strValue.length())
            {
                strValue = strValue.substring(0, maxParamLen);
            }
            else if (maxParamLen > strValue.length())
            {
                count = strValue.length()/4;
            }
        }

        // Rounds the adjusted count up to 64-word blocks: count 100 needs 2 blocks and a 30000 ms
        // wait.
        neededBlock = count / maxWrite;
        if (count % maxWrite != 0) neededBlock++;

        if (neededBlock > 1)
            waitTime = 15000 * neededBlock;

        countStr = String.format(Locale.US, "%04X", count & 0xFFFF);

        // Same layout as a read, with the aligned value appended as a fifth field.
        strParam = String.format(Locale.US, "%s;%s;%s;%s;%s", strData, bankStr, offsetStr, countStr, strValue);
        cmdResult = execCommand(new KDCCommand("GRUW", strParam).setTerminator("#").setWaitTime(waitTime));

        if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0))
        {    //check header
            retValue = true;
        }

        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
    /*****************************************************************************
 * SetUHFTagLock( 													*
 * THIS FUNCTION LOCKS A UHF TAG WITH THE LOCK CODE PROVIDED					*
 * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
 * lockCode		: [IN] - Lock code, sent as 6 hex characters                 	*
 * status		: [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public boolean SetUHFTagLock(byte[] data, int lockCode, UHFStatus status){

        // Returns true only when the lock reply header carries error code 0.
        boolean toStrType;
        boolean retValue = false;
        String strData, strParam;
        KDCCommandResult cmdResult = null;

        if (status == null)
            status = new UHFStatus();
        status.setErrorCode(256);

        if (data == null || data.length == 0) {
            return false;
        }

        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == false) {
            return false;
        }

        // The same data format rule and 8-character padding or cutting as the read and write
        // methods.
        if (toStrType) strData = new String(data);
        else strData = KDCConverter.ToHexString(data);

        // EPC is cut to 8 characters.
        if (strData.length() > 8) strData = strData.substring(0, 8);

            // EPC must be sent as 8 hex characters (4 bytes EPC)
        else if (strData.length() < 8)
        {
            StringBuilder strBuild = new StringBuilder(strData);
            for (int i = strData.length(); i < 8; i++)
                strBuild.append("0");

            strData = strBuild.toString();
        }

        // Keeps only the low 24 bits and formats them as six hex digits: 0x1234 becomes "001234",
        // and higher bits are dropped.
        Integer intValue = lockCode & 0x00FFFFFF;
        strParam = String.format(Locale.US, "%s;%06X", strData, intValue);
        // The lock always waits a fixed 15 s, since no block count applies.
        cmdResult = execCommand(new KDCCommand("GRUL", strParam).setTerminator("#").setWaitTime(15000));

        if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0))
            retValue = true;
        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * KillUHFTag( 														*
 * THIS FUNCTION KILLS A UHF TAG                        					*
 * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
 * status		: [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public boolean KillUHFTag(byte[] data, UHFStatus status){
        // Needs only the tag data; returns true only for error code 0 in the reply header.
        boolean toStrType;
        boolean retValue = false;
        String strData;
        KDCCommandResult cmdResult = null;

        if (status == null)
            status = new UHFStatus();
        status.setErrorCode(256);

        if (data == null || data.length == 0) {
            return false;
        }

        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == false) {
            return false;
        }

        // Same data format choice and 8-character padding or cutting as the other tag commands.
        if (toStrType) strData = new String(data);
        else strData = KDCConverter.ToHexString(data);

        // EPC is cut to 8 characters.
        if (strData.length() > 8)    strData = strData.substring(0, 8);

            // EPC must be sent as 8 hex characters (4 bytes EPC)
        else if (strData.length() < 8)
        {
            StringBuilder strBuild = new StringBuilder(strData);
            for (int i = strData.length(); i < 8; i++)
                strBuild.append("0");

            strData = strBuild.toString();
        }

        // Final Command String
        cmdResult = execCommand(new KDCCommand("GRUZ", strData).setTerminator("#").setWaitTime(15000));

        // The padded tag data is the whole parameter, with no other fields.
        if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0))    //check header
            retValue = true;

        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
    /*****************************************************************************
 * SetUHFUntraceable												*
 * THIS FUNCTION SETS THE UNTRACEABLE SETTINGS OF A UHF TAG.		*
 *																			*
 * epcBank, bank0x2, epc, tid, user : [IN] - Values sent as one hex byte each, in this order. *
 * data			: [IN] - EPC data converted to String for transferring to KDC/ICS	*
 * status		: [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public boolean SetUHFUntraceable(int epcBank, int bank0x2, int epc, int tid, int user, byte[] data, UHFStatus status) {

        // Insertion order fixes the field order on the wire: epcBank, bank0x2, epc, tid, user,
        // then the tag data.
        List<Integer> listValue    = new ArrayList<Integer>();
        boolean toStrType;
        boolean retValue = false;
        String strData;
        KDCCommandResult cmdResult = null;

        if (status == null)
            status = new UHFStatus();
        status.setErrorCode(256);

        if (data == null || data.length == 0) {
            return false;
        }

        // The format is read before the module check, but it only affects the tag data, not the
        // five numeric fields.
        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        listValue.add(epcBank);
        listValue.add(bank0x2);
        listValue.add(epc);
        listValue.add(tid);
        listValue.add(user);

        // Unlike the other tag methods, the module check wraps the whole body, so a missing module
        // falls through to return false.
        if (isUHFAttached()) {
            StringBuilder strParam = new StringBuilder();
            for (Integer value : listValue) {
                // Each value keeps only its low byte and is followed by ';', so the tag data ends
                // up as the sixth field.
                String convertedValue = KDCConverter.ToHexString(value & 0xff);
                strParam.append(convertedValue).append(";");
            }

            if (toStrType)
                strData = new String(data);
            else
                strData = KDCConverter.ToHexString(data);

            // EPC is cut to 8 characters.
            if (strData.length() > 8)
                strData = strData.substring(0, 8);

                // EPC & TID must be sent as 8 hex characters.
            else if (strData.length() < 8)
            {
                StringBuilder strBuild = new StringBuilder(strData);
                for (int i = strData.length(); i < 8; i++)
                    strBuild.append("0");

                strData = strBuild.toString();
            }
            // Final Command String
            strParam.append(strData);
            // Sent with a fixed 15 s wait; success again needs a parsed header and error code 0.
            cmdResult = execCommand(new KDCCommand("GRUS", strParam.toString()).setTerminator("#").setWaitTime(15000));

            if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0))
                retValue = true;
        }
        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * SetUHFSelectParameter
 * THIS FUNCTION SETS THE UHF SELECT PARAMETERS.
 *																			*
 * target			: [IN] - Select target.                 *
 * action			: [IN] - Select action.                 *
 * memory			: [IN] - Memory bank to compare against.                 *
 * pointer			: [IN] - Offset in bits to start comparison from.                 *
 * length			: [IN] - Length of data to match - (in bits)                 *
 * mask				: [IN] - Hex array that will be matched on.   *
 * invalidate 		: [IN] - Sent as 01 if true, 00 if false.  *
 * status 		    : [IN] - Status of the operation being returned    *
 * Return boolean: True - Successful; False - Failed.									*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public boolean SetUHFSelectParameter(int target, int action, KDCConstants.UHFMemoryBank memory, int pointer, int length, byte[] mask, boolean invalidate, UHFStatus status){
        // Returns true only when the reader accepts the select parameters with error code 0.
        boolean toStraType;
        boolean retValue = false;
        KDCCommandResult cmdResult = null;
        StringBuilder strParam = new StringBuilder();

        if(status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        // A null bank or mask fails at once, but an empty mask passes and is sent as an empty
        // field.
        if (memory == null || mask == null){
            return false;
        }

        toStraType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        // The limit is 32 raw bytes, or 64 characters in HEX_DECIMAL format, where two characters
        // make one byte.
        int maxParamLen = 32;
        if (toStraType){
            maxParamLen = 64;
        }
        if (mask.length > maxParamLen){
            return false;
        }

        if (isUHFAttached()) {
            String strValue;
            if (toStraType) {
                strValue = new String(mask);
            }
            else{
                strValue = KDCConverter.ToHexString(mask);
            }

            // Mask length must be a multiple of 2 hex characters. If not a multiple, add a '0' to end of string.
            int strDataLen = strValue.length()%2;
            // An odd-length hex mask gets one trailing '0': "ABC" becomes "ABC0".
            if (strDataLen != 0)
            {
                int strLen = 2;
                strParam.setLength(0);
                strParam.trimToSize();
                strParam.append(strValue);

                for (int i = strDataLen; i < strLen; i++){
                    strParam.append("0");
                }
                strValue = strParam.toString();
            }
            // Mask length in bits is rounded up to whole bytes.
            // String lengths are 2 times the Byte length.
            strDataLen = length/8;

            // Converts the bit length to whole bytes and then hex characters: length 12 gives 2
            // bytes, so 4 characters.
            if ((length%8) != 0){
                strDataLen++;
            }
            strDataLen *= 2;  // adjust: hex string character length is 2 times the byte length.

            // If the length asks for more than the mask holds, the length is lowered: mask "ABCD"
            // with length 24 needs 6 characters, so length becomes 16. If it asks for less, the
            // mask is cut: length 8 gives "AB". Length 0 sends the full mask.
            if (strDataLen != 0)
            {
                if (strDataLen > strValue.length()){
                    length = strValue.length()*8/2;
                }
                else if (strDataLen < strValue.length()) {
                    strValue = strValue.substring(0, strDataLen);
                }
            }
            // Fields are target, action, bank ordinal, pointer as a 4-byte hex value, length, mask
            // and an invalidate flag; length keeps only its low byte.
            strParam.setLength(0);
            strParam.trimToSize();
            strParam.append(KDCConverter.ToHexString(target & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(action & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(memory.ordinal() & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(KDCConverter.To4ByteArray(pointer))).append(";")
                    .append(KDCConverter.ToHexString((length & 0xff))).append(";").append(strValue).append(";")
                    .append(KDCConverter.ToHexString(invalidate ? 0x01 : 0x00));

            // Reuses the cleared builder for the final parameter string, sent with a fixed 15 s
            // wait.
            cmdResult = execCommand(new KDCCommand("GRUES", strParam.toString()).setTerminator("#").setWaitTime(15000));

            if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0)){
                retValue = true;
            }
        }
        return retValue;
    }

    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * GetUHFSelectParameter
 * THIS FUNCTION GETS THE UHF SELECT PARAMETERS.
 *																			*
 * status           : [IN] - Status of the operation being returned				*
 * Return UHFResult: Select parameters, or null on failure.					*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public UHFResult GetUHFSelectParameter(UHFStatus status){
        // Returns a UHFResult holding the select parameters, or null when the module is missing,
        // the reply fails, or a field cannot be parsed.
        KDCCommandResult cmdResult = null;
        UHFResult uhfResult      = null;
        String   strResult;
        String[] strParam;
        int       intData;
        KDCConstants.UHFMemoryBank enumBank;
        byte[] strResByte;
        boolean retValue;
        boolean toStrType;

        if(status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        // The format decides only how the mask field of the reply is returned.
        toStrType = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

        if (isUHFAttached() == false){
            return uhfResult;  // null result to indicate error
        }

        // A query with no parameters, so no terminator is set here.
        cmdResult = execCommand(new KDCCommand("GRUEG").setWaitTime(15000));

        retValue = parseUHFResponseHeader(cmdResult, status);

        if (retValue == true && (status.GetErrorCode() == 0)){
            try{
                // After the 5-character header the payload is split on ';'; fewer than 7 fields
                // returns null.
                strResult = cmdResult.getResult().substring(5);
                strParam  = strResult.split(";");
                if (strParam.length < 7){
                    return uhfResult;
                }

                // Fields 0 to 4 are hex integers in the same positions the set method writes, with
                // field 2 mapped back to a memory bank by value.
                intData   = Integer.valueOf(strParam[0], 16);
                int startBit = Integer.valueOf(strParam[1], 16);
                enumBank  = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(strParam[2], 16));
                int pointer = Integer.valueOf(strParam[3], 16);
                int length = Integer.valueOf(strParam[4], 16);

                // Field 6 is the invalidate flag, parsed by ToBoolean from its text bytes.
                retValue = KDCConverter.ToBoolean(strParam[6].getBytes());
                // In HEX_DECIMAL format the mask is returned as its hex text bytes; otherwise it
                // is decoded into raw bytes.
                if (toStrType)
                {
                    strResByte = strParam[5].getBytes();
                }
                else
                {
                    strResByte = KDCConverter.ASCIIHexString2HexArray(strParam[5]);
                }

                uhfResult = new UHFResult();
                uhfResult.setSelectParameter(new UHFResult.SelectParameter(intData, startBit, enumBank, pointer, length, strResByte, retValue));
            }
            catch (NumberFormatException ex){
                // A non-hex field ends here and the method returns null.
                ex.printStackTrace();
            }
            catch (NullPointerException ex){
                ex.printStackTrace();
            }
        }

        return uhfResult;
    }
    //-------------------------------------------------------------------------------------------------------------------------

/*****************************************************************************
 * SetUHFQueryParameter												*
 * THIS FUNCTION SETS THE UHF QUERY PARAMETERS.				*
 * D, S, T, M, TREXT, Q, A : [IN] - Values sent as one hex byte each, in this order. *
 * status		    : [IN] - Status of the operation being returned                 *
 * Return boolean: True - Successful; False - Failed.									*
 *****************************************************************************/@SuppressWarnings("UnusedDeclaration")
    public boolean SetUHFQueryParameter(int D, int S, int T, int M, int TREXT, int Q, int A, UHFStatus status){
        // Returns true only when the reader accepts all seven query fields with error code 0.
        boolean retValue = false;
        KDCCommandResult cmdResult = null;
        StringBuilder strParam = new StringBuilder();

        if(status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        // Each of the seven values keeps only its low byte and is sent as hex, ';'-separated, in
        // the declared parameter order.
        if (isUHFAttached()) {
            strParam.append(KDCConverter.ToHexString(D & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(S & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(T & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(M & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(TREXT & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(Q & 0xff)).append(";")
                    .append(KDCConverter.ToHexString(A & 0xff));

            // Sent with a fixed 15 s wait, like the other UHF settings.
            cmdResult = execCommand(new KDCCommand("GRUYS", strParam.toString()).setTerminator("#").setWaitTime(15000));

            if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0)){
                retValue = true;
            }
        }
        return retValue;
    }
    //-------------------------------------------------------------------------------------------------------------------------
/*****************************************************************************
 * GetUHFQueryParameter												*
 * THIS FUNCTION GETS THE UHF QUERY PARAMETERS			*
 * D, S, T, M, TREXT, Q, A are read as hex values, in this order.	*
 * status		    : [IN] - Status of the operation being returned                 *
 * Return UHFResult: Query parameters, or null on failure.					*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public UHFResult GetUHFQueryParameter(UHFStatus status){
        // Returns a UHFResult with the seven query values, or null on any failure.
        KDCCommandResult cmdResult = null;
        UHFResult uhfResult      = null;
        String   strResult;
        String[] strParam;
        int       D;
        int       S;
        int       T;
        int       M;
        int       TREXT;
        int       Q;
        int       A;
        boolean retValue;

        if(status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        if (isUHFAttached() == false){
            return uhfResult;  // null result to indicate error
        }

        // A query with no parameters and a fixed 15 s wait.
        cmdResult = execCommand(new KDCCommand("GRUYG").setWaitTime(15000));

        retValue = parseUHFResponseHeader(cmdResult, status);

        if (retValue == true && (status.GetErrorCode() == 0)){
            try{
                // Strips the 5-character header; fewer than 7 ';'-separated fields returns null.
                strResult = cmdResult.getResult().substring(5);
                strParam  = strResult.split(";");
                if (strParam.length < 7){
                    return uhfResult;
                }
                // Each field is parsed as hex in the same order the set method writes them; a
                // non-hex field is caught below and null returned.
                D   = Integer.parseInt(strParam[0], 16);
                S   = Integer.parseInt(strParam[1], 16);
                T   = Integer.parseInt(strParam[2], 16);
                M   = Integer.parseInt(strParam[3], 16);
                TREXT   = Integer.parseInt(strParam[4], 16);
                Q   = Integer.parseInt(strParam[5], 16);
                A   = Integer.parseInt(strParam[6], 16);

                uhfResult = new UHFResult();
                uhfResult.setQueryParameter(new UHFResult.QueryParameter(D, S, T, M, TREXT, Q, A));
            }
            catch (NumberFormatException ex){
                ex.printStackTrace();
            }
            catch (NullPointerException ex){
                ex.printStackTrace();
            }
        }
        return uhfResult;
    }
    //-------------------------------------------------------------------------------------------------------------------------
    /*****************************************************************************
 AuthenticateUHFTag()
 THIS FUNCTION Authenticate the UHF Tag.
                                                                    *
 * messageLength            : [IN] - Sent as one hex byte		    *
 * isSended                 : [IN] - Sent as one hex byte		    *
 * sendLength               : [IN] - Sent as one hex byte    		*
 * bitPointer               : [IN] - Length of data in bits   		    *
 * data                     : [IN] - Data to send.   			*
 * status		            : [IN] - Status of the operation being returned                 *
 * Return byte[]: Response data, or null on failure.				*
*****************************************************************************/
    @SuppressWarnings("UnusedDeclaration")
    public byte[] AuthenticateUHFTag(int messageLength, int isSended, int sendLength, int bitPointer, byte[] data, UHFStatus status){
        // Returns the reply payload as bytes, or null on empty data, no module, a failed reply or
        // a short reply.
        StringBuilder strParam = new StringBuilder();
        boolean toStrType;
        byte[] retValue        = null;
        String strValue;
        KDCCommandResult cmdResult = null;

        if (status == null){
            status = new UHFStatus();
        }
        status.setErrorCode(256);

        // Empty or null data fails before the module check, leaving the status at its nonzero
        // default.
        if (data == null || data.length == 0){
            return retValue;
        }

        // The format decides both how the data is sent and how the reply payload is returned.
        toStrType = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached()) {

            if (toStrType)
                strValue = new String(data);
            else
                strValue = KDCConverter.ToHexString(data);

            // Data length must be a multiple of 2 hex characters. If not a multiple, add a '0' to end of string.
            int strDataLen = strValue.length()%2;
            // Odd-length hex data gets one trailing '0', as in the select mask: "ABC" becomes
            // "ABC0".
            if (strDataLen != 0)
            {
                int strLen = 2;
                strParam.setLength(0);
                strParam.trimToSize();
                strParam.append(strValue);
                for (int i = strDataLen; i < strLen; i++)
                    strParam.append("0");
                strValue = strParam.toString();
            }

            // Bit length is rounded up to whole bytes.
            // String lengths are 2 times the Byte length.
            strDataLen = bitPointer / 8;
            // Rounds the bit count up to whole bytes, then doubles it into hex characters:
            // bitPointer 20 gives 3 bytes, so 6 characters.
            if ((bitPointer % 8) != 0) strDataLen++;
            strDataLen *= 2;    // adjust: hex string character length is 2 times the byte length.

            // Data shorter than the bit count lowers bitPointer to the data's bit length, and
            // longer data is cut; a zero bit count sends all data.
            if (strDataLen != 0) {
                if (strDataLen > strValue.length())
                    bitPointer = strValue.length() * 8 / 2;
                else if (strDataLen < strValue.length())
                    strValue = strValue.substring(0, strDataLen);
            }

            strParam.setLength(0);
            strParam.trimToSize();
            // Three one-byte fields, the bit count as four hex digits (low 16 bits), then the
            // data, all ';'-separated.
            strParam.append(String.format(Locale.US, "%02X", messageLength & 0xFF)).append(";")
                    .append(String.format(Locale.US, "%02X", isSended & 0xFF)).append(";")
                    .append(String.format(Locale.US, "%02X", sendLength & 0xFF)).append(";")
                    .append(String.format(Locale.US, "%04X", bitPointer & 0xFFFF)).append(";")
                    .append(strValue);
            cmdResult = execCommand(new KDCCommand("GRUN", strParam.toString()).setTerminator("#").setWaitTime(15000));

            if (parseUHFResponseHeader(cmdResult, status) && (status.GetErrorCode() == 0)){
                try
                {    //remove header
                    // The 5-character header is removed; a shorter reply is caught and the method
                    // returns null.
                    strValue  = cmdResult.getResult().substring(5);
                    retValue = toStrType ? strValue.getBytes() : KDCConverter.ASCIIHexString2HexArray(strValue);
                }
                catch (IndexOutOfBoundsException ex){  //if out of range
                    ex.printStackTrace();
                }
            }
        }
        return retValue;
    }

    // Checks for the "H" header and stores the 4 hex character error code in status.
    private boolean parseUHFResponseHeader(KDCCommandResult cmdResult, UHFStatus status){
        // Returns true when the reply starts with 'H' in either case and has four characters after
        // it, whatever error code they hold; callers must still check for code 0.
        boolean ret = false;
        int errCode;
        if (cmdResult != null && cmdResult.getResult() != null){
            try {
                // A null command result, a null reply, a missing 'H' or a reply under 5 characters
                // returns false and leaves the status as callers set it.
                if (cmdResult.getResult().substring(0, 1).equalsIgnoreCase("H")){
                    // Characters 1 to 4 are hex digits turned into bytes and then an int:
                    // "H0000..." gives 0, which every caller treats as success.
                    errCode = KDCConverter.ToInt32(KDCConverter.HexString2HexBytes(cmdResult.getResult().substring(1, 5)));
                    // The code is stored only when a status was passed; every caller in this class
                    // passes one.
                    if (status != null){
                        status.setErrorCode(errCode);
                    }
                    ret = true;
                }
            }
            catch (IndexOutOfBoundsException ex){
                ex.printStackTrace();
            }
        }
        return ret;
    }

/**************************************************************
 * *************** SD Finding Configuration ***************
 *************************************************************/

    /**
     * Get SD Finding Range.
     *
     */
    public KDCConstants.SDFindingRange GetSDFindingRange() {
        // Converts the raw reply with ToInt32Ex and maps that number to the matching range
        // constant.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS1G"));
        return KDCConstants.SDFindingRange.getSDFindingRangeByValue(KDCConverter.ToInt32Ex(cmdResult.getRawResult()));
    }

    /**
     * Set SD Finding Range.
     *
     */
    public boolean SetSDFindingRange(KDCConstants.SDFindingRange newValue) {
        // A null range fails without sending anything.
        if (newValue == null) {
            return false;
        }
        // Sends the constant's own value, not its ordinal, with a '#' terminator; the command's
        // status is the result.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS1S", newValue.GetValue()).setTerminator("#"));

        return cmdResult.getStatus();
    }

    /**
     * Is SD Finding Host Alert Enabled?
     *  This feature enables SD Finding Host Alert.
     *
     */
    public boolean IsSDFindingHostAlertEnabled() {
        // The raw reply is turned into a boolean by ToBoolean; the other feature getters below
        // read their settings the same way.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS2G"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    /**
     * Enable or Disable SD Finding Host Alert
     *
     */
    public boolean EnableSDFindingHostAlert(boolean bEnable) {
        // The flag goes straight into the command without a terminator, and the command status is
        // returned; the other enable methods below work the same way.
        KDCCommandResult cmdReturn = execCommand(new KDCCommand("bTS2S", bEnable));

        return cmdReturn.getStatus();
    }

    /**
     * Is SD Finding Beep Enabled?
     *
     */
    public boolean IsSDFindingBeepEnabled() {
        // Reads the beep setting as a boolean from the raw reply.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS3G"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    /**
     * Enable or Disable SD Finding Beep
     *
     */
    public boolean EnableSDFindingBeep(boolean bEnable) {
        // Sends the beep flag and returns the command status.
        KDCCommandResult cmdReturn = execCommand(new KDCCommand("bTS3S", bEnable));

        return cmdReturn.getStatus();
    }

    /**
     * Is SD Finding Vibrator Enabled?
     *
     */
    public boolean IsSDFindingVibratorEnabled() {
        // Reads the vibrator setting as a boolean from the raw reply.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS4G"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    /**
     * Enable or Disable SD Finding Vibrator
     *
     */
    public boolean EnableSDFindingVibrator(boolean bEnable) {
        // Sends the vibrator flag and returns the command status.
        KDCCommandResult cmdReturn = execCommand(new KDCCommand("bTS4S", bEnable));

        return cmdReturn.getStatus();
    }

    /**
     * Is SD Finding Store Enabled?
     *
     */
    public boolean IsSDFindingStoreEnabled() {
        // Reads the store setting as a boolean from the raw reply.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS5G"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    /**
     * Enable or Disable SD Finding Store
     *
     */
    public boolean EnableSDFindingStore(boolean bEnable) {
        // Sends the store flag and returns the command status.
        KDCCommandResult cmdReturn = execCommand(new KDCCommand("bTS5S", bEnable));

        return cmdReturn.getStatus();
    }

    /**
     * Get SD Finding Security
     *
     */
    public KDCConstants.SDFindingSecurity GetSDFindingSecurity() {
        // Same conversion as the range getter, mapped to a security constant by value.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS6G"));
        return KDCConstants.SDFindingSecurity.getSDFindingSecurityByValue(KDCConverter.ToInt32Ex(cmdResult.getRawResult()));
    }

    /**
     * Set SD Finding Security
     *
     */
    public boolean SetSDFindingSecurity(KDCConstants.SDFindingSecurity newValue) {
        // A null security value fails without sending anything.
        if (newValue == null) {
            return false;
        }
        // Sends the constant's value with a '#' terminator and returns the command status.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS6S", newValue.GetValue()).setTerminator("#"));

        return cmdResult.getStatus();
    }

    /**
     * Get SD Finding Custom Key Data
     *
     */
    public String GetSDFindingCustomKeyData() {
        // Unlike the other getters, this reads the parsed result string rather than the raw reply.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS7G"));

        // Reader returned key data.
        String result = cmdResult.getResult();
        // Only an 8-character reply counts as key data and is returned uppercased; a null reply or
        // any other length gives null.
        if ((result != null) && (result.length() == 8))  // 8 char. long
        {
            result = result.toUpperCase();
            return result;
        }

        // else if failed
        return null;
    }

    /**
     * Set SD Finding Custom Key Data
     *
     */
    public boolean SetSDFindingCustomKeyData(String keyData) {
        // Validate Hex String. (8 char only)
        if ((keyData == null) || (keyData.length() != 8) || !keyData.matches("[0-9a-fA-F]+")) {
            // Only exactly eight hex digits are sent, in the case given: "12ab34CD" passes, while
            // "12AB34C" or "12AB34CG" fail without contacting the reader.
            return false;
        }

        // Send to Reader.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTS7S", keyData).setTerminator("#"));
        // Returns the command status; the key is not read back to confirm it.
        return cmdResult.getStatus();
    }

/**************************************************************
 * *************** Interface Version ***************
 *************************************************************/

    /**
     * Get Interface version
     *
     */
    public String GetInterfaceVersion() {
        // Without device info the config stays null, matches neither model, and the method returns
        // null.
        KDCConstantsPrivate.KDC.ModelConfig config = null;
        if (this.kdcDeviceInfo != null)
            config = this.kdcDeviceInfo.getModelConfig();

        // Only these two model configs are sent the version query; for every other model the
        // method returns null without a command.
        if ((config == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO) ||
            (config == KDCConstantsPrivate.KDC.ModelConfig.SKX5)) {
            // Sends the query without a terminator or custom wait and returns the parsed result
            // string, which may itself be null.
            KDCCommandResult cmdResult = execCommand(new KDCCommand("Ib"));
            return cmdResult.getResult();
        }
        return null;
    }

}
