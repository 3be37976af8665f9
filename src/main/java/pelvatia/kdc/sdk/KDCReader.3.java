/*
 * Drives a scanner device through short text commands. Nearly every public method builds a
 * KDCCommand from a command string and an optional boolean, int, string, date or byte value, and
 * runs it through execCommand or its no-wait or no-terminator variant. The KDCCommandResult that
 * comes back becomes a status flag, a number, a date, a string or an enum constant, by way of
 * KDCConverter and the KDCConstants lookup methods. Some methods chain commands, so their order
 * matters: beep volume switches sound on or off before setting gain, and memory layout changes are
 * confirmed first. Barcode options depend on the model in kdcDeviceInfo, and stored data is
 * fetched on a separate thread that each request replaces.
 */
package pelvatia.kdc.sdk;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the connection-state, scan, error and connection-agent listener interfaces, so an
 * instance can be handed to code that reports those events as well as being used to send commands.
 */
public class KDCReader implements
        KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener
{

    /**
     * Device description that picks the barcode-option layout; when it is null, GetBarcodeOption
     * returns null and DisableAllOptions returns false without sending the "O" command.
     */
    private KDCDeviceInfo kdcDeviceInfo;
    /**
     * The one stored-data retrieval thread this reader keeps a reference to; GetStoredDataSingle
     * stops and replaces it, so only the newest request stays referenced.
     */
    private GetStoredDataSingleThread getStoredDataThread;
    /**
     * Set to true only by the no-argument SoftwareTrigger; no method here sets it back to false.
     */
    private boolean bIsSoftwareTrigger;

    public boolean LockButtons(KDCConstants.ButtonLockType lockType)
    {
        KDCCommandResult result = null;

        // A null lockType makes the enum switch throw NullPointerException, while a constant with
        // no case leaves result null, which the final check turns into false.
        switch (lockType)
        {
            case UP_DOWN_SCAN:
                result = execCommand(new KDCCommand("GB", true));
                break;
            case SCAN_BUTTON_ONLY:
                result = execCommand(new KDCCommand("GNS", 0));
                break;
            case ALL_BUTTONS:
                // The "GB" result is discarded here, so for ALL_BUTTONS the return value reflects
                // only the "GNS" step; a failed "GB" still yields true when "GNS" succeeds.
                execCommand(new KDCCommand("GB", true));
                result = execCommand(new KDCCommand("GNS", 0));
                break;
        }

        return (result != null && result.getStatus());
    }

    public boolean UnlockButtons(KDCConstants.ButtonLockType lockType)
    {
        KDCCommandResult result = null;

        // Mirrors LockButtons with the opposite values, "GB" false and "GNS" 1 instead of "GB"
        // true and "GNS" 0; the two methods must be changed together to stay inverse.
        switch (lockType)
        {
            case UP_DOWN_SCAN:
                result = execCommand(new KDCCommand("GB", false));
                break;
            case SCAN_BUTTON_ONLY:
                result = execCommand(new KDCCommand("GNS", 1));
                break;
            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB", false));
                result = execCommand(new KDCCommand("GNS", 1));
                break;
        }

        return (result != null && result.getStatus());
    }

    public int GetBatteryLevel()
    {
        // The result status is not checked; ToInt32 converts whatever raw bytes the "B" command
        // returned.
        KDCCommandResult result = execCommand(new KDCCommand("B"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetTime(Date dateTime)
    {
        // The Date object is passed to KDCCommand unchanged, and KDCCommand turns it into the
        // command payload; GetTime reads it back with "c" and ToDateTime.
        KDCCommandResult result = execCommand(new KDCCommand("C", dateTime));
        return (result.getStatus());
    }

    public Date GetTime()
    {
        KDCCommandResult result = execCommand(new KDCCommand("c"));
        return KDCConverter.ToDateTime(result.getRawResult());
    }

    public boolean SyncSystemTime()
    {
        return SetTime(new Date(System.currentTimeMillis()));
    }

    public boolean ResetSystemTime()
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so these arguments mean 1 January 2000 at 00:00:00 in
        // the default time zone; set leaves the millisecond field at the value taken from
        // getInstance.
        calendar.set(2000, 0, 1, 0, 0, 0);
        return SetTime(calendar.getTime());
    }

    public void SoftwareTrigger()
    {
        bIsSoftwareTrigger = true;
        // execCommandNoWait returns nothing, so the caller gets no status for the trigger.
        execCommandNoWait(new KDCCommand("D"));
    }

    public void SoftwareTrigger(boolean wakeupNeeded)
    {
        // Sends the same "D" command with the wake-up flag applied, but unlike the no-argument
        // overload it leaves bIsSoftwareTrigger unchanged.
        execCommandNoWait(new KDCCommand("D").setWakeupNeeded(wakeupNeeded));
    }

    public boolean EraseMemory()
    {
        // Carries an explicit wait time of 30000; the other explicit wait times here are 60000 for
        // factory default and user confirmation, and 10000 for minimum length and barcode options.
        KDCCommandResult result = execCommand(new KDCCommand("E").setWaitTime(30000));

        return (result.getStatus());
    }

    public boolean EraseLastData()
    {
        KDCCommandResult result = execCommand(new KDCCommand("e"));

        return (result.getStatus());
    }

    public boolean SetFactoryDefault()
    {
        KDCCommandResult result = execCommand(new KDCCommand("F").setWaitTime(60000));

        return (result.getStatus());
    }

    public int GetMemoryLeft()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnS1"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public KDCConstants.SleepTimeout GetSleepTimeout()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnTG"));
        // Getter and setter share the SleepTimeout value table: the setter sends GetValue, and
        // this getter maps the returned number back through GetSleepTimeout.
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.SleepTimeout.GetSleepTimeout(iValue);
    }

    public boolean SetSleepTimeout(KDCConstants.SleepTimeout sleepTimeout)
    {
        // Setters that send a number end the command with "#", while boolean setters such as
        // EnableBeepSound leave the terminator to KDCCommand.
        KDCCommandResult result = execCommand(new KDCCommand("GnTS", sleepTimeout.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDAutoLockTime GetHIDAutoLockTime()
    {
        // The HID getters below all follow one pattern: read a number with a "G"-ending command,
        // then map it to an enum constant; each paired setter sends the enum value with an
        // "S"-ending command and "#".
        KDCCommand command = new KDCCommand("GHTG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDAutoLockTime.GetHIDAutoLockTime(iValue);
    }

    public boolean SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime hidAutoLockTime)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GHTS", hidAutoLockTime.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDKeyboard GetHIDKeyboard()
    {
        KDCCommand command = new KDCCommand("GHKG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDKeyboard.GetHIDKeyboard(iValue);
    }

    public boolean SetHIDKeyboard(KDCConstants.HIDKeyboard hidKeyboard)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GHKS", hidKeyboard.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDInitialDelay GetHIDInitialDelay()
    {
        KDCCommand command = new KDCCommand("GndBG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDInitialDelay.GetHIDInitialDelay(iValue);
    }

    public boolean SetHIDInitialDelay(KDCConstants.HIDInitialDelay hidInitialDelay)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GndBS", hidInitialDelay.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDInterDelay GetHIDInterDelay()
    {
        KDCCommand command = new KDCCommand("GndCG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDInterDelay.GetHIDInterDelay(iValue);
    }

    public boolean SetHIDInterDelay(KDCConstants.HIDInterDelay hidInterDelay)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GndCS", hidInterDelay.GetValue()).setTerminator("#"));

        return (result.getStatus());
    }

    public KDCConstants.HIDControlCharacter GetHIDControlCharacter()
    {
        KDCCommand command = new KDCCommand("GnCG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.HIDControlCharacter.GetHIDControlCharacter(iValue);
    }

    public boolean SetHIDControlCharacter(KDCConstants.HIDControlCharacter hidControlCharacter)
    {
        // Sends ordinal() instead of GetValue, so the declaration order of HIDControlCharacter
        // constants is the value the device receives; reordering the constants changes what is
        // sent.
        KDCCommandResult result = execCommand(new KDCCommand("GnCS", hidControlCharacter.ordinal()).setTerminator("#"));

        return (result.getStatus());
    }

    public boolean EnableDisplayConnectionStatus(boolean enable)
    {
        // Sends "GC", the same command EnablePortConnectionStatusMessage sends, so the two calls
        // have the same effect.
        KDCCommandResult result = execCommand(new KDCCommand("GC", enable));
        return result.getStatus();
    }

    public boolean IsDisplayConnectionStatusEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GC2"));

        // Uses the ToBoolean overload that compares with the character '1', as IsScrollingEnabled
        // does for "GL2"; most other readers use the one-argument form.
        return KDCConverter.ToBoolean(result.getRawResult(), '1');
    }

    public boolean LockDateTimeSetting(boolean lock)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GD", lock));

        return (result.getStatus());
    }

    public KDCConstants.OperationMode GetKDCMode()
    {
        KDCCommand command = new KDCCommand("GKG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.OperationMode.GetOperationMode(iValue);
    }

    public boolean SetKDCMode(KDCConstants.OperationMode mode)
    {
        // Sends GetMode rather than GetValue; GetKDCMode maps the reply back through
        // GetOperationMode.
        KDCCommandResult result = execCommand(new KDCCommand("GKS", mode.GetMode()).setTerminator("#"));

        return (result.getStatus());
    }

    public boolean IsMenuBarcodeStateEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnBG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableMenuBarcodeState(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnBS", enable));

        return (result.getStatus());

    }

    public int GetCurrentDBMemorySize()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GFM"));
        int iResult = KDCConverter.ToInt32(result.getRawResult());

        return iResult;
    }

    public boolean EnableEnterKeyFunction(boolean bEnable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GESE", bEnable));

        return result.getStatus();
    }

    public boolean IsEnterKeyFunctionEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GEGE"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableExtendKeypad(boolean bEnable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GESX", bEnable));

        return result.getStatus();

    }

    public boolean IsExtendKeypadEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GEGX"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableKeypad(boolean bEnable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GkNS", bEnable));

        return result.getStatus();
    }

    public boolean IsKeypadEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GkNG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableMFiMode(boolean bEnable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GfS", bEnable));

        return result.getStatus();
    }

    public boolean IsMFiEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GfG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean IsMFiAuthChipInstalled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTi"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnablePortConnectionStatusMessage(boolean bEnable)
    {

        KDCCommandResult result = execCommand(new KDCCommand("GC", bEnable));

        return result.getStatus();
    }

    public KDCConstants.MemoryConfiguration GetMemoryConfiguration()
    {
        // Without flash support this returns MEMORY_0P5M_3P5M and never sends "GFCG".
        if (!IsFlashSupported())
            return KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;

        KDCCommand cmd = new KDCCommand("GFCG");

        KDCCommandResult result = execCommand(cmd);
        int iMemoryConfiguration = KDCConverter.ToInt32(result.getRawResult());


        return KDCConstants.MemoryConfiguration.GetMemoryConfiguration(iMemoryConfiguration);
    }

    public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration config)
    {
        // Flash support and a non-null config are checked before any command is sent, so either
        // failure returns false with no I/O on the configuration commands.
        if (!IsFlashSupported())
            return false;

        if (config == null)
            return false;

        boolean bReturn = false;

        // "GFCC" must report success before "GFCS" is sent; if it fails, the method returns false
        // and the new layout is never sent.
        if (confirmMemoryConfigurationChange())
        {
            bReturn = execCommand(new KDCCommand("GFCS", config.GetValue()).setTerminator("#")).getStatus();
        }

        return bReturn;
    }

    private boolean confirmMemoryConfigurationChange()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GFCC"));
        return result.getStatus();
    }

    public boolean EnableDisplayScroll(boolean bEnableScroll)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GL", bEnableScroll));
        return result.getStatus();
    }

    public boolean IsScrollingEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GL2"));
        return KDCConverter.ToBoolean(result.getRawResult(), '1');
    }

    public boolean SetDisplayPosition(int x, int y)
    {
        // Both coordinates are sent as lower-case hexadecimal joined by ";", e.g. x 10 and y 20
        // give "a;14" followed by "#"; a negative int gives eight hex digits, e.g. -1 gives
        // "ffffffff".
        KDCCommandResult result = execCommand(new KDCCommand("GM", Integer.toHexString(x) + ";" + Integer.toHexString(y)).setTerminator("#"));

        return result.getStatus();
    }

    public boolean ClearDisplay()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMC0"));
        return result.getStatus();
    }

    public boolean DisplayBitmap(int index)
    {
        // Differs from DisplayBitmapWithClearScreen only in the case of the command letter, "GMd"
        // here and "GMD" there.
        KDCCommandResult result = execCommand(new KDCCommand("GMd", index).setTerminator("#"));
        return result.getStatus();
    }

    public boolean DisplayBitmapWithClearScreen(int index)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMD", index).setTerminator("#"));
        return result.getStatus();
    }

    public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize)
    {
        // Like SetHIDControlCharacter, sends ordinal(), so FontSize constant order is part of the
        // command.
        KDCCommandResult result = execCommand(new KDCCommand("GMf", fontSize.ordinal()).setTerminator("#"));
        return result.getStatus();
    }

    public boolean SetDisplayMessageDuration(int timeout)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMS", timeout).setTerminator("#"));
        return result.getStatus();
    }

     public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute messageTextAttribute)
    {
        // Only REVERSE_TEXT sends true; every other attribute sends false.
        KDCCommandResult result = execCommand(new KDCCommand("GMR", (messageTextAttribute == KDCConstants.MessageTextAttribute.REVERSE_TEXT)).setTerminator("#"));

        return result.getStatus();
    }

    public boolean SetDisplayMessage(String text)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMT", text));
        return result.getStatus();
    }

    public boolean SetDisplayMessage(byte[] data)
    {
        byte[] header = "GMT".getBytes();
        // Null or empty data returns false before any command is built or sent.
        if (data == null || data.length == 0)
        {
            return false;
        }

        // The command is the "GMT" header followed by the data, e.g. 5 data bytes give an 8-byte
        // command with the header at indexes 0 to 2 and the data at 3 to 7.
        byte[] command = new byte[header.length + data.length];

        System.arraycopy(header, 0, command, 0, header.length);
        System.arraycopy(data, 0, command, header.length, data.length);

        // Uses the no-terminator variant, as both SetDisplayMessageAndGetUserConfirmation
        // overloads do, while the String overload above goes through execCommand.
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand(command));
        return result.getStatus();
    }

    public String SetDisplayMessageAndGetUserConfirmation(String text)
    {
        // Returns the reply text instead of a status, with a wait time of 60000 attached to the
        // command.
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand("GMQ", text).setWaitTime(60000));

        return result.getResult();
    }

    public String SetDisplayMessageAndGetUserConfirmation(byte[] data)
    {
        byte[] header = "GMQ".getBytes();
        // Returns null for null or empty input without sending anything; otherwise builds "GMQ"
        // plus data the same way as the byte-array SetDisplayMessage.
        if (data == null || data.length == 0)
        {
            return null;
        }

        byte[] command = new byte[header.length + data.length];

        System.arraycopy(header, 0, command, 0, header.length);
        System.arraycopy(data, 0, command, header.length, data.length);

        KDCCommandResult result = execCommandWoTerminator(new KDCCommand(command).setWaitTime(60000));

        return result.getResult();
    }

    public boolean EnablePartialDisplayMenuEntry(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gpm", enable));
        return result.getStatus();
    }

    public boolean SetPartialDataDisplayStartPosition(int startPosition)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gps", startPosition).setTerminator("#"));
        return result.getStatus();

    }

    public boolean SetPartialDataDisplayLength(int displayLength)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gpl", displayLength).setTerminator("#"));
        return result.getStatus();

    }

    public KDCConstants.Volume GetBeepVolume()
    {
        // Takes two round trips: "Gb2" first, and only when sound is on is the gain read; NONE
        // therefore means sound is off, not a gain level.
        if (IsBeepSoundEnabled())
        {
            return getBeeperVolume();
        }
        else
        {
            return KDCConstants.Volume.NONE;
        }
    }

    public void SetBeepVolume(KDCConstants.Volume level)
    {
        // NONE only turns sound off and leaves the gain alone; any other level turns sound on
        // first and then sets gain. Both statuses are discarded, so the caller cannot see a
        // failure.
        if (level == KDCConstants.Volume.NONE)
        {
            EnableBeepSound(false);
        }
        else
        {
            EnableBeepSound(true);
            setBeeperVolume(level);
        }
    }

    private KDCConstants.Volume getBeeperVolume()
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gb3"));
        // For example a gain of 0 is looked up as GetVolume(1) and a gain of 1 as GetVolume(2).
        int iGain = KDCConverter.ToInt32(result.getRawResult());

        // conversion of gain to a volume scale starting at 1
        return KDCConstants.Volume.GetVolume(iGain + 1);
    }

    private boolean setBeeperVolume(KDCConstants.Volume level)
    {
        // Only HIGH sends true; every other level, including LOW and NONE, sends false, so this
        // command carries just two states.
        KDCCommandResult result = execCommand(new KDCCommand("GbV", (level == KDCConstants.Volume.HIGH)));
        boolean b = result.getStatus();
        return b;
    }

    public boolean EnableHighBeepVolume(boolean enable)
    {
        // Goes straight to setBeeperVolume and never sends the "Gb" sound on/off command.
        return setBeeperVolume((enable) ? KDCConstants.Volume.HIGH : KDCConstants.Volume.LOW);
    }

    public boolean IsHighBeepVolumeEnabled()
    {
        // Compares the gain-derived volume with HIGH even when sound is off, unlike GetBeepVolume,
        // which reports NONE in that case.
        return getBeeperVolume() == KDCConstants.Volume.HIGH;
    }

    public boolean EnableBeepSound(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gb", enable));
        return result.getStatus();
    }

    public boolean IsBeepSoundEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gb2"));
        return (KDCConverter.ToBoolean(result.getRawResult()));

    }

    public boolean EnablePowerOnBeep(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbPS", enabled));
        return result.getStatus();
    }

    public boolean IsPowerOnBeepEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbPG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBeepOnScan(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbSS", enabled));
        return result.getStatus();
    }

    public boolean IsBeepOnScanEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbSG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBeepOnConnect(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbCS", enabled));
        return result.getStatus();
    }

    public boolean IsBeepOnConnectEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GbCG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableVibrator(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnVS", enabled));
        return result.getStatus();
    }

    public boolean IsVibratorEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnVG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBluetoothPower(boolean enabled)
    {
        // Each Bluetooth flag has its own write command ("bT1", "bT3", "bT4", "bT5", "bT6", "bT8",
        // "bTW", "bTHA"), but all of them are read back through the one "bT0" reply.
        KDCCommandResult result = execCommand(new KDCCommand("bT1", enabled));
        return result.getStatus();
    }

    public boolean IsBluetoothPowerEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        // The "bT0" readers each pass a different single-bit value to ToBoolean: toggle 0x01,
        // power 0x02, power-off message 0x04, auto connect 0x08, auto power on 0x10, auto power
        // off 0x20, beep warning 0x40, wake-up nulls 0x80. Each call sends its own "bT0" request.
        return KDCConverter.ToBoolean(result.getRawResult(), 0x02);
    }

    public boolean EnableBluetoothAutoConnect(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT3", enabled));
        return result.getStatus();
    }

    public boolean IsAutoConnectEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x08);
    }

    public boolean EnableBluetoothAutoPowerOn(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT4", enabled));
        return result.getStatus();
    }

    public boolean IsAutoPowerOnEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x10);
    }

    public boolean EnableBluetoothAutoPowerOff(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT5", enabled));
        return result.getStatus();
    }

    public boolean IsBluetoothAutoPowerOffEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x20);
    }

    public boolean EnableBluetoothBeepWarning(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT6", enable));
        return result.getStatus();
    }

    public boolean IsBluetoothBeepWarningEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x40);
    }

    public boolean SetDeviceProfile(KDCConstants.DeviceProfile deviceProfile)
    {
        // Sends GetValue with "#", and GetDeviceProfile reads it back with "bTcG"; "bTc" here
        // differs from the read command only by the trailing "G".
        KDCCommandResult result = execCommand(new KDCCommand("bTc", deviceProfile.GetValue()).setTerminator("#"));
        return result.getStatus();
    }

    public KDCConstants.DeviceProfile GetDeviceProfile()
    {
        KDCCommand command = new KDCCommand("bTcG");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.DeviceProfile.GetDeviceProfile(iValue);
    }

    public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout()
    {
        // "bT70" reads the delay and "bT71" in the setter writes it, both through the
        // BluetoothAutoPowerOffDelay value table.
        KDCCommand command = new KDCCommand("bT70");
        KDCCommandResult result = execCommand(command);
        int iValue = KDCConverter.ToInt32(result.getRawResult());

        return KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(iValue);
    }

    public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay bluetoothAutoPowerOffDelay)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT71", bluetoothAutoPowerOffDelay.GetValue()).setTerminator("#"));
        return result.getStatus();
    }

    public boolean EnableBluetoothPowerOffMessage(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT8", enable));
        return result.getStatus();
    }

    public boolean IsPowerOffMessageEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x04);
    }

    public String GetBluetoothMACAddress()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT9"));

        // Returns the reply text as given, with no parsing or format check.
        return result.getResult();
    }

    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay()
    {
        KDCCommand command = new KDCCommand("bTO0");
        KDCCommandResult result = execCommand(command);
        // Uses ToInt rather than ToInt32, and the setter sends ordinal(), so
        // BluetoothAutoPowerOnDelay constant order is the wire value in both directions.
        int iValue = KDCConverter.ToInt(result.getRawResult());

        return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(iValue);
    }

    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay bluetoothAutoPowerOnDelay)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTO1", bluetoothAutoPowerOnDelay.ordinal()).setTerminator("#"));
        return result.getStatus();
    }

    public String GetBluetoothFirmwareVersion()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTV"));
        return result.getResult();

    }

    public boolean EnableBluetoothWakeupNull(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTW", enable));
        return result.getStatus();
    }

    public boolean IsWakeupNullsEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x80);
    }

    public boolean EnableBluetoothToggle(boolean enable)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTHA", enable));
        return result.getStatus();
    }

    public boolean IsBluetoothToggleEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 0x01);
    }

    public boolean EnableBluetoothDisconnectButton(boolean enabled)
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTdS", enabled));
        return result.getStatus();
    }

    public boolean IsBluetoothDisconnectButtonEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTdG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public int GetMinimumBarcodeLength()
    {
        KDCCommandResult result = execCommand(new KDCCommand("l"));
        int iResult = KDCConverter.ToInt32(result.getRawResult());

        return iResult;
    }

    public boolean SetMinimumBarcodeLength(int len)
    {
        // Read with lower-case "l" and written with upper-case "L", with "#" and a wait time of
        // 10000.
        KDCCommandResult result = execCommand(new KDCCommand("L", len).setTerminator("#").setWaitTime(10000));

        return result.getStatus();
    }
    public int GetNumberOfStoredBarcode()
    {
        KDCCommandResult result = execCommand(new KDCCommand("N"));
        int iResult = KDCConverter.ToInt32(result.getRawResult());

        return iResult;
    }

    public void GetStoredDataSingle()
    {
        // Same as the listener overload with no progress listener.
        GetStoredDataSingle(null);
    }

    public void GetStoredDataSingle(KDCProgressListener progressListener)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "GetStoredDataSingle");

        // Any earlier thread is interrupted if still alive and then cancelled in every case before
        // the field is overwritten; without this the old thread would lose its only reference here
        // while it may still be running.
        if (getStoredDataThread != null)
        {
            if (getStoredDataThread.isAlive())
            {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();
        }

        // start runs the thread beside the caller, so this method returns before any stored data
        // arrives; results go through the thread and the optional listener.
        getStoredDataThread = new GetStoredDataSingleThread(this, progressListener);
        getStoredDataThread.start();
    }

    public KDCBarcodeOption GetBarcodeOption()
    {
        if (kdcDeviceInfo == null) return null;

        // The expected reply length follows the model: 8 bytes for a 2D model, 4 otherwise.
        // EnableAllOptions builds its buffers with the same two sizes.
        KDCCommand command = new KDCCommand("o").setResponseLength(kdcDeviceInfo.IsModel2D()?8:4);
        KDCCommandResult result = execCommand(command);
        // A failed status returns null instead of building an option object from incomplete bytes.
        if (result.getStatus())
        {
            return new KDCBarcodeOption(result.getRawResult());
        }
        return null;
    }

    public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo kdcDeviceInfo)
    {
        // The parameter hides the field, so GetCommand uses the caller's device info; a null
        // argument returns false before any command, and a null barcodeOption throws
        // NullPointerException at GetCommand.
        if (kdcDeviceInfo == null) return false;

        KDCCommandResult result = execCommand(new KDCCommand("O", barcodeOption.GetCommand(kdcDeviceInfo)).setTerminator("#").setWaitTime(10000));
        return (result.getStatus());
    }

    public boolean DisableAllOptions()
    {
        // Eight zero bytes are used for every model; the field is passed on, so a null field makes
        // this return false.
        byte[] options = new byte[8];
        Arrays.fill( options, (byte) 0 );

        KDCBarcodeOption barcodeOption = new KDCBarcodeOption(options);

        return SetBarcodeOption(barcodeOption, kdcDeviceInfo);

    }

    public boolean EnableAllOptions()
    {
        byte[] options;

        // The buffer size follows the model: 4 bytes for non-2D and 8 for 2D, matching the reply
        // lengths in GetBarcodeOption.
        if (!IsModel2D())
        {
            ByteBuffer b = ByteBuffer.allocate(4);
            // ByteBuffer writes big-endian by default, so the most significant byte of the int
            // lands at index 0.
            b.putInt(-53936639);

            options = b.array();
        }
        else
        {
            ByteBuffer b = ByteBuffer.allocate(8);
            b.putInt(-2146435064);
            // The indexed putInt is absolute and writes bytes 4 to 7, after the relative putInt
            // above filled bytes 0 to 3.
            b.putInt(4, 71585379);

            // array returns the buffer's backing array, so the option object gets exactly the
            // bytes written above.
            options = b.array();
        }

        KDCBarcodeOption barcodeOption = new KDCBarcodeOption(options);
        return SetBarcodeOption(barcodeOption, kdcDeviceInfo);

    }



}
