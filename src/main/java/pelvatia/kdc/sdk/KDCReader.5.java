/*
 * Drives a KDC reader from Android: it owns the active KDCConnection and the connection mode, and
 * turns each setting call into a text KDCCommand passed to execCommand, returning either the
 * command status or a value converted from the raw reply. SetConnectionMode must produce a
 * connection before scanning or commands can work. It can be called directly, or indirectly
 * through the auto connection mode in selectConnectionMode and StartScan, or through
 * SetVSPServiceContext for the service-based mode. Flags for activation, auto USB reconnection and
 * auto connection mode live in the shared settingManager, which several methods read before
 * acting. BLE scan results are collected against the listener, manufacturer filter and device list
 * reset at each scan start.
 */
package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * KDCReader
 * The KDC Reader is responsible for communicating with the KDC Reader devices.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

    /**
     * Data and event listeners are plain strong references set by the public setters; assigning
     * null clears one, and nothing here copies or checks them.
     */
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KDCConnectionAgent connectionAgent;
    private KDCConnection connection;

    /**
     * Holds the Context weakly so the reader does not keep it alive; the initial empty reference
     * makes get() return null instead of the field itself being null, so callers only need a null
     * check on the result.
     */
    private WeakReference<Context> wrContext = new WeakReference<>(null);


    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
    private KDCErrorListener kdcErrorListener;
    private KPOSDataReceivedListener posDataReceivedListener;

    /**
     * Scan state shared between the two StartScan overloads and StopScan: each scan start replaces
     * the listener and filter and empties the device list, and StopScan nulls the listener and
     * filter.
     */
    private KDCScanResultListener mScanResultListener;
    private String mManufacturerData;
    private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<>();
    /**
     * Starts as NONE, and only SetConnectionMode changes it, at the same moment it swaps in a new
     * connection, so mode and connection stay paired.
     */
    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
    /**
     * Holds the ACTIVATED, AUTO_USB_RECONNECTION and AUTO_CONNECTION_MODE flags that other methods
     * test with exist().
     */
    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
    private KDCUsbBroadcastReceiver mKdcUsbReceiver; /* Used for USB device attachment logic */
    private boolean secureSocket;

    private KDCDeviceInfo kdcDeviceInfo;

    public boolean SetMSRCardType(KDCConstants.MSRCardType msrCardType) {

        // Rejects the call only when both checks fail, so either one being true is enough to send
        // the command; the card type goes out as its enum ordinal, so reordering MSRCardType
        // constants changes what the reader receives.
        if(!IsMSRSupported() && !isMSRICAttached()) {
            return false;
        }

        KDCCommandResult commandResult = execCommand(new KDCCommand("GnMYS", "" + msrCardType.ordinal()).setTerminator("#"));

        return commandResult.getStatus();
    }

    public boolean IsMSRSentinelEnabled() {
        // The answer comes from converting the raw reply with ToBoolean rather than from the
        // command status, so a failed command yields whatever ToBoolean makes of that raw result.
        KDCCommandResult commandResult = execCommand(new KDCCommand("GnMIG"));

        return KDCConverter.ToBoolean(commandResult.getRawResult());
    }

    public boolean EnableMSRSentinel(boolean enable) {
        KDCCommandResult commandResult = execCommand(new KDCCommand("GnMIS", enable).setTerminator("#"));

        return commandResult.getStatus();
    }

    public boolean IsMSRICModuleAttached() {

        // Returns false without talking to the reader when IC is not supported; otherwise
        // attachment is judged only by whether the query command succeeds.
        if(!IsMSRICSupported()) {
            return false;
        }

        KDCCommandResult r = execCommand(new KDCCommand("GnIQ"));

        return r.getStatus();
    }

    public String SendMSRICData(String dataString) {

        if(!isMSRICAttached()) {
            return null;
        }

        // Accepts only a non-empty, even-length hex string of at most 514 characters, which is 257
        // bytes and matches the byte-array overload's limit; any rejection returns null rather
        // than throwing.
        if (dataString == null || dataString.isEmpty() || dataString.length() % 2 != 0 || dataString.length() > 512+2) {
            return null;
        }

        if (!dataString.matches("[0-9a-fA-F]+")) {
            return null;
        }

        // The prefix is the byte count as four uppercase hex digits, so "A1B2" gives 4 / 2 = 2,
        // prefix "0002", and the sent text "0002;A1B2".
        String lengthPrefix = String.format(Locale.US, "%04X", (dataString.length() / 2) & 0xffff);

        String sendDataString = String.format(Locale.US, "%s;%s", lengthPrefix, dataString);

        // Waits up to 10000 on the reply, and returns the reply text only when the status is true,
        // null otherwise.
        KDCCommandResult r = execCommand(new KDCCommand("GnIA", sendDataString).setTerminator("#").setWaitTime(10000));

        if (r.getStatus()) {
            return r.getResult();
        } else {
            return null;
        }
    }

    public byte[] SendMSRICData(byte[] data) {

        if(!isMSRICAttached()) {
            return null;
        }

        // Null, empty or longer than 257 bytes returns null; a 3-byte array gives prefix "0003"
        // followed by ";" and its hex form.
        if (data == null || data.length == 0 || data.length > 256+1) {
            return null;
        }

        String lengthPrefix = String.format(Locale.US, "%04X", data.length & 0xffff);
        String dataString = KDCConverter.ToHexString(data);
        String sendDataString = String.format(Locale.US, "%s;%s", lengthPrefix, dataString);

        KDCCommandResult r = execCommand(new KDCCommand("GnIA", sendDataString).setTerminator("#").setWaitTime(10000));

        if (r.getStatus()) {
            // The hex reply is turned back into bytes, so callers of this overload get binary data
            // while the string overload returns the reply text unchanged.
            byte[] buffer = KDCConverter.ASCIIHexString2HexArray(r.getResult());

            return buffer;

        } else {
            return null;
        }
    }

    /**
     * SetFailureAlertBeep()
     * This method is used to select a pre-defined failure alert beep built inside of the KDC Reader.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetFailureAlertBeep() {

        KDCCommandResult r = execCommand(new KDCCommand("GMB0"));

        return r.getStatus();

    }

    /**
     * SetSuccessAlertBeep()
     * This method is used to select a pre-defined success alert beep built inside of the KDC Reader.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetSuccessAlertBeep() {

        KDCCommandResult r = execCommand(new KDCCommand("GMB1"));

        return r.getStatus();

    }

    /**
     *
     * @param dly_ms: delay time (ms)
     * @param hz: frequency (Hz)
     * @param ms: duration (ms)
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetCustomBeepTone(int dly_ms, int hz, int ms) {

        // Each value is written in lowercase hex without padding and joined with "#", so 100,
        // 2000, 50 becomes "64#7d0#32"; Integer.toHexString renders a negative int as eight hex
        // digits of its two's complement.
        String tone_data = Integer.toHexString(dly_ms) + "#" + Integer.toHexString(hz) + "#" + Integer.toHexString(ms);

        KDCCommandResult r = execCommand(new KDCCommand("GMBC", tone_data).setTerminator("#"));

        return r.getStatus();
    }

    /**
     *
     * @param dly_ms: delay time (ms)
     * @param hz: frequency (Hz)
     * @param ms: duration (ms)
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetCustomVibration(int dly_ms, int hz, int ms) {

        // Built the same way as the beep tone payload, only sent with a different command code.
        String vibration_data = Integer.toHexString(dly_ms) + "#" + Integer.toHexString(hz) + "#" + Integer.toHexString(ms);

        KDCCommandResult r = execCommand(new KDCCommand("GMVC", vibration_data).setTerminator("#"));

        return r.getStatus();
    }

    /**
     * SetLEDState(KDCConstants.LEDState ledState)
     * This method is used to control LEDs on the KDC Reader.
     * @param ledState KDC Reader LED state.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetLEDState(KDCConstants.LEDState ledState) {

        // Sends the enum ordinal, so the order of LEDState constants is part of the protocol.
        KDCCommandResult r = execCommand(new KDCCommand("GML", ledState.ordinal()).setTerminator("#"));

        return r.getStatus();
    }

    public boolean SetLEDControlMode(KDCLedState.LEDControlMode ledMode) {

        KDCCommandResult r = execCommand(new KDCCommand("GnlS", ledMode.ordinal()).setTerminator("#"));

        return r.getStatus();
    }

    public KDCLedState.LEDControlMode GetLEDControlMode() {


        KDCCommandResult r = execCommand(new KDCCommand("GnlG"));

        // Parses with ToInt32Ex, unlike GetBrightnessLevel and GetLanguage which use ToInt32, and
        // maps the number back through GetMode.
        return KDCLedState.LEDControlMode.GetMode(KDCConverter.ToInt32Ex(r.getRawResult()));
    }

    public boolean SetLEDStateEx(List<KDCLedState> ledStates) {
        // A null or empty list returns false without contacting the reader.
        if (ledStates == null || ledStates.isEmpty()) {
            return false;
        }

        StringBuilder s2 = new StringBuilder();

        for (KDCLedState ledState : ledStates) {

            // Entries without an id or colour are silently skipped; if every entry is skipped, the
            // command still goes out with an empty payload and length 0.
            if (ledState.getId() == null || ledState.getColor() == null) {
                continue;
            }
            // Each entry packs id, on/off, brightness and colour ordinal as two hex digits each
            // and the rgb as six, 14 characters in total; %02X and %06X are minimum widths, so a
            // brightness above 0xFF or an rgb above 0xFFFFFF widens its field.
            String id = String.format(Locale.ENGLISH, "%02X", ledState.getId().ordinal());
            String onOff = String.format(Locale.ENGLISH, "%02X", ledState.isOn() ? 1 : 0);
            String brightness = String.format(Locale.ENGLISH, "%02X", ledState.getBrightness());
            String color = String.format(Locale.ENGLISH, "%02X", ledState.getColor().ordinal());
            String rgb = String.format(Locale.ENGLISH, "%06X", ledState.getRgb());

            s2.append(id);
            s2.append(onOff);
            s2.append(brightness);
            s2.append(color);
            s2.append(rgb);
        }

        String s = s2.toString();

        // The length sent is the character count of the packed string, not the number of entries:
        // two complete entries give 28.
        int s2_len = s.length();

        KDCCommandResult r = execCommand(new KDCCommand("GnlL", s2_len, s).setTerminator("#"));

        return r.getStatus();
    }

    public boolean SetLEDBrightnessLevel(int level) {

        KDCCommandResult r = execCommand(new KDCCommand("GnkS", level).setTerminator("#"));

        return r.getStatus();
    }

    public int GetLEDBrightnessLevel() {

        KDCCommandResult r = execCommand(new KDCCommand("GnkG"));

        return KDCConverter.ToInt32Ex(r.getRawResult());
    }

    /**
     * SetBrightnessLevel(KDCConstants.BrightnessLevel level)
     * This method is used to set the KDC Reader brightness level.
     * @param brightnessLevel   KDC Reader brightness level.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetBrightnessLevel(KDCConstants.BrightnessLevel brightnessLevel) {

        KDCCommandResult r = execCommand(new KDCCommand("GMOS", brightnessLevel.ordinal()).setTerminator("#"));

        return r.getStatus();

    }

    /**
     * GetBrightnessLevel()
     * This method is used to get the KDC Reader brightness level.
     * @return <b><i></i></b>        KDC Reader brightness level.
     */
    public KDCConstants.BrightnessLevel GetBrightnessLevel() {

        KDCCommandResult r = execCommand(new KDCCommand("GMOG"));

        // The raw reply is parsed to an int and mapped back to an enum by GetBrightnessLevel, so
        // the enum's mapping must match what the reader reports.
        return KDCConstants.BrightnessLevel.GetBrightnessLevel(KDCConverter.ToInt32(r.getRawResult()));

    }

    /**
     * SetLanguage(KDCConstants.Language language)
     * This method is used to set the language for the KDC Reader
     * @param language  KDC Reader language.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetLanguage(KDCConstants.Language language) {

        // Unlike most setters here, the language is sent by GetValue() instead of its ordinal.
        KDCCommandResult r = execCommand(new KDCCommand("GnOLS", language.GetValue()).setTerminator("#"));

        return r.getStatus();

    }

    /**
     * GetLanguage()
     * This method is used to get the language for the KDC Reader
     * @return <b><i></i></b>        KDC Reader language.
     */
    public KDCConstants.Language GetLanguage() {

        KDCCommandResult r = execCommand(new KDCCommand("GnOLG"));

        return KDCConstants.Language.GetLanguage(KDCConverter.ToInt32(r.getRawResult()));

    }

    /**
     * SetPartialDisplayActionFlag(KDCConstants.PartialDataAction partialDataAction)
     * This method is used to set partial data action flag for the KDC Reader
     * @param partialDataAction  KDC Reader partial data action flag.
     * @return <b><i></i></b>        true - Success.<br>
     *                               false - Fail.
     */
    public boolean SetPartialDisplayActionFlag(KDCConstants.PartialDataAction partialDataAction) {

        // Sends the same command as SetPartialDisplayAction but has no null check, so a null
        // argument throws NullPointerException at ordinal().
        KDCCommandResult r = execCommand(new KDCCommand("Gpt", partialDataAction.ordinal()).setTerminator("#"));

        return r.getStatus();
    }

    public boolean SetPartialDisplayAction(KDCConstants.PartialDataAction partialDataAction) {

        // Null is rejected with false before any command is built.
        if(partialDataAction == null) {
            return false;
        }

        KDCCommandResult result = execCommand(new KDCCommand("Gpt", partialDataAction.ordinal()).setTerminator("#"));

        return result.getStatus();
    }

    /**
     * GetPartialDisplayAction()
     * This method is used to get partial data action flag for the KDC Reader
     * @return <b><i></i></b>        Partial data action flag.
     */
    public KDCConstants.PartialDataAction GetPartialDisplayAction() {

        KDCCommandResult r = execCommand(new KDCCommand("Gpt2"));

        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(r.getRawResult()));

    }


    public boolean EnableAutoReconnect(boolean enable) {

        // Sent without the "#" terminator that the other parameterised setters in this class add.
        KDCCommandResult result = execCommand(new KDCCommand("bTRS", enable));

        return result.getStatus();
    }

    public boolean IsAutoReconnectEnabled() {

        KDCCommandResult result = execCommand(new KDCCommand("bTRG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableWakeupLeadingNullBytes(boolean enable) {

        KDCCommandResult result;
        // The flag is carried in the command code itself rather than as a parameter.
        if(enable) {
            result = execCommand(new KDCCommand("bTW1"));
        }else{
            result = execCommand(new KDCCommand("bTW0"));
        }

        return result.getStatus();
    }

    public KDCConstants.DataFormat GetCurrentDataFormat() {

        // Returns null until device info has been stored, so callers must handle a null format.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetDataFormat() : null;
    }

    /**
     * Simple accessors for the connection, data and error listeners; each setter just replaces the
     * stored reference.
     */
    public KDCConnectionListener GetKDCConnectionListener() {
        return kdcConnectionListener;
    }

    public void SetKDCConnectionListener(KDCConnectionListener listener) {
        kdcConnectionListener = listener;
    }

    public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
        return kdcConnectionListenerEx;
    }

    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx listener) {
        kdcConnectionListenerEx = listener;
    }

    public KDCConnectionListenerEx2 GetKDCConnectionListenerEx2() {
        return kdcConnectionListenerEx2;
    }

    public void SetKDCConnectionListenerEx2(KDCConnectionListenerEx2 listener) {
        kdcConnectionListenerEx2 = listener;
    }

    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return barcodeDataReceivedListener;
    }

    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener listener) {
        barcodeDataReceivedListener = listener;
    }

    public KDCDataReceivedListener GetDataReceivedListener() {
        return dataReceivedListener;
    }

    public void SetDataReceivedListener(KDCDataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return msrDataReceivedListener;
    }

    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener listener) {
        msrDataReceivedListener = listener;
    }

    public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
        return nfcDataReceivedListener;
    }

    public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener listener) {
        nfcDataReceivedListener = listener;
    }

    public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
        return gpsDataReceivedListener;
    }

    public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener listener) {
        gpsDataReceivedListener = listener;
    }

    public KDCErrorListener GetKDCErrorListener() {
        return kdcErrorListener;
    }

    public void SetKDCErrorListener(KDCErrorListener listener) {
        kdcErrorListener = listener;
    }

    public KPOSDataReceivedListener GetKPOSDataReceivedListener() {
        return posDataReceivedListener;
    }

    public void SetKPOSDataReceivedListener(KPOSDataReceivedListener listener) {
        posDataReceivedListener = listener;
    }

    public void SetContext(Context context) {
        // Replaces the weak reference and, if an agent exists, passes the context on so both hold
        // the same context.
        wrContext = new WeakReference<>(context);
        if (connectionAgent != null) { connectionAgent.setContext(context); }
    }

    public boolean IsUsbAutoReconnectEnabled() {
        // Reflects only the locally stored flag, not whether a receiver is currently registered
        // with a context.
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
    }

    public int EnableUsbAutoReconnect(Context context, boolean enable) {
        // The code starts as 61952 and is cleared to 0 only on API 18 or later, so a null context
        // or an older platform returns 61952 with nothing changed.
        int errorCode = 61952;

        if (context == null) {
            return errorCode;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            errorCode = 0;

            // Any earlier receiver is unregistered first so repeated calls never leave two
            // receivers registered; this uses the caller's context, so it must be the one used
            // when registering.
            if (mKdcUsbReceiver != null) {
                context.unregisterReceiver(mKdcUsbReceiver);
            }
            mKdcUsbReceiver = null;

            if (enable) {
                /* Allows automatic device detection */
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                mKdcUsbReceiver = new KDCUsbBroadcastReceiver(this);
                // The receiver is given this reader and listens for USB attach and detach
                // broadcasts, and the flag is recorded only after registration.
                context.registerReceiver(mKdcUsbReceiver, filter);
                settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);

            } else {
                settingManager.remove(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
            }
        }

        return errorCode;
    }

    public int SetConnectionMode(KDCConstants.ConnectionMode connectionMode) {
        KDCConnection tempConnection = null;
        // Asking for the current mode returns 0 at once and keeps the existing connection; a null
        // mode differs from the initial NONE and throws NullPointerException at the switch.
        KDCConstants.ConnectionMode before = GetConnectionMode();

        if (before == connectionMode) {
            return 0;
        }

        switch(connectionMode) {
            case BLUETOOTH_CLASSIC:
                // Classic and service modes build their connection with the secureSocket setting;
                // classic marks the reader ACTIVATED while EZVSP removes that flag.
                tempConnection = new KDCBluetoothConnection(this, null, secureSocket);
                settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                break;
            case BLUETOOTH_SMART:
                // BLE needs API 18, a live context and the Bluetooth LE system feature; otherwise
                // 61952 is returned and the current mode and connection are left untouched.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    Context context = wrContext.get();
                    if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        tempConnection = new KDCLeSmartConnection(context, this, null, this, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    } else {
                        return 61952;
                    }
                } else {
                    return 61952;
                }
                break;
            case EZVSP:
                tempConnection = new KDCServiceConnection(this, null, secureSocket);
                settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
                break;
            case USB_HOST:
                // USB host needs API 12, a live context and the USB host feature, failing with
                // 61952 the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    Context context = wrContext.get();
                    if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                        tempConnection = new KDCUsbConnection(context, this, null, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    } else {
                        return 61952;
                    }
                } else {
                    return 61952;
                }
                break;
            // Any other mode, including NONE, returns 61952, so this method cannot switch back to
            // NONE.
            default:
                return 61952;
        }

        if (tempConnection != null) {
            Log.i("KDCReader", "New Connection Mode : " + connectionMode);
            // The old connection is cleaned up only after the new one has been built, then the
            // mode and connection are replaced together.
            cleanupConnection();
            mConnectionMode = connectionMode;
            connection = tempConnection;
        }

        return 0;
    }

    private void selectConnectionMode(KDCDevice device) {

        // Acts only when auto connection mode is on, and never moves away from EZVSP.
        if (!settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) { return; }

        if (GetConnectionMode() == KDCConstants.ConnectionMode.EZVSP) { return; }

        // Maps the device subtype string to a mode: "SMART" to BLE, "USBDEVICE" to USB host,
        // anything else to classic Bluetooth; a null subtype throws NullPointerException in the
        // string switch.
        switch (device.GetSubType()) {
            case "SMART":
                SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                break;
            case "USBDEVICE":
                SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST);
                break;
            default:
                SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
                break;
        }
    }

    public KDCConstants.ConnectionMode GetConnectionMode() {
        return mConnectionMode;
    }

    public boolean IsAutoConnectionModeEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
    }

    public void EnableAutoConnectionMode(boolean enable) {
        if (enable) {
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        }
    }

    KDCConnection getConnection() {
        return connection;
    }

    /**
     * StartScan()
     * Starts scanning for compatible KDC Readers
     * @return true if the scan was started
     */
    public boolean StartScan(KDCScanResultListener scanResultListener) {

        KDCConstants.ConnectionMode before = GetConnectionMode();

        // A connection must already exist from SetConnectionMode, or the scan is refused even when
        // auto connection mode could have created one.
        if (connection == null) {
            return false;
        }

        /* Initialize the scanned device list and manufacturer data */
        mScanResultListener = scanResultListener;
        mManufacturerData = null;
        mAvailScannedDeviceList.clear();

        /* With the auto connection mode enabled, switch to Bluetooth Smart before scanning */
        int errorCode = 0;

        // In auto connection mode, starting from EZVSP sets error 61952 and otherwise the reader
        // switches to BLE; either error makes the return false.
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (before == KDCConstants.ConnectionMode.EZVSP) {
                errorCode = 61952;
            } else {
                errorCode = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            }
        }

        boolean started = false;
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
        uuids.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
        uuids.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());
        // Scanning only happens when the current connection is a KDCLeSmartScanner, and it is
        // still attempted after an error above, so a false return does not prove that no scan is
        // running.
        if (connection instanceof KDCLeSmartScanner) {
            started = ((KDCLeSmartScanner)connection).startScan(this, uuids);
        }

        return errorCode == 0 && started;
    }

    /**
     * StartScan()
     * Starts scanning for compatible KDC Readers
     * @return true if the scan was started
     */
    public boolean StartScan(KDCScanResultListener scanResultListener, String manufacturerData, boolean includeHidService) {

        KDCConstants.ConnectionMode before = GetConnectionMode();

        if (connection == null) {
            return false;
        }

        // This overload requires manufacturer data and refuses null or empty with false before
        // touching any scan state.
        if (manufacturerData == null || manufacturerData.isEmpty()) {
            return false;
        }

        /* Manufacturer data is limited to 16 characters */
        mScanResultListener = scanResultListener;
        // Longer filters are cut to their first 16 characters, so a 20-character value keeps
        // characters 0 to 15.
        mManufacturerData = (manufacturerData.length() > 16) ? manufacturerData.substring(0,16) : manufacturerData;
        mAvailScannedDeviceList.clear();

        /* With the auto connection mode enabled, switch to Bluetooth Smart before scanning */
        int errorCode = 0;

        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (before == KDCConstants.ConnectionMode.EZVSP) {
                errorCode = 61952;
            } else {
                errorCode = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            }
        }

        boolean started = false;
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
        uuids.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
        uuids.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());
        // The HID service is added as a fourth service only on request; the rest matches the
        // single-argument StartScan.
        if (includeHidService) {
            uuids.add( KDCLeSmartConnection.HID_SERVICE_UUID.toString());
        }
        if (connection instanceof KDCLeSmartScanner) {
            started = ((KDCLeSmartScanner)connection).startScan(this, uuids);
        }

        return errorCode == 0 && started;
    }

    /**
     * StopScan()
     * Stops the current scan task
     */
    public void StopScan() {

        // The listener and filter are cleared before the scanner is stopped, and stopScan is
        // called only when the connection is a scanner.
        mScanResultListener = null;
        mManufacturerData = null;
        if (connection instanceof KDCLeSmartScanner) {
            ((KDCLeSmartScanner)connection).stopScan();
        }
    }

    public boolean SetVSPServiceContext(Context context) {
        // A null context returns false with error 61440 and changes nothing.
        int errorCode = 61440;

        if (context != null) {
            wrContext = new WeakReference<>(context);
            if (connectionAgent != null) { connectionAgent.setContext(context); }
            // Switching to EZVSP returns 0 when already in that mode, so repeated calls succeed;
            // on success auto connection mode is turned off so that selectConnectionMode and
            // StartScan keep the reader in EZVSP.
            errorCode = SetConnectionMode(KDCConstants.ConnectionMode.EZVSP);

            if (errorCode == 0) {
                EnableAutoConnectionMode(false);
            }
        }

        return errorCode == 0;
    }

    public void StartVSPService(KVSPServiceStateListener listener) {
        // Start and bind variants all go through setupVSP, differing only in the final start flag
        // and in which packets are passed, with null for any packet not given.
        setupVSP(null, null, listener, true);
    }

    public void StartVSPService(String enablePacket, String disablePacket, KVSPServiceStateListener listener) {
        setupVSP(enablePacket, disablePacket, listener, true);
    }

    public void BindVSPService(KVSPServiceStateListener listener) {
        setupVSP(null, null, listener, false);
    }

    public void BindVSPService(String disablePacket, KVSPServiceStateListener listener) {
        setupVSP(null, disablePacket, listener, false);
    }


}
