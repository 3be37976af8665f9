/*
 * Lets an app query and configure a connected KDC reader through one object. Descriptive queries
 * such as model name, Bluetooth name and feature flags are answered from the cached kdcDeviceInfo,
 * and they fall back to "" or false whenever it is null. Settings and live state go to the device
 * instead: each is a short command code wrapped in a KDCCommand and run through execCommand, whose
 * KDCCommandResult gives a status flag, a raw byte payload and a string result. Setters usually
 * return that status, while getters convert the raw payload with KDCConverter or map it onto a
 * KDCConstants enum. Several commands are gated on feature checks of the cached info, so they
 * report false or null until that info exists.
 */
package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.SoundPool;

/**
 * KDCReader class which is responsible for instantiating an SDK instance to allow access to the KDC reader.
 */
public class KDCReader implements
        KDCConnectionObserver.ConnectionStateListenerEx2,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener,
        KDCConnectionAgentListener {

    /**
     * Holds a KDCDevice of any connection type; the public accessors reach the device through
     * getCurrentDevice rather than reading this field directly.
     */
    private KDCDevice<?> currentDevice;
    /**
     * Used for the reading beep; SetReadingBeepSound only swaps sounds when this is non-null, so
     * the pool must be created before the beep sound can be changed.
     */
    private SoundPool soundPool;
    /**
     * Id that soundPool.load returned for the current beep sound; SetReadingBeepSound unloads this
     * id before loading a replacement, so changing the sound does not leave the old one loaded.
     */
    private int soundId;
    /**
     * Which beep to play on read completion; it starts as NONE, and GenerateReadingBeep maps null
     * to NONE, so the field is never null.
     */
    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    /**
     * Tone type for the reading beep; SetReadingBeepToneType overwrites it with any int, with no
     * range check.
     */
    private int toneType = 92;
    /**
     * Cached description of the connected KDC; every accessor here null-checks it and reports ""
     * or false when it is absent, and the serial-number and device-side firmware getters write
     * refreshed values back into it.
     */
    private KDCDeviceInfo kdcDeviceInfo;
    /**
     * Collects the timestamp, location, quantity and delimiter choices made by the option setters
     * below; it is created eagerly so those setters never dereference null, and they only store
     * values without sending anything to the KDC.
     */
    private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();

    /**
     * Enables attaching or removing the timestamp to the scan data.
     * @param enable Enable/disable attaching the timestamp.
     */
    public void EnableAttachTimestamp(boolean enable) {
        // Only the stored option changes; the KDC receives no command here.
        kdcSyncOptions.attachTimestamp = enable;
    }

    /**
     * Enables attaching or removing the current location of the KDC reader to the scan data.
     * @param enable Enable/disable attaching the KDC's location.
     */
    public void EnableAttachLocation(boolean enable) {
        // Stored in the same options object as the other attach flags, so the timestamp, location
        // and quantity choices combine rather than replace one another.
        kdcSyncOptions.attachLocation = enable;
    }

    /**
     * Enables attaching or removing the current scan quantity to the scan data.
     * @param enable Enable/disable attaching the KDC's scan quantity.
     */
    public void EnableAttachAppQuantity(boolean enable) {
        // Like the other attach flags, this takes effect only where the options object is later
        // read, not at this call.
        kdcSyncOptions.attachAppQuantity = enable;
    }

    /**
     * Sets the KDC's data delimiter separating the barcode data and the timestamp/location/appQuantity information.
     * @param dataDelimiter The selected KDC data delimiter.
     */
    public void SetDataDelimiter(KDCConstants.DataDelimiter dataDelimiter) {
        // The delimiter is stored exactly as given, null included; no default is substituted here.
        kdcSyncOptions.dataDelimiter = dataDelimiter;
    }

    /**
     * Sets the KDC's record delimiter separating multiple lots of barcode data and timestamp/location/appQuantity information.
     * @param recordDelimiter The selected KDC record delimiter.
     */
    public void SetRecordDelimiter(KDCConstants.RecordDelimiter recordDelimiter) {
        // Stored without validation, like the data delimiter; nothing is sent to the device.
        kdcSyncOptions.recordDelimiter = recordDelimiter;
    }

    /**
     * Gets general information about the currently connected KDC.
     *
     * @return  KDCDeviceInfo object containing information about the
     * currently connected KDC (serial number, model name, firmware version, etc.)
     */
    public KDCDeviceInfo GetKDCDeviceInfo() {
        // Returns the cached object itself, not a copy, so callers see later updates written by
        // GetKDCSerialNumber or GetKDCFirmwareVersion(true), and they get null when nothing is
        // cached.
        return kdcDeviceInfo;
    }

    /**
     * Gets the model name of the currently connected KDC.
     *
     * @return  String containing the connected KDC's model name.
     */
    public String GetKDCModelName() {
        // Returns an empty string rather than null when no info is cached, so callers can display
        // or compare the result without a null check.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetModelName() : "";
    }

    /**
     * Gets the serial number of the currently connected KDC.
     *
     * @return  String containing the connected KDC's serial number.
     */
    public String GetKDCSerialNumber() {

        // The serial number is fetched again on every call, but only when info is cached; with no
        // cached info the fetch is skipped entirely and "" is returned.
        if (kdcDeviceInfo != null) {
            String serialNumber = getSerialNumber();
            kdcDeviceInfo.setSerialNumber(serialNumber);
        }

        // Reads the serial back from kdcDeviceInfo rather than returning the local value, so the
        // result reflects whatever the setter above stored.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetSerialNumber() : "";
    }

    /**
     * Gets the cached firmware version received from the currently connected KDC when establishing the connection.
     *
     * @return  String containing the connected KDC's firmware version.
     */
    public String GetKDCFirmwareVersion() {
        // Delegates with false, so this overload never sends a command to the KDC.
        return GetKDCFirmwareVersion(false);
    }

    /**
     * Gets the firmware version of the currently connected KDC.
     *
     * @param getFromDevice true to retrieve the firmware version directly from the KDC or false to use the firmware version cached upon connection.
     * @return  String containing the connected KDC's firmware version.
     */
    public String GetKDCFirmwareVersion(boolean getFromDevice) {
        if (!getFromDevice) {
            // Cached path: answers from kdcDeviceInfo, or "" when nothing is cached.
            return kdcDeviceInfo != null ? kdcDeviceInfo.GetFirmwareVersion() : "";
        }

        // Device path: queried even when no info is cached, and the reply may be null.
        String firmwareVersion = getFirmwareVersion();
        // Refreshes the cache only when both a cache and a value exist, so a null reply never
        // wipes a known version. For example, with "A" cached, a reply of "B" updates the cache
        // and returns "B", while a null reply leaves "A" in place and returns "".
        if (kdcDeviceInfo != null && firmwareVersion != null) {
            kdcDeviceInfo.setFirmwareVersion(firmwareVersion);
        }

        return firmwareVersion != null ? firmwareVersion : "";
    }

    /**
     * Gets the firmware build of the currently connected device.
     *
     * @return  String containing the connected KDC's firmware build information.
     */
    public String GetKDCFirmwareBuild() {
        // The status is not checked; the caller receives getResult exactly as the command result
        // supplies it.
        return execCommand(new KDCCommand("Iv")).getResult();
    }

    /**
     * Gets the bluetooth device of the currently connected KDC.
     *
     * @return  BluetoothDevice object of the connected KDC.
     */
    public BluetoothDevice GetBluetoothDevice() {
        // Only a device that wraps a BluetoothDevice yields a value; a KDCDevice over any other
        // connection type returns null, as does having no device.
        KDCDevice<?> device = getCurrentDevice();
        return device != null && device.GetDevice() instanceof BluetoothDevice ? (BluetoothDevice)device.GetDevice() : null;
    }

    /**
     * Gets the bluetooth name of the currently connected KDC.
     *
     * @return  String containing the connected KDC's bluetooth name.
     */
    public String GetBluetoothName() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
    }

    /**
     * Gets the bluetooth address of the currently connected KDC.
     *
     * @return  String containing the connected KDC's bluetooth address.
     */
    public String GetBluetoothAddress() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothAddress() : "";
    }

    /**
     * Gets the connected KDC's bluetooth device.
     *
     * @return  BluetoothDevice object containing generic bluetooth information about the connected KDC.
     */
    public BluetoothDevice GetConnectedDevice() {
        // Same test as GetBluetoothDevice: null unless the current device wraps a BluetoothDevice.
        KDCDevice<?> device = getCurrentDevice();
        return device != null && device.GetDevice() instanceof BluetoothDevice ? (BluetoothDevice)device.GetDevice() : null;
    }

    /**
     * Gets the connected KDCDevice object.
     *
     * @return  a KDCDevice object containing the currently connected KDC device (null if nothing is connected).
     */
    public KDCDevice<?> GetConnectedDeviceEx() {
        // Hides the remembered device once IsConnected reports false, whereas GetCurrentDeviceEx
        // still returns it.
        return IsConnected() ? getCurrentDevice() : null;
    }

    /**
     * Gets the most recently connected KDCDevice object.
     *
     * @return  a KDCDevice object containing the most recently connected KDC device (null if nothing is connected).
     */
    public KDCDevice<?> GetCurrentDeviceEx() {
        // No connection check, so a device from an earlier connection can still be returned.
        return getCurrentDevice();
    }

    /**
     * Gets the bluetooth name of the currently connected KDC.
     *
     * @return  String containing the connected KDC's bluetooth name.
     */
    public String GetConnectedDeviceName() {
        // Gives the same value as GetBluetoothName, read from the cached info.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
    }

    /**
     * Checks if the currently connected KDC contains a 2D imager.
     *
     * @return  true if the connected KDC contains a 2D imager or false otherwise.
     */
    public boolean IsModel2D() {
        // Like every feature check below, this reads the cached info with no round trip to the
        // KDC, and reports false when nothing is cached.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsModel2D() : false;
    }

    /**
     * Checks if the KDC has a display.
     *
     * @return  true if the KDC has a display or false otherwise.
     */
    public boolean IsDisplay() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsDisp() : false;
    }

    /**
     * Checks whether the KDC supports Magnetic Stripe Reader.
     *
     * @return  true if MSR is supported or false otherwise.
     */
    public boolean IsMSRSupported() {
        // Reads only the cached capability flag; it sends no command.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMSR() : false;
    }

    /**
     * Checks whether the KDC supports GPS.
     *
     * @return  true if GPS is supported or false otherwise.
     */
    public boolean IsGPSSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsGPS() : false;
    }

    /**
     * Checks whether the KDC supports UHF.
     *
     * @return  true if UHF is supported or false otherwise.
     */
    public boolean IsUHFSupported() {
        // IsUHFSupported gates the UHF getters, the power-time and data-format setters and the
        // reading-mode methods; UHF power on/off and the power-level setter check isUHFAttached
        // instead.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsUHF() : false;
    }

    /**
     * Checks whether the KDC supports NFC.
     *
     * @return  true if NFC is supported or false otherwise.
     */
    public boolean IsNFCSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsNFC() : false;
    }

    /**
     * Checks whether the KDC supports Vibration.
     *
     * @return  true if Vibration is supported or false otherwise.
     */
    public boolean IsVibratorSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsVib() : false;
    }

    /**
     * Checks whether the KDC has a flash.
     *
     * @return  true if the KDC has a flash or false otherwise.
     */
    public boolean IsFlashSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFlash() : false;
    }

    /**
     * Checks whether the KDC supports KeyPad.
     *
     * @return  true if KeyPad is supported or false otherwise.
     */
    public boolean IsKeyPadSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsKeypad() : false;
    }

    /**
     * Checks whether the KDC supports Barcode.
     *
     * @return  true if Barcode is supported or false otherwise.
     */
    public boolean IsBarcodeSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsBarcode() : false;
    }

    /**
     * Checks whether the KDC supports Wi-Fi.
     *
     * @return  true if Wi-Fi is supported or false otherwise.
     */
    public boolean IsWiFiSupported() {
        // Gates IsWiFiInstalled and EnableWiFiPower only; the other Wi-Fi commands below are sent
        // without this check.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsWiFi() : false;
    }

    /**
     * Checks whether the KDC supports POS.
     *
     * @return  true if POS is supported or false otherwise.
     */
    public boolean IsPOSSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsPOS() : false;
    }

    /**
     * Checks whether the KDC supports Passport Reader.
     *
     * @return  true if Passport Reader is supported or false otherwise.
     */
    public boolean IsPassportReaderSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsPassportReader() : false;
    }

    /**
     * Checks whether the KDC supports Finger Print.
     *
     * @return  true if Finger Print is supported or false otherwise.
     */
    public boolean IsFingerPrintSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFingerPrint() : false;
    }


    /**
     * Checks whether the KDC supports Bluetooth.
     *
     * @return  true if Bluetooth is supported or false otherwise.
     */
    public boolean IsBluetoothSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsBluetooth() : false;
    }

    /**
     * Checks whether the KDC supports Magnetic stripe IC MSR.
     *
     * @return  true if Magnetic stripe IC MSR is supported or false otherwise.
     */
    public boolean IsMSRICSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMSRIC() : false;
    }

    /**
     * Checks whether the KDC supports Social Distance.
     *
     * @return  true if Social Distance is supported or false otherwise.
     */
    public boolean IsSocialDistanceSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsSocialDistance() : false;
    }

    /**
     * Checks whether the KDC supports OCR.
     *
     * @return  true if OCR is supported or false otherwise.
     */
    public boolean IsOCRSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsOCR() : false;
    }

    /**
     * Checks whether the KDC supports MRZ.
     *
     * @return  true if MRZ is supported or false otherwise.
     */
    public boolean IsMRZSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMRZ() : false;
    }

    /**
     * Checks whether the KDC is a new architecture model.
     *
     * @return  true if the connected KDC is a new architecture model or false otherwise.
     */
    public boolean IsNewArchitectureModel() {
        // Cached flag, false when no info is cached.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsNewArchitectureModel() : false;
    }

    /**
     * Checks whether the KDC supports Feature Information Ex.
     *
     * @return  true if Feature Information Ex is supported or false otherwise.
     */
    public boolean IsFeatureInformationExSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFeatureInformationEx() : false;
    }

    /**
     * Checks whether the KDC supports SLED.
     *
     * @return  true if SLED is supported or false otherwise.
     */
    public boolean IsSLEDSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsSLED() : false;
    }

    /**
     * Checks whether the connected KDC has a UHF module attached.
     *
     * @return  true if UHF module is attached to the connected KDC or false otherwise.
     */
    private boolean isUHFAttached() {
        // Used to gate the UHF power commands and the power-level setter; false when no info is
        // cached.
        return kdcDeviceInfo != null ? kdcDeviceInfo.isUHFAttached() : false;
    }

    /**
     * Checks whether the connected KDC has a MSR IC module attached.
     *
     * @return  true if MSR IC module is attached to the connected KDC or false otherwise.
     */
    private boolean isMSRICAttached() {
        // Cached flag, false when no info is cached.
        return kdcDeviceInfo != null ? kdcDeviceInfo.isMSRICAttached() : false;
    }

    /**
     * Checks the Wi-Fi module is installed in the KDC for Wi-Fi enabled KDC models.
     *
     * @return  true if Wi-Fi module is installed or false otherwise.
     */
    public boolean IsWiFiInstalled() {
        // Returns false without any command when the cached info lacks Wi-Fi support or no info is
        // cached.
        if (!IsWiFiSupported())
            return false;

        // The raw payload is turned into a boolean by KDCConverter.ToBoolean; the status flag is
        // not consulted first.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwQ")).getRawResult());
    }

    /**
     * Enables/disables the Wi-Fi power for Wi-Fi enabled KDC models.
     *
     * @param enable true to enable/power-up the KDC's wi-fi or false to disable/power-down the KDC's Wi-Fi.
     * @return  true if the wi-fi state was successfully set or false if
     * Wi-Fi is not supported or if the enable/disable was unsuccessful.
     */
    public boolean EnableWiFiPower(boolean enable) {
        // Same gate as IsWiFiInstalled: a model without Wi-Fi support gets no command and the
        // method returns false.
        if (!IsWiFiSupported())
            return false;

        // The boolean argument is sent with no terminator set, and the command status becomes the
        // return value.
        return execCommand(new KDCCommand("GwPS", enable)).getStatus();
    }

    /**
     * Requests if Wi-Fi power is enabled for Wi-Fi enabled KDC models.
     *
     * @return  true if the KDC Wi-Fi is powered-up/enabled or false if it is powered-off/disabled.
     */
    public boolean IsWiFiPowerEnabled() {
        // Unlike EnableWiFiPower, this is not gated on IsWiFiSupported, so the query goes out
        // whatever the cached feature flags say.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwPG")).getRawResult());
    }

    /**
     * Allows/disables Wi-Fi auto connection (auto find and connect) for Wi-Fi enabled KDC models.
     *
     * @param enable true to allow Wi-Fi auto connection (auto find and connect) or false to disable Wi-Fi auto connection (auto find and connect).
     * @return  true if the Wi-Fi auto connection was successfully set or false if the Wi-Fi auto connection was unsuccessful.
     */
    public boolean EnableWiFiAutoConnect(boolean enable) {
        // Status-only result; the device's new setting is not read back.
        return execCommand(new KDCCommand("GwCS", enable)).getStatus();
    }

    /**
     * Requests if Wi-Fi auto connection (auto find and connect) is enabled for Wi-Fi enabled KDC models.
     *
     * @return  true if the KDC Wi-Fi auto connection is enabled or false if it is disabled.
     */
    public boolean IsWiFiAutoConnectEnabled() {
        // Converts the raw reply with ToBoolean, without checking the status.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwCG")).getRawResult());
    }

    /**
     * Sets the IP address of the remote server to which the KDC will connect for Wi-Fi enabled KDC models.
     *
     * @param serverIP String containing the IP address of the remote server to connect to.
     * @return  true if the wireless server IP was successfully set or false if the wireless server IP was unsuccessfully set.
     */
    public boolean SetWiFiServerIPAddress(String serverIP) {
        return execCommand(new KDCCommand("GwSIS",
                serverIP != null ? serverIP : "0.0.0.0").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the IP address of the remote server to which the KDC is currently connected for Wi-Fi enabled KDC models.
     *
     * @return  String containing the IP address of the remote server that the KDC is connected to.
     */
    public String GetWiFiServerIPAddress() {
        // Returns the text result without checking the status.
        return execCommand(new KDCCommand("GwSIG")).getResult();
    }

    /**
     * Sets the URL address of the remote server to which the KDC will connect for Wi-Fi enabled KDC models.
     *
     * @param serverURL String containing the URL address of the remote server to connect to.
     * @return  true if the wireless server URL was successfully set or false if the wireless server URL was unsuccessfully set.
     */
    public boolean SetWiFiServerURLAddress(String serverURL) {
        // A null URL is sent as an empty string and carriage-return terminated.
        return execCommand(new KDCCommand("GwSUS",
                serverURL != null ? serverURL : "").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the URL address of the remote server to which the KDC is currently connected for Wi-Fi enabled KDC models.
     *
     * @return  String containing the URL address of the remote server that the KDC is connected to.
     */
    public String GetWiFiServerURLAddress() {
        // Text result, status not checked.
        return execCommand(new KDCCommand("GwSUG")).getResult();
    }

    /**
     * Sets the port number of the destination server to connect for Wi-Fi enabled KDC models.
     *
     * @param port int containing the port number of the destination server.
     * @return  true if the wireless server port number was successfully set or false if the wireless server port number was unsuccessfully set.
     */
    public boolean SetWiFiServerPortNumber(int port) {
        // A numeric argument, so it is terminated with '#' like the other int setters.
        return execCommand(new KDCCommand("GwSNS", port).setTerminator("#")).getStatus();
    }

    /**
     * Requests the port number of the destination server to which the KDC is currently connected for Wi-Fi enabled KDC models.
     *
     * @return  int containing the port number of the destination server.
     */
    public int GetWiFiServerPortNumber() {
        // The port comes back as raw bytes, which KDCConverter.ToInt32 turns into an int; the
        // status is not checked first.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GwSNG")).getRawResult());
    }

    /**
     * Sets the Wi-Fi protocol to be used for the KDC data transmission for Wi-Fi enabled KDC models.
     *
     * @param protocol WiFiProtocol that you want to set.
     * @return  true if the Wi-Fi protocol was successfully set or false if the Wi-Fi protocol was unsuccessfully set.
     */
    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol protocol) {
        // Null is rejected locally, before any command is sent.
        if (protocol == null)
            return false;

        // The protocol is sent as its enum ordinal, so reordering the WiFiProtocol constants would
        // change what the device receives and what GetWiFiProtocol decodes.
        return execCommand(new KDCCommand("GwSLS", protocol.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Retrieves the Wi-Fi protocol set in the connected KDC for Wi-Fi enabled KDC models.
     *
     * @return  WiFiProtocol that reflects the protocol set in the connected KDC.
     */
    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSLG"));
        // UDP is the fallback whenever the reply matches no constant's ordinal.
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;
        int protocolInteger = KDCConverter.ToInt32(result.getRawResult());
        // Linear search over ordinals. For example, a reply that converts to 1 selects the
        // constant at position 1, while a value past the last ordinal, or a negative one, leaves
        // UDP.
        for (KDCConstants.WiFiProtocol item : KDCConstants.WiFiProtocol.values()) {
            if (protocolInteger == item.ordinal()) {
                protocol = item;
                break;
            }
        }

        return protocol;
    }

    /**
     * Enables/disables the usage of a Secure Socket Layer (SSL) protocol between the KDC and the Server for Wi-Fi enabled KDC models.
     *
     * @param enable true to allow SSL or false to disable SSL.
     * @return  true if the SSL state was successfully set or false if the SSL state was unsuccessfully set.
     */
    public boolean EnableWiFiSSL(boolean enable) {
        // The boolean is sent without a terminator, as with the other enable commands.
        return execCommand(new KDCCommand("GwSSS", enable)).getStatus();
    }

    /**
     * Requests the SSL state on the KDC for Wi-Fi enabled KDC models.
     *
     * @return  true if SSL is enabled or false if it is disabled.
     */
    public boolean IsWiFiSSLEnabled() {
        // ToBoolean of the raw reply; the status is not checked.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwSSG")).getRawResult());
    }

    /**
     * Sets the destination server page where the internal WEB client should send the received data for Wi-Fi enabled KDC models.
     *
     * @param serverPage String containing the name of the server page where the webclient should send the data.
     * @return  true if the server page was successfully set or false if the server page was unsuccessfully set.
     */
    public boolean SetWiFiServerPage(String serverPage) {
        // A null page name is sent as an empty string and carriage-return terminated.
        return execCommand(new KDCCommand("GwSPS",
                serverPage != null ? serverPage : "").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the destination server page where the internal WEB client should send the received data for Wi-Fi enabled KDC models.
     *
     * @return  String containing the name of the server page where the webclient should send the data.
     */
    public String GetWiFiServerPage() {
        // Text result, returned as given.
        return execCommand(new KDCCommand("GwSPG")).getResult();
    }

    /**
     * Sets the Certification data needed for a SSL with Mutual Authentication connection for Wi-Fi enabled KDC models.
     *
     * @param certification imported certificate file byte data.
     * @return  true if the SSL certification was successfully set or false otherwise.
     */
    public boolean SetWiFiCertification(byte[] certification) {
        // Null data is refused locally: the method returns false and sends nothing.
        if (certification == null)
            return false;

        // Sends the byte count ahead of the bytes themselves; an empty array sends a length of 0
        // with no data.
        return execCommand(new KDCCommand("GwSCS", certification.length, certification)).getStatus();
    }

    /**
     * Gets the Certification data from a SSL with Mutual Authentication connection for Wi-Fi enabled KDC models.
     *
     * @return  byte array of the certification data or null if the request failed.
     */
    public byte[] GetWiFiCertification() {
        // Data is returned only when the status succeeded and raw data exists; otherwise the
        // result is null.
        KDCCommandResult result = execCommand(new KDCCommand("GwSCG"));
        byte[] retval = null;
        if (result.getStatus() && result.getRawResult() != null) {
            // Drops the first two bytes of the reply and copies the rest. For example, a 10-byte
            // reply yields an 8-byte array holding reply bytes 2 through 9.
            retval = new byte[result.getRawResult().length - 2];
            System.arraycopy(result.getRawResult(), 2, retval, 0, result.getRawResult().length - 2);
        }

        return retval;
    }

    /**
     * Sets the SSID (Wi-Fi Network Name) for the KDC access point for Wi-Fi enabled KDC models.
     *
     * @param ssid String containing the name of the SSID on the KDC access point.
     * @return  true if the SSID was successfully set or false if the SSID was unsuccessfully set.
     */
    public boolean SetWiFiApSSID(String ssid) {
        // A null SSID is sent as an empty string, carriage-return terminated like the other string
        // setters.
        return execCommand(new KDCCommand("GwASS",
                ssid != null ? ssid : "").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the SSID (Wi-Fi Network Name) for the KDC access point for Wi-Fi enabled KDC models.
     *
     * @return  String containing the name of the SSID on the KDC access point.
     */
    public String GetWiFiApSSID() {
        // Text result, status not checked.
        return execCommand(new KDCCommand("GwASG")).getResult();
    }

    /**
     * Sets the PassCode (Password) for KDC access point for Wi-Fi enabled KDC models.
     *
     * @param passCode String containing the passcode of the KDC access point.
     * @return  true if the passcode was successfully set or false if the passcode was unsuccessfully set.
     */
    public boolean SetWiFiApPasscode(String passCode) {
        // A null passcode is sent as an empty string.
        return execCommand(new KDCCommand("GwAPS",
                passCode != null ? passCode : "").setTerminator("\r")).getStatus();
    }

    /**
     * Requests the PassCode (Password) for KDC access point for Wi-Fi enabled KDC models.
     *
     * @return  String containing the passcode of the KDC access point.
     */
    public String GetWiFiApPasscode() {
        // Returned as plain text from the command result.
        return execCommand(new KDCCommand("GwAPG")).getResult();
    }

    /**
     * Requests the current connection mode of the KDC.
     *
     * @return  KDCConnectionMode that indicates the current connection mode of the KDC.
     */
    public KDCConstants.KDCConnectionMode GetKDCConnectionMode() {
        // The raw reply is converted to an int and mapped by KDCConnectionMode.getMode; the status
        // is not checked before mapping.
        return KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(execCommand(new KDCCommand(
                "GhCG")).getRawResult()));
    }

    /**
     * Sets the connection mode of the KDC.
     *
     * @param connectionMode Specified KDC connection mode that should be set.
     * @return  true if the connection mode was successfully set or false if the connection mode was unsuccessfully set.
     */
    public boolean SetKDCConnectionMode(KDCConstants.KDCConnectionMode connectionMode) {
        // Null is refused locally.
        if (connectionMode == null)
            return false;

        // Sends the mode's getValue() rather than its ordinal, so the value the device receives
        // does not depend on the order of the constants.
        return execCommand(new KDCCommand("GhCS",
                connectionMode.getValue()).setTerminator("#")).getStatus();
    }

    /**
     * Requests the external KDC charging status.
     *
     * @return true if external KDC charging is enabled or false otherwise.
     */
    public boolean GetChargingStatus() {
        // Reads the charging flag that SetChargingStatus writes, via ToBoolean of the raw reply.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GhPG")).getRawResult());
    }

    /**
     * Enables/disables the External KDC charging.
     *
     * @param enable true to enable external KDC charging or false to disable external KDC charging
     * @return  true if the KDC charging status was successfully set or false if the KDC charging status was unsuccessfully set.
     */
    public boolean SetChargingStatus(boolean enable) {
        // Boolean argument, no terminator; the status is returned.
        return execCommand(new KDCCommand("GhPS", enable)).getStatus();
    }

    /**
     * Requests the Charge Threshold/Cutoff of the External KDC Charging.
     *
     * @return ChargingThreshold indicating the current threshold/cutoff of the KDC charging.
     */
    public KDCConstants.ChargingThreshold GetChargingThreshold() {
        // The int reply is mapped through ChargingThreshold.getThreshold, with no status check.
        return KDCConstants.ChargingThreshold.getThreshold(KDCConverter.ToInt32(execCommand(new KDCCommand(
                "GhTG")).getRawResult()));
    }

    /**
     * Sets the Charge Threshold/Cutoff point of the External KDC Charging.
     *
     * @param threshold Specified KDC Charging Threshold that should be set.
     * @return  true if the KDC Charging Threshold was successfully set or false if it was unsuccessfully set.
     */
    public boolean SetChargingThreshold(KDCConstants.ChargingThreshold threshold) {
        // Null is refused before any command is sent.
        if (threshold == null)
            return false;

        // GetValue supplies the number that is sent, terminated with '#'.
        return execCommand(new KDCCommand("GhTS",
                threshold.GetValue()).setTerminator("#")).getStatus();
    }

    /**
     * Requests the current Hibernation Timeout.
     *
     * @return  HibernationTimeout indicating the current Hibernation Timeout.
     */
    public KDCConstants.HibernationTimeout GetHibernationTimeout() {
        // Looked up by value, not by ordinal, through getHibernationTimeoutByValue.
        return KDCConstants.HibernationTimeout.getHibernationTimeoutByValue(KDCConverter.ToInt32(execCommand(new KDCCommand(
                "GPHG")).getRawResult()));
    }

    /**
     * Sets the Hibernation Timeout of the KDC.
     *
     * @param timeout Specified KDC Hibernation Timeout that should be set.
     * @return  true if the KDC Hibernation Timeout was successfully set or false if it was unsuccessfully set.
     */
    public boolean SetHibernationTimeout(KDCConstants.HibernationTimeout timeout) {
        // Null is refused before sending.
        if (timeout == null)
            return false;

        // Sent as GetValue with a '#' terminator, matching the value-based lookup in the getter.
        return execCommand(new KDCCommand("GPHS",
                timeout.GetValue()).setTerminator("#")).getStatus();
    }

    /**
     * Sends a raw data command to the KDC and waits for a response for the specified amount of time.
     *
     * @param commandData the command data to be passed to the KDC.
     * @param delay the amount of time in milliseconds to wait for a response (0 or less to send without waiting).
     * @param wakeupNeeded true if the KDC should be woken up before the command is sent or false otherwise.
     * @return  response KDCRawResult containing the response data and status returned by the KDC, or null if no response was awaited.
     */
    public KDCRawResult SendKDCCommand(byte[] commandData, int delay, boolean wakeupNeeded) {
        // The command is built before the null check, but it is sent only when the data is
        // non-null and a device is connected; otherwise the method returns null.
        KDCCommand command = new KDCCommand(commandData);
        KDCRawResult retval = null;
        if (commandData != null && IsConnected()) {
            // The wake-up flag is applied on both the waiting and the non-waiting path.
            command.setWakeupNeeded(wakeupNeeded);
            // A positive delay selects a send that waits, with the wait time set to that delay;
            // for example, 300 waits for a reply and wraps it, while 0 or a negative delay sends
            // through execCommandNoWait and returns null.
            if (delay > 0) {
                command.setWaitTime(delay);
                KDCCommandResult cmdResult = execCommand(command);
                // Only the raw bytes and the status are copied into the KDCRawResult; the string
                // result is not carried over.
                retval = new KDCRawResult(cmdResult.getRawResult(), cmdResult.getStatus());
            }
            else {
                execCommandNoWait(command);
            }
        }

        return retval;
    }

    /**
     * Requests the extended KDC battery level.
     *
     * @return  int containing the extended battery level of the KDC.
     */
    public int GetExtendedBatteryLevel() {
        // The level is whatever int the raw reply converts to; no status check.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("Gx")).getRawResult());
    }

    /**
     * Checks if Automatic Power-Off when the Battery is very low is enabled.
     *
     * @return  true if Automatic Power-Off when the Battery is very low is enable or false otherwise.
     */
    public boolean IsLowBatteryPowerOffEnabled() {
        // ToBoolean of the raw reply, status not checked.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GyPG")).getRawResult());
    }

    /**
     * Enables/disables the Automatic Power-Off when the Battery is very low.
     *
     * @param enable True to enable Automatic Power-Off when the Battery is very low or False to disable Automatic Power-Off when the Battery is very low.
     * @return  true if the Automatic Power-Off when the Battery was successfully set or false if it was unsuccessfully set.
     */
    public boolean EnableLowBatteryPowerOff(boolean enable) {
        // Boolean argument without terminator; status returned.
        return execCommand(new KDCCommand("GyPS", enable)).getStatus();
    }

    /**
     * Gets the current USB operation mode.
     *
     * @return USB Mode object which represents the current USB operation mode.
     */
    public KDCConstants.USBMode GetUSBMode() {
        // Unlike most getters here, this checks the status and returns null on failure.
        KDCCommandResult result = execCommand(new KDCCommand("GnUG"));
        // Uses ToInt32Ex, not ToInt32, on the raw reply, then maps the result by value.
        return result.getStatus() ? KDCConstants.USBMode.getUSBModeByValue(KDCConverter.ToInt32Ex(result.getRawResult())) : null;
    }

    /**
     * Sets the KDC's USB Operation Mode.
     *
     * @param usbMode The selected USB Operation Mode.
     */
    public void SetUSBMode(KDCConstants.USBMode usbMode) {
        // No reply is awaited and nothing is returned, so the caller cannot tell whether the mode
        // changed; usbMode must be non-null because GetValue is called on it.
        execCommandNoWait(new KDCCommand("GnUS", usbMode.GetValue()).setTerminator("#"));
    }

    /**
     * Set the desired reading beep to be played for reading completion.
     *
     * @param readingBeep The desired reading beep.
     */
    public void GenerateReadingBeep(KDCConstants.ReadingBeep readingBeep) {
        // Null maps to NONE, which keeps the field non-null.
        this.readingBeep = (readingBeep == null) ? KDCConstants.ReadingBeep.NONE : readingBeep;
    }

    /**
     * Sets the reading beep tone type.
     *
     * @param toneType The tone type for the reading beep sound.
     */
    public void SetReadingBeepToneType(int toneType) {
        // Any int is accepted and stored as is.
        this.toneType = toneType;
    }

    /**
     * Sets/changes the reading beep sound.
     *
     * @param context The application context.
     * @param soundResId The new beep sound resource id.
     */
    public void SetReadingBeepSound(Context context, int soundResId) {
        // Does nothing unless a sound pool exists, so the call is silently ignored before the pool
        // is set up.
        if (soundPool != null) {
            // The old sound is unloaded before the new one is loaded, so the pool does not keep
            // both.
            soundPool.unload(soundId);
            // Passes priority 1 to SoundPool.load; the returned id replaces soundId for later
            // playback.
            soundId = soundPool.load(context, soundResId, 1);
        }
    }

    /**
     * Checks if the scan key module event is enabled or disabled.
     *
     * @return  true if the scan key module event is enabled or false if it is disabled.
     */
    public boolean IsScanKeyEventEnabled() {
        // ToBoolean of the raw reply, without a status check.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GVEG")).getRawResult());
    }

    /**
     * Enables/disables the scan key module event.
     *
     * @param enable True to enable the scan key module event or False to disable the scan key module event.
     * @return  true if the scan key module event was successfully set or false if it was unsuccessfully set.
     */
    public boolean EnableScanKeyEvent(boolean enable) {
        // Status of the set command is the return value.
        return execCommand(new KDCCommand("GVES", enable)).getStatus();
    }

    /**
     * Asks the KDC for its charging state.
     *
     * @return  the status of the charging request.
     */
    public boolean IsKDCChargingStatus() {
        // The answer is the command status, not the raw payload.
        return execCommand(new KDCCommand("GVb")).getStatus();
    }

    /**
     * Gets the feature model string.
     *
     * @return  A string containing the information about enabled/disabled KDC properties and their model values.
     */
    public String GetModelFeatureString() {
        // Text form of the command result, returned straight from the device.
        return execCommand(new KDCCommand("IC")).getResult();
    }

    /**
     * Checks whether the UHF module is powered on.
     *
     * @return  true if the UHF module is powered on.
     */
    public boolean IsUHFPowerEnabled() {
        // Requires the cached info to report an attached UHF module, not merely UHF support.
        if (!isUHFAttached())
            return false;

        // ToBoolean of the raw reply, status not checked.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRUPG")).getRawResult());
    }

    /**
     * Enables/disables the UHF power.
     *
     * @param enable true to enable the UHF power or false to disable the UHF power.
     * @return  true if the UHF power was set successfully or false if the UHF power was unsuccessfully set.
     */
    public boolean EnableUHFPower(boolean enable) {
        // Same attachment gate as IsUHFPowerEnabled: without it nothing is sent and false is
        // returned.
        if (!isUHFAttached())
            return false;

        return execCommand(new KDCCommand("GRUPS", enable)).getStatus();
    }

    /**
     * Gets the currently set UHF automatic power on time.
     *
     * @return  UHFPowerTime that indicates the currently set UHF automatic power on time.
     */
    public KDCConstants.UHFPowerTime GetUHFPowerOnTime() {
        // Null covers three cases: no UHF support, no cached info, and a failed request.
        KDCConstants.UHFPowerTime powerTime = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUOG"));
            // Only a successful reply is mapped through getPowerTime.
            if (result.getStatus())
                powerTime = KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult()));
        }

        return powerTime;
    }

    /**
     * Sets the desired UHF automatic power on time.
     *
     * @param powerTime UHFPowerTime that indicates the desired UHF automatic power on time.
     * @return  true if the UHF automatic power on time was set successfully or false if the UHF automatic power on time was unsuccessfully set.
     */
    public boolean SetUHFPowerOnTime(KDCConstants.UHFPowerTime powerTime) {
        // Both a missing UHF feature and a null argument return false without sending.
        if (!IsUHFSupported() || powerTime == null)
            return false;

        // Sent as an ordinal, so the order of the UHFPowerTime constants is part of what the
        // device receives; the power-off setter does the same.
        return execCommand(new KDCCommand("GRUOS",
                powerTime.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Gets the currently set UHF automatic power off time.
     *
     * @return  UHFPowerTime that indicates the currently set UHF automatic power off time.
     */
    public KDCConstants.UHFPowerTime GetUHFPowerOffTime() {
        // Same shape as GetUHFPowerOnTime with a different command code; null when unsupported or
        // failed.
        KDCConstants.UHFPowerTime powerTime = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUFG"));
            if (result.getStatus())
                powerTime = KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult()));
        }

        return powerTime;
    }

    /**
     * Sets the desired UHF automatic power off time.
     *
     * @param powerTime UHFPowerTime that indicates the desired UHF automatic power off time.
     * @return  true if the UHF automatic power off time was set successfully or false if the UHF automatic power off time was unsuccessfully set.
     */
    public boolean SetUHFPowerOffTime(KDCConstants.UHFPowerTime powerTime) {
        // Same guards as SetUHFPowerOnTime.
        if (!IsUHFSupported() || powerTime == null)
            return false;

        return execCommand(new KDCCommand("GRUFS",
                powerTime.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Gets the currently set UHF data format.
     *
     * @return  UHFDataFormat that indicates the currently set UHF data format.
     */
    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        // Null when UHF is unsupported or the request fails; otherwise the int reply is mapped by
        // getDataFormat.
        KDCConstants.UHFDataFormat dataFormat = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUDG"));
            if (result.getStatus())
                dataFormat = KDCConstants.UHFDataFormat.getDataFormat(KDCConverter.ToInt32(result.getRawResult()));
        }

        return dataFormat;
    }

    /**
     * Sets the desired UHF data format.
     *
     * @param dataFormat UHFDataFormat indicating the desired UHF data format.
     * @return  true if the data format was set successfully or false if the data format was unsuccessfully set.
     */
    public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat dataFormat) {
        // Null format or missing UHF support returns false without sending.
        if (!IsUHFSupported() || dataFormat == null)
            return false;

        // Ordinal-based, like the other UHF enum setters.
        return execCommand(new KDCCommand("GRUDS",
                dataFormat.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Gets the currently set UHF (RFID Reader) power level.
     *
     * @return  UHFPowerLevel that indicates the currently set UHF (RFID Reader) power level.
     */
    public KDCConstants.UHFPowerLevel GetUHFPowerLevel() {
        // Gated on IsUHFSupported; null when unsupported or the reply status fails.
        KDCConstants.UHFPowerLevel powerLevel = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUAG"));
            if (result.getStatus())
                powerLevel = KDCConstants.UHFPowerLevel.getPowerLevel(KDCConverter.ToInt32(result.getRawResult()));
        }

        return powerLevel;
    }

    /**
     * Sets the desired UHF (RFID Reader) power level.
     *
     * @param powerLevel UHFPowerLevel that indicates the desired UHF (RFID Reader) power.
     * @return  true if the UHF (RFID Reader) power was set successfully or false if the UHF (RFID Reader) power was unsuccessfully set.
     */
    public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel powerLevel) {
        // This setter checks isUHFAttached, whereas GetUHFPowerLevel checks IsUHFSupported, so the
        // getter can query a model on which this setter returns false.
        if (!isUHFAttached() || powerLevel == null)
            return false;

        // Sets a wait time of 5000, the same unit SendKDCCommand passes its millisecond delay in,
        // and the longest explicit wait in this class.
        return execCommand(new KDCCommand("GRUAS",
                powerLevel.ordinal()).setTerminator("#").setWaitTime(5000)).getStatus();
    }

    /**
     * Checks if UHF Single Read mode is enabled.
     *
     * @return  true if the UHF Single Read mode is enabled.
     */
    public boolean IsUHFSingleReadEnabled() {
        // -1 matches no reading mode, so an unsupported model or a failed request reports false.
        int readingMode = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROG"));
            if (result.getStatus())
                readingMode = KDCConverter.ToInt32(result.getRawResult());
        }

        // reading mode 0 is single read
        return readingMode == 0;
    }

    /**
     * Enables UHF Single Read mode.
     *
     * @return  true if the UHF Single Read mode was enabled successfully or false if the UHF Single Read mode was unsuccessfully set.
     */
    public boolean EnableUHFSingleRead() {
        // Writes mode 0; without UHF support nothing is sent and false is returned.
        return IsUHFSupported()
                ? execCommand(new KDCCommand("GROS", 0)).getStatus()
                : false;
    }

    /**
     * Checks if UHF Multiple Read mode is enabled.
     *
     * @return  true if the UHF Multiple Read mode is enabled.
     */
    public boolean IsUHFMultipleReadEnabled() {
        // Unlike IsUHFSingleReadEnabled, the reply is converted without checking its status, so
        // the result depends on whatever ToInt32 returns for the raw data of a failed request.
        int readingMode = -1;
        if (IsUHFSupported())
            readingMode = KDCConverter.ToInt32(execCommand(new KDCCommand("GROG")).getRawResult());

        // reading mode 1 is multiple read
        return readingMode == 1;
    }

    /**
     * Enables UHF Multiple Read mode.
     *
     * @return  true if the UHF Multiple Read mode was enabled successfully or false if the UHF Multiple Read mode was unsuccessfully set.
     */
    public boolean EnableUHFMultipleRead() {
        // Writes mode 1, the value IsUHFMultipleReadEnabled tests for; without UHF support nothing
        // is sent.
        return IsUHFSupported()
                ? execCommand(new KDCCommand("GROS", 1)).getStatus()
                : false;
    }
}
