/*
 * Sends commands to a connected reader and turns the replies into return values. Text commands go
 * through execCommand as a KDCCommand, and binary commands go as a KPOSCommand made of a two-byte
 * opcode and a byte payload. POS methods call checkExecCondition first and return any nonzero code
 * without sending anything. POS replies are parsed from a raw byte array, with the result code
 * taken at offset 10 and fields starting at offset 12. All methods share connection,
 * kdcDeviceInfo, kdcSyncOptions, the weak context and connectionAgent. DownloadFirmware swaps
 * connectionAgent for a download agent, then replaces it with a fresh device agent built the same
 * way.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    /**
     * Link handed to every connection agent this class creates; doWakeupTest returns an empty
     * WakeResult while it is null.
     */
    private KDCConnection connection;
    /**
     * May be null, so GetPowerDeliveryVersion checks it before reading the model config; it is
     * passed as-is to every agent's initialize.
     */
    private KDCDeviceInfo kdcDeviceInfo;
    /**
     * Starts as an empty reference, so wrContext.get() can yield null; each agent built in
     * DownloadFirmware receives whatever context it holds at that moment.
     */
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    /**
     * Shared options object handed to every agent's initialize call, both download agents and the
     * restored device agent.
     */
    private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();
    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
    /**
     * Wakeup tests and firmware downloads proceed only while this is a KDCConnectionDeviceAgent;
     * DownloadFirmware replaces it twice per successful run.
     */
    private KDCConnectionAgent connectionAgent;

    public String GetPowerDeliveryVersion() {
        // With no device info the config is null, so neither model matches and the method returns
        // null without sending "Id".
        KDCConstantsPrivate.KDC.ModelConfig config =
                kdcDeviceInfo != null ? kdcDeviceInfo.getModelConfig() : null;
        if (config == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO ||
                config == KDCConstantsPrivate.KDC.ModelConfig.SKX5)
            return execCommand(new KDCCommand("Id")).
                    getResult();
        else
            return null;
    }

    public String GetBootloaderVersion() {
        return execCommand(new KDCCommand("IB")).getResult();
    }

    /**
     * Reports failures only through listener.onError and returns nothing; with a null listener, a
     * rejected request ends silently.
     */
    public void DownloadFirmware(KDCConstants.DownloadType downloadType, byte[] firmwareData,
                                 KDCDownloadListener listener) {
        KDCFirmwareValidator validator = new KDCFirmwareValidator();
        // Rejection happens before any device traffic: a null type, null data or data failing
        // validation all give error code 62978.
        if (downloadType == null || firmwareData == null ||
                !validator.validate(firmwareData)) {
            if (listener != null)
                listener.onError(62978);
            return;
        }

        // Also true when connectionAgent is null, and while a download agent is installed, so a
        // second call made during a download gets 62977.
        if (!(connectionAgent instanceof KDCConnectionDeviceAgent)) {
            if (listener != null) {
                listener.onError(62977);
            }
            return;
        }

        // Only the payload extracted by the validator is sent, not the raw firmwareData.
        byte firmware[] = validator.getFirmware(firmwareData);
        KDCDownloader fwUpdater = null;
        switch (downloadType) {
            case KDC_FIRMWARE:
                // Both versions are read over the current device agent before it is swapped out,
                // and the downloader receives them.
                String kdcFwVersion = GetKDCFirmwareVersion(true);
                String kdcBtVersion = GetBootloaderVersion();
                fwUpdater = new KDCFirmwareDownloader(kdcFwVersion, kdcBtVersion);
                break;
            case INTERFACE_FIRMWARE:
                fwUpdater = new AtmegaDownloader();
                break;
            case POWER_DELIVERY_FIRMWARE:
                fwUpdater = new CCGDownloader();
                break;
            case KDC_FIRMWARE_V2:
                // The V2 downloader's int argument follows the case labels: 0 for KDC, 1 for BLE
                // and 2 for UHF firmware.
                fwUpdater = new KDCFirmwareDownloaderV2(0);
                break;
            case BLE_FIRMWARE_V2:
                fwUpdater = new KDCFirmwareDownloaderV2(1);
                break;
            case UHF_FIRMWARE_V2:
                try {
                    // UHF firmware is converted from hex to binary first; an empty result or an
                    // IndexOutOfBoundsException leaves fwUpdater null, which later reports 62978.
                    ArrayList<Byte> bufferArrayList = KDCConverter.ConvertHexToBinary(firmware);
                    if(bufferArrayList.isEmpty() == false) {
                        int i = 0;
                        // Replaces the validated payload with the converted bytes, unboxing each
                        // Byte in list order.
                        firmware = new byte[bufferArrayList.size()];
                        // copy the converted binary into the firmware buffer
                        for (Byte data:bufferArrayList) firmware[i++] = data;
                        // prepares UHF firmware download
                        fwUpdater = new KDCFirmwareDownloaderV2(2);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Also reached for any downloadType with no case above, because the switch has no default
        // branch.
        if (fwUpdater == null) {
            if (listener != null)
                listener.onError(62978);
            return;
        }

        // The agent type must match the downloader: V2 downloaders get a
        // KDCConnectionDownloadV2Agent and all others the older download agent.
        if (fwUpdater instanceof KDCFirmwareDownloaderV2)
            connectionAgent = new KDCConnectionDownloadV2Agent(wrContext.get());
        else
            connectionAgent = new KDCConnectionDownloadAgent(wrContext.get());

        // Initialized like the device agent, so the download agent uses the same device info,
        // options, connection and this class as listener.
        connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
        connectionAgent.setConnection(connection);
        connectionAgent.setAgentListener(this);

        fwUpdater.setConnectionAgent(connectionAgent);
        fwUpdater.setDownloadListener(listener);
        // dispose runs right after downloadToDevice returns, and the device agent below is
        // installed only after both calls return.
        fwUpdater.downloadToDevice(firmware);
        fwUpdater.dispose();

        // A new device agent is built instead of reusing the one from before the download, so
        // nothing held by the old agent carries over.
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
        connectionAgent.setConnection(connection);
        connectionAgent.setAgentListener(this);
    }

    // region TestData
    public KDCConstants.TestDataSize GetTestDataSize() {
        // The raw reply is converted to an int and used as an index into TestDataSize, not as a
        // raw value.
        return KDCConstants.TestDataSize.getTestDataSizeByIndex(
                KDCConverter.ToInt32(execCommand(new KDCCommand("GoBG")).getRawResult()));
    }

    public boolean SetTestDataSize(KDCConstants.TestDataSize testDataSize) {
        // The enum's ordinal is the value sent, so TestDataSize's declaration order must match the
        // device's numbering; "#" ends the argument.
        return execCommand(new KDCCommand("GoBS", testDataSize.ordinal()).setTerminator("#")).getStatus();
    }

    public String ReadTestData() {
        // Waits up to 10000 without waking the device first; returns null instead of a partial
        // string when the status is false.
        KDCCommandResult result = execCommand(new KDCCommand("GoBP").setWaitTime(10000).setWakeupNeeded(false));
        return result.getStatus() ? result.getResult() : null;
    }
    //endregion

    public WakeResult doWakeupTest(int testSerialDelay, int testBatteryDelay, int wakeHold) {
        // A default WakeResult is returned without testing when there is no connection, when the
        // connection needs no wakeup, or when the ACTIVATED setting is absent.
        if (connection == null || !connection.isWakeupNeeded() ||
                !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
            return new WakeResult();

        // Only the device agent runs the test; any other agent, including a download agent, also
        // yields a default WakeResult.
        if (connectionAgent instanceof KDCConnectionDeviceAgent) {
            KDCConnectionDeviceAgent agent = (KDCConnectionDeviceAgent) connectionAgent;
            return agent.doWakeupTest(testSerialDelay, testBatteryDelay, wakeHold);
        }

        return new WakeResult();
    }

    // region AgingTest
    public boolean IsAgingTestEnabled() {
        // Reads the raw reply bytes and converts them straight to a boolean.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GyZSG")).getRawResult());
    }

    public boolean EnableAgingTest(boolean enable) {
        return execCommand(new KDCCommand("GyZSS", enable)).getStatus();
    }

    public KDCConstants.AgingTestMode GetAgingTestMode() {
        // Unlike GetTestDataSize, the mode is looked up by raw value, not by index.
        return KDCConstants.AgingTestMode.getAgingTestModeByRawValue(
                KDCConverter.ToInt32(execCommand(new KDCCommand("GyZMG")).getRawResult()));
    }

    public boolean SetAgingTestMode(KDCConstants.AgingTestMode mode) {
        // Sends mode.GetValue() rather than the ordinal, so it matches the raw-value lookup in
        // GetAgingTestMode.
        return execCommand(new KDCCommand("GyZMS", mode.GetValue()).setTerminator("#")).getStatus();
    }

    public int GetAgingTestInterval() {
        // Uses ToInt32Ex, unlike the ToInt32 used by the other integer getters in this class.
        return KDCConverter.ToInt32Ex(execCommand(new KDCCommand("GyZTG")).getRawResult());
    }

    public boolean SetAgingTestInterval(int interval) {
        return execCommand(new KDCCommand("GyZTS", interval).setTerminator("#")).getStatus();
    }
    //endregion

    // region KDCSetting
    public boolean IsImmediateSleepAfterScanEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GySG")).getRawResult());
    }

    public boolean EnableImmediateSleepAfterScan(boolean enable) {
        // The boolean is passed directly with no "#" terminator, unlike the integer setters.
        return execCommand(new KDCCommand("GySS", enable)).getStatus();
    }
    //endregion

    // region POS
    /**
     * Software Trigger [0x410B]
     */
    public int SoftwareTrigger_POS() {
        // Nonzero from checkExecCondition is returned unchanged as the result code; only 0 lets
        // the command go out.
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // The opcode short is turned into two bytes by To2ByteArray; this command carries no
        // payload.
        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410B)));
        return commandResult.getResultCode();
    }
    //endregion

    //region Card Reader POS Commands

    /**
     * Enable NFC [0x4603]
     */
    public int EnableNFC_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Four zero bytes are sent as the payload; the method takes no parameters to fill them.
        byte[] data = {0x00, 0x00, 0x00, 0x00};

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4603), data));
        return commandResult.getResultCode();
    }

    /**
     * Disable NFC [0x4604]
     */
    public int DisableNFC_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4604)));
        return commandResult.getResultCode();
    }

    /**
     * Enable MSR Card Reader [0x4601]
     */
    public int EnableMSR_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // A single zero byte is sent as the payload.
        byte[] data = new byte[]{
                0x00,
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4601), data));
        return commandResult.getResultCode();
    }

    /**
     * Disable MSR Card Reader [0x4602]
     */
    public int DisableMSR_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4602)));
        return commandResult.getResultCode();
    }

    /**
     * Enable Card Reader [0x4605]
     */
    public int EnableCardReader_POS(short principal) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Only the low byte of principal is sent, so 0x0102 goes out as 0x02.
        byte[] data = new byte[]{
                (byte) (principal & 0xFF),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4605), data));
        return commandResult.getResultCode();
    }

    /**
     * Disable Card Reader [0x4606]
     */
    public int DisableCardReader_POS(short principal) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        byte[] data = new byte[]{
                (byte) (principal & 0xFF),
        };
        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4606), data));
        return commandResult.getResultCode();
    }

    /**
     * Request Read NFC/MSR Card [0x5003]
     */
    public int ReadCard_POS(short exec_principal, short selection) {
        // The public form always sends 0 as the execute action.
        return readCard_POS(exec_principal, (short) 0, selection);
    }

    private int readCard_POS(short exec_principal, short exec_action, short selection) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Four-byte payload: principal and action are one low byte each, and selection takes two
        // bytes high first, so 0x0103 becomes 0x01, 0x03.
        byte[] data = new byte[]{
                (byte) (exec_principal & 0xFF),
                (byte) (exec_action & 0xFF),
                (byte) ((selection >> 8) & 0xFF),        // selection, high byte first
                (byte) (selection & 0xFF)
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5003), data));
        return commandResult.getResultCode();
    }

    /**
     * Cancel NFC/MSR read card [0x5004]
     */
    public int CancelReadCard_POS(short exec_principal) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        byte[] data = new byte[]{
                (byte) (exec_principal & 0xFF),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5004), data));
        return commandResult.getResultCode();
    }
    //endregion

    //region EMV Functionality POS Commands
    /**
     * Select EMV Application [0x500E]
     */
    public int SelectEMVApplication_POS(short selection) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        byte[] data = new byte[]{
                (byte) (selection & 0xFF),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500E), data));
        return commandResult.getResultCode();
    }

    /**
     * Initiate EMV transaction [0x500F]
     */
    public int InitiateEMVTransaction_POS(short afterAction, short interactiveType, short merchantID,
                                          int amount, int selectedAIDList, short fallBackCondition) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        // Amount and AID list take four bytes each from To4ByteArray and are copied unchanged into
        // the payload.
        byte[] amountData = KDCConverter.To4ByteArray(amount);
        byte[] aidData = KDCConverter.To4ByteArray(selectedAIDList);

        // Layout is afterAction, interactiveType and merchantID in bytes 0 to 2, amount in 3 to 6,
        // AID list in 7 to 10 and fallback in 11; each short sends only its low byte.
        byte[] data = new byte[12];
        data[0] = (byte) (afterAction & 0xFF);
        data[1] = (byte) (interactiveType & 0xFF);
        data[2] = (byte) (merchantID & 0xFF);
        System.arraycopy(amountData, 0, data, 3, 4); // Amount
        System.arraycopy(aidData, 0, data, 7, 4); // Selected AID List
        data[11] = (byte) (fallBackCondition & 0xFF); // Fallback Condition

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500F), data));
        return commandResult.getResultCode();
    }

    /**
     * Select EMV Application and initiate EMV transaction [0x5009]
     */
    public int SelectApplicationAndInitiateEMVTransaction_POS(short exec_principal, short exec_action, short selection,
                                                              short merchantID, int amount, int selectedAIDList, short fallBackCondition) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        byte[] amountData = KDCConverter.To4ByteArray(amount);
        byte[] aidData = KDCConverter.To4ByteArray(selectedAIDList);

        // Same fields as 0x500F but 13 bytes: principal, action and selection fill bytes 0 to 2,
        // which moves merchantID to 3, amount to 4 to 7, AID list to 8 to 11 and fallback to 12.
        byte[] data = new byte[13];
        data[0] = (byte) (exec_principal & 0xFF);
        data[1] = (byte) (exec_action & 0xFF);
        data[2] = (byte) (selection & 0xFF);
        data[3] = (byte) (merchantID & 0xFF );
        System.arraycopy(amountData, 0, data, 4, 4); // Amount
        System.arraycopy(aidData, 0, data, 8, 4); // Selected AID List
        data[12] = (byte) (fallBackCondition & 0xFF); // Fallback Condition

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5009), data));
        return commandResult.getResultCode();
    }

    /**
     * Reply to interactive EMV transaction [0x500A]
     */
    public int ReplyEMVTransaction_POS(KPOSEMVTagList emvData) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        // With null emvData the length stays 0, so the payload is just the two zero length bytes.
        short amount = 0;
        if (emvData != null) {
            amount = emvData.GetLength();
        }

        byte[] data = new byte[2 + amount];
        // The TLV length is sent as two bytes high first; a length of 300 becomes 0x01, 0x2C.
        data[0] = (byte) ((amount >> 8) & 0xFF);
        data[1] = (byte) (amount & 0xFF);
        if (amount > 0)
            System.arraycopy(emvData.GetTLVs(), 0, data, 2, amount);

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500A), data));
        return commandResult.getResultCode();
    }

    /**
     * Request PIN pad entry [0x5005]
     */
    public int EnterPIN_POS(String str, short exec_principal, short exec_action, short target) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        // Length is the String's char count, and the payload is five header bytes plus that many
        // string bytes.
        int lenOfStr = str != null ? str.length() : 0;
        byte[] data = new byte[5 + lenOfStr];

        Arrays.fill(data, (byte) 0);

        data[0] = (byte) (exec_principal & 0xFF);
        data[1] = (byte) (exec_action & 0xFF);
        // Target takes two bytes high first, while principal and action send only their low bytes.
        data[2] = (byte) ((target >> 8) & 0xFF);
        data[3] = (byte) (target & 0xFF);
        // Only the low 8 bits of the length fit here, so a 260-char string is announced as 4.
        data[4] = (byte) (lenOfStr & 0xFF);

        if (lenOfStr != 0) {
            byte[] strBytes;
            try {
                // If ASCII encoding throws, zero bytes of the same length are sent in place of the
                // string.
                strBytes = str.getBytes("US-ASCII");
            } catch (Exception e) {
                e.printStackTrace();
                strBytes = new byte[lenOfStr];
                Arrays.fill(strBytes, (byte) 0);
            }
            System.arraycopy(strBytes, 0, data, 5, strBytes.length);
        }

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5005), data));
        return commandResult.getResultCode();
    }

    /**
     * Cancel PIN pad entry [0x5006]
     */
    public int CancelEnterPIN_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5006)));
        return commandResult.getResultCode();
    }
    //endregion

    //region Device POS Commands
    /**
     * Get Device Status [0x4620]
     */
    public KPOSResult GetDeviceStatus_POS() {
        // Returns result code 1 when there is no reply or the reply is shorter than 12 bytes;
        // otherwise the code comes from offset 10.
        KPOSResult ret = new KPOSResult();

        int result = checkExecCondition();
        if (result != 0) {
            ret.setResultCode(result);
            return ret;
        }

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4620)));
        byte[] rawData = commandResult.getRawResult();
        if (rawData != null) {
            if (rawData.length >= 12) {
                ret.setResultCode(rawData, 10);
                if (ret.GetResultCode() == 0) {
                    // Fields are filled only when the code is 0 and the reply is long enough;
                    // shorter successful replies leave them at KPOSResult's defaults.
                    if (rawData.length >= 87) {
                        // One 13-byte buffer is reused for every field: each copy overwrites its
                        // leading bytes and index 12 is forced to 0 before the setter call.
                        byte[] id = new byte[13];

                        // Serial number is bytes 12 to 21, and the buffer's slots 10 to 11 stay
                        // zero from allocation.
                        System.arraycopy(rawData, 12, id, 0, 10);
                        id[12] = 0;
                        ret.setSerialNumber(id);

                        // Then loader version at 22 to 33, firmware at 34 to 45 and application at
                        // 46 to 57, each 12 bytes; nothing is read from 58 to 69.
                        System.arraycopy(rawData, 22, id, 0, 12);
                        id[12] = 0;
                        ret.setLoaderVersion(id);

                        System.arraycopy(rawData, 34, id, 0, 12);
                        id[12] = 0;
                        ret.setFirmwareVersion(id);

                        System.arraycopy(rawData, 46, id, 0, 12);
                        id[12] = 0;
                        ret.setApplicationVersion(id);

                        System.arraycopy(rawData, 70, id, 0, 12);
                        id[12] = 0;
                        ret.setBluetoothVersion(id);

                        // Widening a byte to short keeps its sign, so reply bytes of 0x80 or more
                        // become negative values.
                        short d = rawData[82];
                        ret.setBarcodeType(d);

                        d = rawData[84];
                        ret.setBatteryStatus(d);

                        // Replies of at least 108 bytes add the EMV batch count from offset 85, a
                        // 14-byte name from 87 to 100 and the card enable status from 101.
                        if (rawData.length >= 108) {
                            ret.setNumOfEMVBatchData(rawData, 85);

                            byte[] btName = new byte[15];
                            System.arraycopy(rawData, 87, btName, 0, 14);
                            btName[14] = 0;
                            ret.setBTName(btName);
                            d = rawData[101];
                            ret.setCardEnableStatus(d);

                            if (rawData.length >= 109) {
                                // The keypad menu entry flag is taken from offset 106 when the
                                // reply reaches 109 bytes.
                                d = rawData[106];
                                ret.setKeypadMenuEntryEnabled(d);
                            }
                        }
                    }
                }
            } else
                ret.setResultCode(1);
        } else
            ret.setResultCode(1);

        return ret;
    }

    /**
     * Set Beep Sound [0x4621]
     */
    public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean onPowerOn,
                                boolean onBarcodeScan, boolean onConnection, boolean beepSoundFlag) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Sent order is keytone volume, beep volume, power-on, scan, connection and beep flag;
        // note the getter reads the beep flag third, before the three event flags.
        byte[] data = new byte[]{
                (byte) (keytoneVolume & 0xFF),
                (byte) (beepVolume & 0xFF),
                (byte) (onPowerOn ? 1 : 0),
                (byte) (onBarcodeScan ? 1 : 0),
                (byte) (onConnection ? 1 : 0),
                (byte) (beepSoundFlag ? 1 : 0),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4621), data));
        return commandResult.getResultCode();
    }

    /**
     * Get Beep Sound [0x4622]
     */
    public KPOSResult GetBeepSound_POS() {
        KPOSResult ret = new KPOSResult();
        int result = checkExecCondition();
        if (result != 0) {
            ret.setResultCode(result);
            return ret;
        }

        // Uses the same length checks as GetDeviceStatus_POS: code 1 on a missing or short reply,
        // and fields read only when the code is 0.
        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4622)));
        byte[] rawData = commandResult.getRawResult();
        if (rawData != null) {
            if (rawData.length >= 12) {
                ret.setResultCode(rawData, 10);
                if (ret.GetResultCode() == 0) {
                    if (rawData.length >= 18) {
                        // Six settings are read one byte each from offsets 12 to 17.
                        ret.setKeytoneVolume((short) rawData[12]);
                        ret.setBeepVolume((short) rawData[13]);
                        ret.setBeepSoundFlag((short) rawData[14]);
                        ret.setBeepOnPowerOnEvent((short) rawData[15]);
                        ret.setBeepOnBarcodeScanEvent((short) rawData[16]);
                        ret.setBeepOnConnectionEvent((short) rawData[17]);
                    }
                }
            } else
                ret.setResultCode(1);
        } else
            ret.setResultCode(1);

        return ret;
    }

    /**
     * Set Keypad Menu Entry [0x4628]
     */
    public int SetKeypadMenuEntry_POS(boolean enable) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        byte[] data = new byte[]{
                (byte) (enable ? 1 : 0),        // 1 to enable, 0 to disable the Keypad Menu entry
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4628), data));
        return commandResult.getResultCode();
    }
    //endregion

    //region Clock POS Commands
    /**
     * Sync Date/Time with the current local time [0x462D]
     */
    public int SyncDateTime_POS() {
        // Calendar.getInstance() gives the current time in the default time zone and locale.
        return setDateTime_POS(Calendar.getInstance());
    }

    private int setDateTime_POS(Calendar calendar) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        byte[] data = new byte[6];
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, which is why the month is sent as month + 1.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        // Code 514 is returned before sending anything when the year is out of range. The year is
        // then sent as an offset from 2000 in one byte, so 2000 becomes 0 and 2099 becomes 99.
        if (year < 2000 || year > 2099)
            return 514;

        year -= 2000;

        data[0] = (byte) (year & 0xFF);
        data[1] = (byte) ((month + 1) & 0xFF);
        data[2] = (byte) (day & 0xFF);
        data[3] = (byte) (hour & 0xFF);
        data[4] = (byte) (min & 0xFF);
        data[5] = (byte) (sec & 0xFF);

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462D), data));
        return commandResult.getResultCode();
    }

    /**
     * Get Date/Time [0x462E]
     */
    public KPOSResult GetDateTime_POS() {
        KPOSResult ret = new KPOSResult();
        int result = checkExecCondition();
        if (result != 0) {
            ret.setResultCode(result);
            return ret;
        }

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462E)));
        byte[] rawData = commandResult.getRawResult();
        if (rawData != null) {
            if (rawData.length >= 12) {
                ret.setResultCode(rawData, 10);
                if (ret.GetResultCode() == 0) {
                    if (rawData.length >= 18) {
                        // The six date and time bytes at offsets 12 to 17 are passed to
                        // setDateTime as they are.
                        ret.setDateTime(rawData[12], rawData[13], rawData[14], rawData[15], rawData[16], rawData[17]);
                    }
                }
            } else
                ret.setResultCode(1);
        } else
            ret.setResultCode(1);

        return ret;
    }
    //endregion

    //region ETC POS Commands
    /**
     * Enable Battery Alarm [0x4607]
     *
     * @param sec        check period in seconds (1 ~ 3600)
     * @param percentage warning battery level
     */
    public int EnableBatteryAlarm_POS(short sec, short percentage) {
        int result = checkExecCondition();
        if (result != 0)
            return result;
        // Code 514 rejects a period outside 1 to 3600 after the condition check; percentage is not
        // range-checked and only its low byte is sent.
        if (sec <= 0 || sec > 3600)
            return 514;

        // The period goes high byte first, so 3600 (0x0E10) becomes 0x0E, 0x10.
        byte[] data = new byte[]{
                (byte) ((sec >> 8) & 0xFF),        // Check period in seconds
                (byte) (sec & 0xFF),
                (byte) (percentage & 0xFF),        // Warning battery level
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4607), data));
        return commandResult.getResultCode();
    }

    /**
     * Disable Battery Alarm [0x4608]
     */
    public int DisableBatteryAlarm_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4608)));
        return commandResult.getResultCode();
    }
    //endregion

    //region KDC Only Command

    /**
     * Read Action [0x4105]
     */
    public int ReadData_POS(short readModeOptions, short transmitReadCount, short data1, short data2, boolean periodically) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Seven-byte payload: readModeOptions and data1 take two bytes each, high first;
        // transmitReadCount and data2 send only their low bytes; periodically is 1 or 0.
        byte[] data = new byte[]{
                (byte) ((readModeOptions >> 8) & 0xFF),
                (byte) (readModeOptions & 0xFF),
                (byte) (transmitReadCount & 0xFF),
                (byte) ((data1 >> 8) & 0xFF),
                (byte) (data1 & 0xFF),
                (byte) (data2 & 0xFF),
                (byte) (periodically ? 1 : 0),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4105), data));
        return commandResult.getResultCode();
    }

    /**
     * Cancel Read Action [0x4106]
     */
    public int CancelReadData_POS() {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4106)));
        return commandResult.getResultCode();
    }

    /**
     * Find My KDC [0x410A]
     */
    public int FindMyKDC_POS(short wakeupTime) {
        int result = checkExecCondition();
        if (result != 0)
            return result;

        // Only the low byte is sent, so a wakeupTime of 300 goes out as 44.
        byte[] data = new byte[]{
                (byte) (wakeupTime & 0xFF),
        };

        KPOSCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410A), data));
        return commandResult.getResultCode();
    }
    //endregion
}
