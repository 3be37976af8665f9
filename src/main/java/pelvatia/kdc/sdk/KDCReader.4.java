/*
 * Exposes the reader's device settings as getter and setter pairs, each of which builds a
 * KDCCommand from a short command string plus an optional argument, runs it through execCommand
 * (or execCommandWoTerminator for the prefix and suffix), and turns the returned KDCCommandResult
 * into a value. Setters mostly return result.getStatus(). Getters decode the raw response bytes
 * through KDCConverter and an enum lookup, or take the text result as it is. Model-dependent
 * behaviour rests on the kdcDeviceInfo field and on capability checks such as IsModel2D,
 * IsMSRSupported, isMSRICAttached and IsNFCSupported, which let many MSR and NFC calls return
 * early without sending anything. MSR decryption settings are kept in the isDecryptEnabled and
 * aesKey fields.
 */
package pelvatia.kdc.sdk;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * KDCReader class implements the interfaces to the KDC.
 */

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    /**
     * Description of the connected KDC. When it is null, GetSymbology returns null and both
     * symbology bulk setters return false, because SetSymbology rejects a null device.
     * SetDataFormat also writes the chosen format back into it.
     */
    private KDCDeviceInfo kdcDeviceInfo;

    /**
     * This gets the symbologies setting in the current KDC.
     *
     * @return The encapsulated symbology
     */
    public KDCSymbology GetSymbology() {
        // Stays null unless a device is known and the symbology read succeeds.
        KDCSymbology symbology = null;
        KDCConstants.MRZMode mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;

        if (kdcDeviceInfo != null) {
            int respLen = 4; // 4 bytes for 1D barcodes, 8 bytes for 2D barcodes

            // A 2D model answers with 8 bytes instead of 4, so the expected length must match the
            // model or the response is read at the wrong size.
            if (kdcDeviceInfo.IsModel2D()) {
                respLen = 8;
            }

            // The response length chosen above, 4 or 8, is attached to the "s" request.
            KDCCommand command = new KDCCommand("s").setResponseLength(respLen);

            KDCCommandResult result = execCommand(command);

            // The MRZ mode is looked up after the "s" command and whatever its status. For models
            // outside GetMRZMode's fixed lists this sends a second command, "IDV", so one call can
            // cause two exchanges with the device.
            mrzMode = GetMRZMode(kdcDeviceInfo);

            // On failure the method returns null, the same value it returns when no device is
            // known.
            if (result.getStatus() == true) {
                symbology = new KDCSymbology(result.getRawResult(), kdcDeviceInfo, mrzMode);
            }
        }

        return symbology;
    }

    /**
     * This sets the symbologies setting to the current KDC.
     *
     * @param symbology  The symbology to set
     * @param deviceInfo KDCDeviceInfo object of current KDC model
     * @return <b>true</b> if setting symbology is successful. <b>false</b> otherwise.
     */
    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo deviceInfo) {
        // The null check comes before symbology is used. With a known device, a null symbology
        // throws when GetCommand is called.
        if (deviceInfo == null)
            return false;

        // This is double the 5000 ms wait used for the scan timeout; the device may take longer to
        // answer a symbology write.
        int waitTime = 10000; // 10 sec

        // The payload is whatever symbology.GetCommand builds for the given model, and "#" closes
        // the command.
        KDCCommand command = new KDCCommand("S", symbology.GetCommand(deviceInfo)).setTerminator("#").setWaitTime(waitTime);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This disable all symbologies of a KDC.
     *
     * @return <b>true</b> if setting symbology is successful. <b>false</b> otherwise.
     */
    public boolean DisableAllSymbologies() {
        /*
         * Disables all symbologies. Many models have 4 bytes of symbology data,
         * but some 2D models have 8 bytes of symbology data
         */
        byte[] symbologyData = new byte[8];
        // Java already zero-fills a new array; the fill only states that every symbology bit is
        // off.
        Arrays.fill(symbologyData, (byte) 0);

        // The same 8-byte buffer is used for every model, and kdcDeviceInfo is passed on to
        // GetCommand through SetSymbology.
        KDCSymbology symbology = new KDCSymbology(symbologyData);

        return SetSymbology(symbology, kdcDeviceInfo);
    }

    /**
     * This enable all symbologies of a KDC.
     *
     * @return <b>true</b> if setting symbology is successful. <b>false</b> otherwise.
     */
    public boolean EnableAllSymbologies() {
        ByteBuffer data;

        // This checks the reader's own IsModel2D, not kdcDeviceInfo directly, to pick an 8-byte or
        // a 4-byte buffer.
        if (IsModel2D()) {
            /*
             * Many models have 4 bytes of symbology data,
             * but some 2D models have 8 bytes of symbology data
             */
            data = ByteBuffer.allocate(8);
        } else {
            data = ByteBuffer.allocate(4);
        }

        // The same test is repeated, so the bit pattern written always matches the buffer size
        // chosen above.
        if (IsModel2D()) {
            // ByteBuffer is big-endian by default, so this relative put writes 01 FF FF FF into
            // bytes 0 to 3 and advances the position to 4.
            data.putInt(0x1FFFFFF);
            // This absolute put writes 00 00 07 FF into bytes 4 to 7 without moving the position,
            // filling the second half of the 8-byte buffer.
            data.putInt(4, 0x07FF);
        } else {
            // The 4-byte buffer receives 00 0F FF FF, most significant byte first.
            data.putInt(0x0FFFFF);
        }

        // A buffer made by allocate is backed by an array, so array() hands over exactly the bytes
        // written above.
        KDCSymbology symbology = new KDCSymbology(data.array());

        return SetSymbology(symbology, kdcDeviceInfo);
    }

    /**
     * Decides which MRZ mode applies to a device. A null device, a non-barcode device or a non-2D
     * device gives MRZ_MODE_NONE without any command. Known model configs map to a fixed mode.
     * KDCEX decides from its own OCR and MRZ flags, and any other model is asked with an "IDV"
     * command.
     */
    public KDCConstants.MRZMode GetMRZMode(KDCDeviceInfo deviceInfo) {
        KDCConstants.MRZMode mode = KDCConstants.MRZMode.MRZ_MODE_NONE;

        if (deviceInfo == null)
            return mode;

        // Both conditions must hold to go on. A 1D barcode model or a non-barcode device stops
        // here with MRZ_MODE_NONE.
        if (deviceInfo.IsBarcode() != true || deviceInfo.IsModel2D() != true)
            return mode;

        KDCConstantsPrivate.KDC.ModelConfig modelCfg = deviceInfo.getModelConfig();

        switch (modelCfg) {
            // These 2D barcode models are listed on purpose so that they skip the "IDV" query in
            // the default branch and keep MRZ_MODE_NONE.
            case KDC30:
            case KDC30i:
                mode = KDCConstants.MRZMode.MRZ_MODE_NONE;
                break;

            case KDC300:
            case KDC420:
            case KDC425:
            case KDC350C:
            case KDC350C2:
            case KDC350C2KT:
            case KDC350C2CDMA:
            case KDC350C2WiFi:
            case KDC450:
            case KDC425R2:
            case KDC421:
            case KDC450UHF:
                mode = KDCConstants.MRZMode.MRZ_MODE_OCR; // OCR only
                break;

            // The flags are tested in order: both set gives OCR_MRZ, then OCR alone, then MRZ
            // alone. With neither flag set the mode stays NONE.
            case KDCEX:
                if (deviceInfo.IsOCR() == true && deviceInfo.IsMRZ() == true)
                    mode = KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ;
                else if (deviceInfo.IsOCR() == true)
                    mode = KDCConstants.MRZMode.MRZ_MODE_OCR;
                else if (deviceInfo.IsMRZ() == true)
                    mode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
                break;

            // Any model not listed is asked directly. Only a successful text answer that starts
            // with "BD" gives MRZ_MODE_MRZ. A failure, a null result or any other text leaves
            // MRZ_MODE_NONE.
            default:
                KDCCommand command = new KDCCommand("IDV");
                KDCCommandResult result = execCommand(command);

                if (result.getStatus() == true && result.getResult() != null) {
                    if (result.getResult().startsWith("BD"))
                        mode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
                }
                break;
        }

        return mode;
    }

    /**
     * This gets the scan timeout or scanning timer time of the KDC in milliseconds.
     * If no data is received within the scan timeout period, the KDC will stop scanning or reading.
     *
     * @return The scan timeout in millisecond.
     */
    public int GetScanTimeout() {
        // The status is not consulted. The returned value is whatever KDCConverter.ToInt32 makes
        // of the raw response, so this -1 is always replaced.
        int timeout = -1;

        KDCCommand command = new KDCCommand("t");

        KDCCommandResult result = execCommand(command);
        timeout = KDCConverter.ToInt32(result.getRawResult());

        return timeout;
    }

    /**
     * This sets the scan timeout or scanning timer time of the KDC in milliseconds.
     * If no data is received within the scan timeout period, the KDC will stop scanning or reading.
     *
     * @param timeoutms The timeout in millisecond to set, clamped to 100..10000.
     * @return <b>true</b> if setting scan timeout is successful. <b>false</b> otherwise.
     */
    public boolean SetScanTimeout(int timeoutms) {
        // Out-of-range values are clamped rather than rejected. For example, 50 is sent as 100,
        // 20000 as 10000, and 3000 unchanged.
        if (timeoutms < 100)
            timeoutms = 100;
        else if (timeoutms > 10000)
            timeoutms = 10000;

        // The clamped value goes as the integer argument of "T", with a 5-second wait and a "#"
        // terminator.
        KDCCommand command = new KDCCommand("T", timeoutms).setWaitTime(5000).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This sets the way that incoming scan data is processed.
     *
     * @param dataProcess enum DataProcess
     * @return <b>true</b> if setting data process mode is successful. <b>false</b> otherwise.
     */
    public boolean SetDataProcessMode(KDCConstants.DataProcess dataProcess) {
        // The enum's ordinal is sent as a decimal string, so the value the device receives depends
        // on the declaration order of DataProcess. Reordering that enum changes what is sent.
        KDCCommand command = new KDCCommand("U", Integer.toString(dataProcess
                .ordinal())).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This returns the way that incoming scan data is processed.
     *
     * @return enum DataProcess
     */
    public KDCConstants.DataProcess GetDataProcessMode() {
        KDCConstants.DataProcess dataProcess = null;
        KDCCommand command = new KDCCommand("u");

        KDCCommandResult result = execCommand(command);

        // The raw response is decoded to an integer and mapped back through GetDataProcess, the
        // inverse of the ordinal sent by SetDataProcessMode.
        dataProcess = KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(result.getRawResult()));

        return dataProcess;
    }

    /**
     * This sets the type of HEX data to send to the application.
     *
     * @param dataFormat enum KDCConstants.DataFormat
     * @return <b>true</b> if setting data format is successful. <b>false</b> otherwise.
     */
    public boolean SetDataFormat(KDCConstants.DataFormat dataFormat) {

        // The ordinal of DataFormat is the wire value, so its declaration order matters here too.
        KDCCommand command = new KDCCommand("w", dataFormat.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        // The cached format is updated before the status is checked, so kdcDeviceInfo holds the
        // requested format even if the device rejected it.
        if (kdcDeviceInfo != null)
            kdcDeviceInfo.setDataFormat(dataFormat);

        return result.getStatus();
    }

    /**
     * This gets the current HEX data format of KDC.
     *
     * @return The KDC's data format.
     */
    public KDCConstants.DataFormat GetDataFormat() {
        KDCConstants.DataFormat dataFormat = null;
        KDCCommand command = new KDCCommand("GnF");

        KDCCommandResult result = execCommand(command);

        // Unlike most getters here, the value is decoded only on success; otherwise null is
        // returned.
        if (result.getStatus() == true) {
            dataFormat = KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(result.getRawResult()));
        }

        return dataFormat;
    }

    /**
     * This sets the transmission data security level.
     *
     * @param securityLevel The security level to set.
     * @return <b>true</b> if setting security level is successful. <b>false</b> otherwise.
     */
    public boolean SetSecurityLevel(int securityLevel) {
        // The level is passed through without a range check, so the device alone decides whether
        // it is valid.
        KDCCommand command = new KDCCommand("Z", securityLevel).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the transmission data security level.
     *
     * @return The security level.
     */
    public int GetSecurityLevel() {
        int level = 0;

        KDCCommand command = new KDCCommand("z");

        KDCCommandResult result = execCommand(command);
        // The raw response is converted whatever the command status.
        level = KDCConverter.ToInt32(result.getRawResult());

        return level;
    }

    /**
     * This gets the barcode data prefix set in KDC.
     *
     * @return The barcode data prefix.
     */
    public String GetDataPrefix() {
        String prefix = null;
        KDCCommand command = new KDCCommand("GEGP");

        KDCCommandResult result = execCommand(command);
        prefix = result.getResult();

        // A successful read with no text becomes "", so callers can tell an empty prefix from a
        // failed read. On failure the value stays as getResult returned it.
        if (result.getStatus() == true && prefix == null) {
            prefix = "";
        }

        return prefix;
    }

    /**
     * This sets the barcode data prefix.
     *
     * @param prefix The barcode data prefix to set.
     * @return <b>true</b> if setting prefix is successful. <b>false</b> otherwise.
     */
    public boolean SetDataPrefix(String prefix) {
        // The command carries the prefix length followed by the text, for example 2 and "AB". A
        // null prefix throws here, so callers must pass at least "".
        KDCCommand command = new KDCCommand("GESP", prefix.length(), prefix);

        // Prefix and suffix are the only settings sent without a terminator.
        KDCCommandResult result = execCommandWoTerminator(command);

        return result.getStatus();
    }

    /**
     * This gets the current barcode data suffix set in KDC.
     *
     * @return The barcode data suffix.
     */
    public String GetDataSuffix() {
        String suffix = null;
        KDCCommand command = new KDCCommand("GEGS");

        KDCCommandResult result = execCommand(command);
        suffix = result.getResult();

        // As with the prefix, success with no text gives "" and failure keeps getResult's value.
        if (result.getStatus() == true && suffix == null) {
            suffix = "";
        }

        return suffix;
    }

    /**
     * This sets the barcode suffix.
     *
     * @param suffix The suffix to set.
     * @return <b>true</b> if setting suffix is successful. <b>false</b> otherwise.
     */
    public boolean SetDataSuffix(String suffix) {
        // Length and text are sent as with the prefix, also without a terminator, and a null
        // suffix throws here.
        KDCCommand command = new KDCCommand("GESS", suffix.length(), suffix);

        KDCCommandResult result = execCommandWoTerminator(command);

        return result.getStatus();
    }

    /**
     * This enable/disable AgeVerify data format.
     *
     * @param enable Enable/disable AgeVerify.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableAgeVerify(boolean enable) {
        // The boolean goes straight into the command, with no "#" terminator.
        KDCCommand command = new KDCCommand("GVAS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the AgeVerify data format setting is enabled or disabled.
     *
     * @return <b>true</b> if AgeVerify is enabled. <b>false</b> otherwise.
     */
    public boolean IsAgeVerifyEnabled() {
        boolean enabled = false;
        KDCCommand command = new KDCCommand("GVAG");

        KDCCommandResult result = execCommand(command);
        // The raw response is turned into a boolean by KDCConverter.ToBoolean without looking at
        // the status.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

     /**
     * This sets the AIMID setting.
     *
     * @param aimidStatus enum AIMStatus
     * @return <b>true</b> if setting AIMID is successful. <b>false</b> otherwise.
     */
    public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus aimidStatus) {
        // Unlike most setters, this sends the enum's GetValue() rather than its ordinal, so the
        // wire value does not depend on declaration order.
        KDCCommand command = new KDCCommand("GESA", aimidStatus.GetValue()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the AIMID setting.
     *
     * @return enum AIMIDStatus
     */
    public KDCConstants.AIMIDStatus GetAIMIDSetting() {
        KDCConstants.AIMIDStatus state = null;

        KDCCommand command = new KDCCommand("GEGA");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped back through GetAIMIDStatus.
        state = KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(result.getRawResult()));

        return state;
    }

    /**
     * This gets the barcode partial data options.
     *
     * @return Barcode partial data options.
     */
    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        KDCPartialDataOptions options;

        // Three separate requests are made in this order: start position, length, then action.
        // None of their statuses is checked before the options object is built.
        int startPosition = GetPartialDataStartPosition();
        int length = GetPartialDataLength();
        KDCConstants.PartialDataAction action = GetPartialDataAction();

        options = new KDCPartialDataOptions(startPosition, length, action);

        return options;
    }

    /**
     * This sets the barcode partial data options.
     *
     * @param options The partial data options to set.
     */
    public void SetBarcodePartialDataOption(KDCPartialDataOptions options) {
        // The three setters run in sequence and their results are discarded, so a failure in one
        // neither stops the others nor reaches the caller.
        SetPartialDataStartPosition(options.GetStartingPosition());
        SetPartialDataLength(options.GetLength());
        SetPartialDataAction(options.GetDataAction());
    }

    /**
     * This set option for barcode partial data start position.
     *
     * @param position The partial data start position to set.
     * @return <b>true</b> if setting start position is successful. <b>false</b> otherwise.
     */
    public boolean SetPartialDataStartPosition(int position) {
        KDCCommand command = new KDCCommand("GESO", position).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets option for barcode partial data start position.
     *
     * @return partial data position.
     */
    public int GetPartialDataStartPosition() {
        // This default is overwritten by the converted response below.
        int position = 1;
        KDCCommand command = new KDCCommand("GEGO");

        KDCCommandResult result = execCommand(command);

        // The start position comes from the raw response whatever the status.
        position = KDCConverter.ToInt32(result.getRawResult());

        return position;
    }

    /**
     * This set option for barcode partial data length.
     *
     * @param length The partial data length to set.
     * @return <b>true</b> if setting length is successful. <b>false</b> otherwise.
     */
    public boolean SetPartialDataLength(int length) {
        // The length goes as a plain integer argument, unlike the MSR variant, which sends a hex
        // string.
        KDCCommand command = new KDCCommand("GESL", length).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets option for barcode partial data length.
     *
     * @return partial data length.
     */
    public int GetPartialDataLength() {
        KDCCommand command = new KDCCommand("GEGL");

        KDCCommandResult result = execCommand(command);

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This set option for barcode partial data action.
     *
     * @param mode enum PartialDataAction
     * @return <b>true</b> if setting partial data action is successful. <b>false</b> otherwise.
     */
    public boolean SetPartialDataAction(KDCConstants.PartialDataAction mode) {
        // The PartialDataAction ordinal is the wire value.
        KDCCommand command = new KDCCommand("GEST", mode.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets option for barcode partial data action.
     *
     * @return enum PartialDataAction
     */
    public KDCConstants.PartialDataAction GetPartialDataAction() {
        KDCCommand command = new KDCCommand("GEGT");

        KDCCommandResult result = execCommand(command);

        // GetActionFlag maps the decoded integer back to a PartialDataAction.
        return KDCConstants.PartialDataAction.GetActionFlag(
                KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * This gets the status of duplicate check.
     *
     * @return <b>true</b> if duplicate check is enabled. <b>false</b> otherwise.
     */
    public boolean IsDuplicateCheckEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GnDG");

        KDCCommandResult result = execCommand(command);
        // "GnDG" reads the flag that "GnDS" writes in EnableDuplicateCheck.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable duplicate checking.
     *
     * @param enable Enable/disable duplicate check.
     * @return <b>true</b> if duplicate check is set. <b>false</b> otherwise.
     */
    public boolean EnableDuplicateCheck(boolean enable) {
        // The boolean is embedded in the command, which has no terminator.
        KDCCommand command = new KDCCommand("GnDS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the status of auto erase.
     *
     * @return <b>true</b> if auto erase is enabled. <b>false</b> otherwise.
     */
    public boolean IsAutoEraseEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GnEG");

        KDCCommandResult result = execCommand(command);
        // "GnEG" reads the flag that "GnES" writes in EnableAutoErase.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable auto erase of scanned data.
     *
     * @param enable Enable/disable auto erase.
     * @return <b>true</b> if auto erase is set. <b>false</b> otherwise.
     */
    public boolean EnableAutoErase(boolean enable) {
        // The boolean is embedded in the command, which has no terminator.
        KDCCommand command = new KDCCommand("GnES", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the status of (Scan if already connected mode).
     *
     * @return <b>true</b> if Scan if already connected mode is enabled. <b>false</b> otherwise.
     */
    public boolean IsScanIfConnectedEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GnsG");

        KDCCommandResult result = execCommand(command);
        // "GnsG" reads the flag that "GnsS" writes in EnableScanIfConnected.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable scan if already connected mode.
     *
     * @param enable Enable/disable Scan if already connected mode.
     * @return <b>true</b> if Scan if already connected mode is set. <b>false</b> otherwise.
     */
    public boolean EnableScanIfConnected(boolean enable) {
        // The boolean is embedded in the command, which has no terminator.
        KDCCommand command = new KDCCommand("GnsS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the status of MSR error beep setting.
     *
     * @return <b>true</b> if MSR error beep is enabled. <b>false</b> otherwise.
     */
    public boolean IsMSRErrorBeepEnabled() {
        boolean enabled = false;

        // No command is sent only when the reader neither supports MSR nor has an MSR IC attached;
        // either one is enough to continue. A false result can therefore mean either no MSR
        // hardware or the beep being off.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return enabled;

        KDCCommand command = new KDCCommand("GnMBG");

        KDCCommandResult result = execCommand(command);
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable the MSR error beep.
     *
     * @param enable Enable/disable MSR error beep.
     * @return <b>true</b> if this MSR error beep setting is implemented. <b>false</b> otherwise.
     */
    public boolean EnableMSRErrorBeep(boolean enable) {
        // This uses the same capability guard as the getter. Unlike the other boolean setters,
        // this one adds a "#" terminator.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        KDCCommand command = new KDCCommand("GnMBS", enable).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the type of data the MSR reader should extract.
     *
     * @return enum KDC_MSRDataType
     */
    public KDCConstants.MSRDataType GetMSRDataType() {
        KDCConstants.MSRDataType type = null;

        KDCCommand command = new KDCCommand("GnMDG");

        KDCCommandResult result = execCommand(command);

        // The raw response is decoded and mapped through GetMSRDataType with no capability check.
        type = KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(result.getRawResult()));

        return type;
    }

    /**
     * This sets the type of data the MSR reader should extract.
     *
     * @param type The MSR type of data.
     * @return <b>true</b> if MSR data type is set. <b>false</b> otherwise.
     */
    public boolean SetMSRDataType(KDCConstants.MSRDataType type) {
        // The MSRDataType ordinal is the wire value.
        KDCCommand command = new KDCCommand("GnMDS", type.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the MSR encryption type used.
     *
     * @return enum MSRDataEncryption
     */
    public KDCConstants.MSRDataEncryption GetMSRDataEncryption() {
        KDCConstants.MSRDataEncryption type = null;

        KDCCommand command = new KDCCommand("GnMEG");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetMSRDataEncryption.
        type = KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(result.getRawResult()));

        return type;
    }

    /**
     * This sets the type of encryption data when using MSR.
     *
     * @param encryptionType The encryption type to set.
     * @return <b>true</b> if encryption is set. <b>false</b> otherwise.
     */
    public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption encryptionType) {
        // The MSRDataEncryption ordinal is the wire value.
        KDCCommand command = new KDCCommand("GnMES", encryptionType.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the MSR reader track separator.
     *
     * @return KDC_MSRTrackSeparator enum
     */
    public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator() {
        KDCConstants.MSRTrackSeparator separator = null;

        KDCCommand command = new KDCCommand("GnMSG");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetMSRTrackSeparator.
        separator = KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(result.getRawResult()));

        return separator;
    }

    /**
     * This sets the MSR reader track separator.
     *
     * @param separator The track separator to set.
     * @return <b>true</b> if track separator is set. <b>false</b> otherwise.
     */
    public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator separator) {
        // The MSRTrackSeparator ordinal is the wire value.
        KDCCommand command = new KDCCommand("GnMSS", separator.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets which tracks to decode from a MSR card.
     *
     * @return KDCMSRTrack class
     */
    public KDCMSRTrack GetMSRTrackSelection() {
        KDCMSRTrack tracks = null;
        KDCCommand command = new KDCCommand("GnMTG");

        KDCCommandResult result = execCommand(command);
        // The raw response bytes are wrapped directly into a KDCMSRTrack with no status check.
        tracks = new KDCMSRTrack(result.getRawResult());

        return tracks;
    }

    /**
     * This sets the tracks to decode from a MSR card.
     *
     * @param tracks The KDCMSRTrack tracks to set.
     * @return <b>true</b> if track is set. <b>false</b> otherwise.
     */
    public boolean SetMSRTrackSelection(KDCMSRTrack tracks) {
        // The track selection from GetTracks is sent as a hex string.
        KDCCommand command = new KDCCommand("GnMTS",
                KDCConverter.ToHexString(tracks.GetTracks())).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Lets the KDC exit synchronous communication.
     *
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean FinishSynchronization() {
        // "GS0" and "GS1" differ only in the last character, which selects leaving or entering
        // synchronous mode.
        KDCCommand command = new KDCCommand("GS0");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Lets the KDC receive commands in synchronous manner.
     *
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean StartSynchronization() {
        // Pairs with FinishSynchronization, which sends "GS0".
        KDCCommand command = new KDCCommand("GS1");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This sets the terminator string.
     *
     * @param dataTerminator The data terminated by the selected terminator on KDC.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetDataTerminator(KDCConstants.DataTerminator dataTerminator) {
        // The DataTerminator ordinal is the wire value.
        KDCCommand command = new KDCCommand("GTS", dataTerminator.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the terminator string.
     *
     * @return enum DataTerminator
     */
    public KDCConstants.DataTerminator GetDataTerminator() {
        KDCConstants.DataTerminator dataTerminator = null;

        KDCCommand command = new KDCCommand("GTG");

        KDCCommandResult result = execCommand(command);
        // Unlike most getters, the terminator is looked up from the text result rather than from
        // the raw bytes.
        dataTerminator = KDCConstants.DataTerminator.GetDataTerminator(result.getResult());

        return dataTerminator;
    }

    /**
     * This gets KDC auto trigger delay between auto reads.
     *
     * @return KDC Reread delay.
     */
    public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
        KDCConstants.RereadDelay delay = null;

        KDCCommand command = new KDCCommand("GtGD");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetRereadDelay.
        delay = KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(result.getRawResult()));

        return delay;
    }

    /**
     * This sets KDC auto trigger delay between auto reads.
     *
     * @param delay KDC Reread delay.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay delay) {
        // The RereadDelay ordinal is the wire value.
        KDCCommand command = new KDCCommand("GtSD", delay.ordinal()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets KDC auto trigger scan state.
     *
     * @return The auto trigger state read from the KDC.
     * Return <b>-1</b> if the response is not 4 bytes long.
     */
    public int IsAutoTriggerEnabled() {
        // The method returns an int rather than a boolean, so -1 can signal a response that cannot
        // be read.
        int state = -1;

        KDCCommand command = new KDCCommand("GtGM");

        KDCCommandResult result = execCommand(command);

        // Only a 4-byte response is accepted. Any other length returns -1 before conversion.
        if (result.getRawResult().length != 4)
            return -1; // impossible to get valid state

        // This uses KDCConverter.ToInt rather than the ToInt32 used by the other getters.
        state = KDCConverter.ToInt(result.getRawResult());

        return state;
    }

    /**
     * This enable/disable KDC auto trigger mode.
     *
     * @param enable Enable/disable autoTrigger mode.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableAutoTrigger(boolean enable) {
        // The boolean is embedded in the "GtSM" command, which has no terminator.
        KDCCommand command = new KDCCommand("GtSM", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This sets the password of the KDC programming menu.
     * If the '0' or null is given as the password, the password function will be disabled.
     *
     * @param pw Programming mode password of 5 characters. Value of '0' will disable password entry.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetMenuPassword(String pw) {
        KDCCommand command;

        // null and "0" both send "GW0" and return its status, which turns the password off. No
        // length or character checks apply on this path.
        if (pw == null || pw.equals("0") == true) {
            command = new KDCCommand("GW0");

            KDCCommandResult result = execCommand(command);

            return result.getStatus();
        }

        // Any other password must be exactly 5 characters. For example, "1234" returns false and
        // nothing is sent.
        if (pw.length() != 5)
            return false;

        // The password is uppercased before it is validated and sent, so "abcde" is checked and
        // transmitted as "ABCDE".
        pw = pw.toUpperCase();

        // check each value of password
        for (int i = 0; i < 5; i++) {
            // Every character must map to a PasswordValue. The first one that does not returns
            // false, and nothing is sent.
            if (KDCConstantsPrivate.KDC.PasswordValue.GetPasswordValue(pw.charAt(i)) == null) {
                return false; // invalid password value
            }
        }

        // The validated password follows "GW1" and is closed with "#".
        command = new KDCCommand("GW1", pw).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This enable/disable KDC device auto exit mode from programming menu.
     *
     * @param enable AutoExitFromProgMenu state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableAutoMenuExit(boolean enable) {
        // Sets the flag with "GX" plus the boolean; IsAutoMenuExitEnabled reads it back with
        // "GX2".
        KDCCommand command = new KDCCommand("GX", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets KDC device auto exit mode from programming menu.
     *
     * @return <b>true</b> if Auto Exit from Menu is enabled. <b>false</b> otherwise
     */
    public boolean IsAutoMenuExitEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GX2");

        KDCCommandResult result = execCommand(command);

        // The raw response is converted to a boolean whatever the status.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This set KDC device's display format.
     *
     * @param dislpayFormat DisplayFormat
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetDisplayFormat(KDCConstants.DisplayFormat dislpayFormat) {
        // The display format's GetValue() is sent rather than its ordinal.
        KDCCommand command = new KDCCommand("GY", dislpayFormat.GetValue()).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets KDC device's current display format.
     *
     * @return enum DisplayFormat
     */
    public KDCConstants.DisplayFormat GetDisplayFormat() {
        KDCConstants.DisplayFormat displayFormat = null;

        KDCCommand command = new KDCCommand("GYG");

        KDCCommandResult result = execCommand(command);

        // The decoded integer is mapped back through GetDisplayFormat.
        displayFormat = KDCConstants.DisplayFormat.GetDisplayFormat(
                KDCConverter.ToInt32(result.getRawResult()));
        return displayFormat;
    }

    /**
     * This enable/disable KDC device's GPS module power.
     *
     * @param enable GPS module power state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableGPSModulePower(boolean enable) {
        // The GPS commands are numbered "GG1" to "GG7". This one and "GG2" take a boolean, while
        // "GG3" and "GG4" take no argument.
        KDCCommand command = new KDCCommand("GG1", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This enable/disable the GPS bypass data mode.
     *
     * @param enable GPS module bypass state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableGPSBypassDataMode(boolean enable) {
        // The boolean is embedded in the "GG2" command, which has no terminator.
        KDCCommand command = new KDCCommand("GG2", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Reset GPS module of KDC device.
     *
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean ResetGPSModule() {

        // "GG3" is sent with no argument, and only its status is returned.
        KDCCommand command = new KDCCommand("GG3");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Runs the GPS acquire test.
     *
     * @return <b>true</b> is successful <b>false</b> otherwise.
     */
    public boolean GPSAcquireTest() {
        // Only the status of "GG4" is returned; no test data is read back.
        KDCCommand command = new KDCCommand("GG4");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This enable/disable KDC device's GPS auto power off mode
     *
     * @param enable AutoPowerOff timer state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableGPSAutoPowerOff(boolean enable) {

        // The boolean is embedded in the "GG5" command.
        KDCCommand command = new KDCCommand("GG5", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the device's current GPS power mode.
     *
     * @return enum KDC_GPSPowerMode
     */
    public KDCConstants.GPSPowerMode GetGPSPowerMode() {
        KDCConstants.GPSPowerMode powerMode = null;

        KDCCommand command = new KDCCommand("GG6G");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetGPSPowerMode.
        powerMode = KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(result.getRawResult()));

        return powerMode;
    }

    /**
     * This set the device's GPS power mode.
     *
     * @param powerMode The GPS power mode to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode powerMode) {
        // This sends GetValue() and, unlike the "GG7S" timeout setter, adds no "#" terminator.
        KDCCommand command = new KDCCommand("GG6S", powerMode.GetValue());

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets the device's current GPS auto power off timeout.
     *
     * @return The timeout in seconds.
     */
    public int GetGPSAutoPowerOffTimeout() {
        int timeout = 0;

        KDCCommand command = new KDCCommand("GG7G");

        KDCCommandResult result = execCommand(command);

        // The raw response is read as a number of seconds with no status check.
        timeout = KDCConverter.ToInt32(result.getRawResult());

        return timeout;
    }

    /**
     * This set the device's GPS auto power off timeout in seconds.
     *
     * @param seconds The GPS autopower off timeout in seconds to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetGPSAutoPowerOffTimeout(int seconds) {
        // The seconds value is sent without a range check, closed with "#".
        KDCCommand command = new KDCCommand("GG7S", seconds).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Get AutoPowerOff Timeout. Same as {@link #GetGPSAutoPowerOffTimeout()}.
     *
     * @return The timeout in seconds.
     */
    public int GetAutoPowerOffTimeout() {
        int timeout = 0;

        // This sends the same "GG7G" command as GetGPSAutoPowerOffTimeout, so both getters always
        // return the same value.
        KDCCommand command = new KDCCommand("GG7G");

        KDCCommandResult result = execCommand(command);

        timeout = KDCConverter.ToInt32(result.getRawResult());

        return timeout;
    }

    /**
     * This set the auto power off timeout in seconds. Same as {@link #SetGPSAutoPowerOffTimeout(int)}.
     *
     * @param seconds The timeout in seconds to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetAutoPowerOffTimeout(int seconds) {
        // This sends the same "GG7S" command as SetGPSAutoPowerOffTimeout, so changing one timeout
        // changes the other.
        KDCCommand command = new KDCCommand("GG7S", seconds).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This set kdc device's NFC data format.
     *
     * @param nfcFormat The NFC data format to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat nfcFormat) {
        // Appending "" turns the ordinal into its decimal string, the same as Integer.toString.
        KDCCommand command = new KDCCommand("GRDS", nfcFormat.ordinal() + "").setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This get kdc device's NFC data format.
     *
     * @return enum NFCDataFormat
     */
    public KDCConstants.NFCDataFormat GetNFCDataFormat() {
        KDCConstants.NFCDataFormat nfcFormat = null;

        KDCCommand command = new KDCCommand("GRDG");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetNFCDataFormat.
        nfcFormat = KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(result.getRawResult()));

        return nfcFormat;
    }

    /**
     * This get kdc device's NFC power state.
     *
     * @return The state.
     */
    public boolean IsNFCPowerEnabled() {
        boolean enabled = false;

        // Without NFC support no command is sent, so false can mean either no NFC support or NFC
        // power being off.
        if (IsNFCSupported() != true)
            return enabled;

        KDCCommand command = new KDCCommand("GRNG");

        KDCCommandResult result = execCommand(command);

        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable kdc device's NFC power state.
     *
     * @param enable The NFC power state.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableNFCPower(boolean enable) {
        // Without NFC support this returns false without sending "GRNS".
        if (IsNFCSupported() != true)
            return false;

        KDCCommand command = new KDCCommand("GRNS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets if we use only the UID data after the NFC tag is read.
     *
     * @return <b>true</b> if this option is enabled. <b>false</b> otherwise.
     */
    public boolean IsNFCUIDOnlyEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GRFG");

        KDCCommandResult result = execCommand(command);

        // The raw response is converted to a boolean with no NFC support check.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * If enabled, we use only the UID data after the NFC tag is read.
     *
     * @param enable The NFC UID only option.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableNFCUIDOnly(boolean enable) {
        // Unlike EnableNFCPower, this sends "GRFS" with no NFC support check.
        KDCCommand command = new KDCCommand("GRFS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Gets if the NFC extended format is enabled.
     *
     * @return <b>true</b> if this option is enabled. <b>false</b> otherwise.
     */
    public boolean IsNFCExtendedFormatEnabled() {
        boolean enabled = false;

        KDCCommand command = new KDCCommand("GRfG");

        KDCCommandResult result = execCommand(command);

        // "GRfG" differs from "GRFG" only in the case of one letter; the two select different
        // options.
        enabled = KDCConverter.ToBoolean(result.getRawResult());

        return enabled;
    }

    /**
     * This enable/disable the NFC extended format.
     *
     * @param enable The NFC extended format.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableNFCExtendedFormat(boolean enable) {
        // "GRfS" differs from "GRFS" only in case; this one sets the extended format.
        KDCCommand command = new KDCCommand("GRfS", enable);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Queries whether an NFC module is installed or not.
     *
     * @return <b>true</b> if NFC module is installed to the device. <b>false</b> otherwise.
     */
    public boolean IsNFCInstalled() {
        boolean installed = false;

        // This asks the device directly and does not go through IsNFCSupported, so it can report
        // an installed module independently of that check.
        KDCCommand command = new KDCCommand("GRQN");

        KDCCommandResult result = execCommand(command);

        installed = KDCConverter.ToBoolean(result.getRawResult());

        return installed;
    }

    /**
     * Write NFC data to an NFC tag
     *
     * @param nfcData The NFC tag data to set.
     * @return <b>true</b> if the command was sent <b>false</b> otherwise
     */
    public boolean WriteNDEFDataToNFCTag(byte[] nfcData) {

        // Without NFC support this returns false before any framing is done.
        if (IsNFCSupported() != true)
            return false;

        // A null or empty payload is rejected, so the frame built below always holds at least one
        // data byte.
        if (nfcData == null || nfcData.length < 1)
            return false;

        // The frame adds two leading bytes and one trailing byte to the payload. For example, 5
        // payload bytes give an 8-byte frame.
        int dataLength = nfcData.length + 2 + 1;

        byte[] data = new byte[dataLength];

        // The layout is a fixed leading byte, a length byte, the payload from index 2, and a fixed
        // final byte. For 5 payload bytes that puts the length at index 1 and the final byte at
        // index 7.
        data[0] = 0x03;
        // The cast keeps only the low 8 bits of the length, so a 256-byte payload would record 0.
        data[1] = (byte) nfcData.length;
        data[dataLength - 1] = (byte) 0xFE;

        java.lang.System.arraycopy(nfcData, 0, data, 2, nfcData.length);

        // The command carries the full framed length, not the payload length.
        KDCCommand command = new KDCCommand("GRW", dataLength, data);

        // The command result is ignored, so a true return only means the write was issued.
        execCommand(command);

        return true;
    }

    /**
     * Write NFC Binary data to an NFC tag
     *
     * @param binaryData The NFC Binary tag data to set.
     * @param length     The byte length of binary data to set.
     * @return <b>true</b> if the command was sent <b>false</b> otherwise.
     */
    public boolean WriteBinaryDataToNFCTag(byte[] binaryData, int length) {
        if (IsNFCSupported() != true)
            return false;

        // length is not compared with binaryData.length, so callers must keep the two consistent.
        if (binaryData == null || length < 1)
            return false;

        // Unlike the NDEF variant, the bytes are sent as given, with no added framing.
        KDCCommand command = new KDCCommand("GRW", length, binaryData);

        // As in the NDEF variant, the result is ignored and true is returned once the command has
        // been sent.
        execCommand(command);

        return true;
    }

    /**
     * Set by EnableDecryptMSRData and cleared there when no usable key can be found.
     */
    private boolean isDecryptEnabled;
    /**
     * The key bytes, sized to the chosen AESBitLengths value and padded or cut to fit.
     */
    private byte[] aesKey;

    /**
     * This enables/disables decryption of MSR data.
     *
     * @param enable     The MSR decrypt option.
     * @param aesKey     The AES KEY to use, or null to read it from the KDC.
     * @param aesKeySize The key size.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean EnableDecryptMSRData(boolean enable, String aesKey, KDCConstants.AESBitLengths aesKeySize) {
        boolean enabled = false;

        // Only IsMSRSupported is checked here, not isMSRICAttached, so an attached MSR IC alone
        // does not allow decryption to be enabled.
        if (IsMSRSupported() != true)
            return enabled;

        // The flag is set before the key is checked, and is reset below if no key is available.
        this.isDecryptEnabled = enable;

        if (this.isDecryptEnabled == true) {
            // When no key is passed, both the key and its size are read from the device, replacing
            // any aesKeySize the caller gave.
            if (aesKey == null) // from KDC
            {
                aesKey = GetAESKey();
                aesKeySize = GetAESKeyLength();
            }

            // A missing key or size leaves decryption off and returns false.
            if (aesKey == null || aesKeySize == null) {
                this.isDecryptEnabled = false;
                return enabled;
            }

            // The buffer size is aesKeySize.GetValue(), whatever the length of the key string.
            this.aesKey = new byte[aesKeySize.GetValue()];
            Arrays.fill(this.aesKey, (byte) 0);

            // Only as many bytes as fit are copied. If GetValue() gives 16, a 10-byte key leaves
            // the last 6 bytes zero, and a 20-byte key is cut to its first 16 bytes.
            java.lang.System.arraycopy(aesKey.getBytes(), 0, this.aesKey, 0,
                    Math.min(aesKey.getBytes().length, this.aesKey.length));
        }

        // Disabling also returns true, and the previously stored aesKey bytes are left in place.
        enabled = true;

        return enabled;
    }

    /**
     * This gets the AES KEY from the KDC.
     *
     * @return The AES KEY or null.
     */
    public String GetAESKey() {
        // Returns null without sending a command when neither MSR support nor an attached MSR IC
        // is present.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return null;

        KDCCommand command = new KDCCommand("GnMKG");

        KDCCommandResult result = execCommand(command);

        // The key is returned as the command's text result.
        return result.getResult();
    }

    /**
     * This sets the AES KEY to KDC.
     *
     * @param key The new AES KEY to set.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetAESKey(String key) {
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        if (key == null)
            return false;

        // The payload is the key length as a hex byte, a "#", then the key, and the whole command
        // is closed by another "#". For "ABCD", the hex form of 4 comes first.
        KDCCommand command = new KDCCommand("GnMKS",
                KDCConverter.ToHexString((byte) key.length()) + "#" + key).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This sets how many bits the AES KEY is.
     *
     * @param bitlengths The AES KEY bitlength.
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetAESKeyLength(KDCConstants.AESBitLengths bitlengths) {
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        // "GnMkS" with a lowercase k sets the bit length, while "GnMKS" sets the key itself. The
        // AESBitLengths ordinal is the wire value.
        KDCCommand command = new KDCCommand("GnMkS", bitlengths.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets how many bits AES KEY is.
     *
     * @return MSRAESBitLengths or null.
     */
    public KDCConstants.AESBitLengths GetAESKeyLength() {
        KDCConstants.AESBitLengths bitLength = null;

        KDCCommand command = new KDCCommand("GnMkG");

        KDCCommandResult result = execCommand(command);

        // This has no capability guard, so it always queries the device; the integer is mapped
        // through GetAESBitLengths.
        bitLength = KDCConstants.AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(result.getRawResult()));

        return bitLength;
    }

    /**
     * This gets the MSRPartialData data option.
     *
     * @return MSRPartialData data option.
     */
    public KDCPartialDataOptions GetMSRPartialDataOption() {
        KDCPartialDataOptions options = null;

        // Returns null when neither capability is present; otherwise it makes three requests in
        // the order start, length, action.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return options;

        int startPosition = GetPartialDataMSRStartPosition();
        int length = GetPartialDataMSRLength();
        KDCConstants.PartialDataAction dataAction = GetPartialDataMSRAction();

        options = new KDCPartialDataOptions(startPosition, length, dataAction);

        return options;
    }

    /**
     * This sets the MSRPartialData data option.
     *
     * @param options The MSRPartialData data option to set.
     */
    public void SetMSRPartialDataOption(KDCPartialDataOptions options) {
        // Returns silently when neither capability is present. The three setters' results are
        // discarded, as in SetBarcodePartialDataOption.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return;

        SetPartialDataMSRStartPosition(options.GetStartingPosition());
        SetPartialDataMSRLength(options.GetLength());
        SetPartialDataMSRAction(options.GetDataAction());
    }

    /**
     * This gets MSR Partial Data Position
     *
     * @return MSR Partial Data Position
     */
    public int GetPartialDataMSRStartPosition() {
        // -1 marks a reader without MSR capability and is returned without sending a command.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return -1;

        KDCCommand command = new KDCCommand("GnMPOG");
        KDCCommandResult result = execCommand(command);

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This sets MSR Partial Data Position
     *
     * @param position MSR Partial Data Position
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetPartialDataMSRStartPosition(int position) {
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        KDCCommand command = new KDCCommand("GnMPOS", position).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets MSR Partial Data Action
     *
     * @return KDC_PartialDataAction
     */
    public KDCConstants.PartialDataAction GetPartialDataMSRAction() {
        // Unlike its siblings, this getter has no capability guard and always sends "GnMPTG".
        KDCCommand command = new KDCCommand("GnMPTG");
        KDCCommandResult result = execCommand(command);

        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * This sets MSR Partial Data Action
     *
     * @param mode enum PartialDataAction
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetPartialDataMSRAction(KDCConstants.PartialDataAction mode) {
        // The PartialDataAction ordinal is the wire value, as for the barcode variant.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        KDCCommand command = new KDCCommand("GnMPTS", mode.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * This gets MSR Partial Data Length
     *
     * @return MSR Partial Data Length
     */
    public int GetPartialDataMSRLength() {
        // -1 marks a reader without MSR capability, as in GetPartialDataMSRStartPosition.
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return -1;

        KDCCommand command = new KDCCommand("GnMPLG");
        KDCCommandResult result = execCommand(command);

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This sets MSR Partial Data Length
     *
     * @param length MSR Partial Data Length
     * @return <b>true</b> is successful <b>false</b> otherwise
     */
    public boolean SetPartialDataMSRLength(int length) {
        if (IsMSRSupported() != true && isMSRICAttached() != true)
            return false;

        // The length is sent as a hex string, unlike SetPartialDataLength, which passes the
        // integer itself.
        KDCCommand command = new KDCCommand("GnMPLS",
                KDCConverter.ToHexString(length)).setTerminator("#");

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Get MSR Card Type on current reader.
     *
     * @return KDC_MSRCardType
     */
    public KDCConstants.MSRCardType GetMSRCardType() {
        KDCConstants.MSRCardType type = null;

        KDCCommand command = new KDCCommand("GnMYG");

        KDCCommandResult result = execCommand(command);

        // The integer from the raw response is mapped through GetMSRCardType with no capability
        // check.
        type = KDCConstants.MSRCardType.GetMSRCardType(KDCConverter.ToInt32(result.getRawResult()));
        return type;
    }

}
