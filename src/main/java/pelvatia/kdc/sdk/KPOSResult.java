/*
 * The answer to a POS command that returns values: the result code (0 for success, taken from
 * the two bytes at offset 10 of the answer frame) and the fields the command fills from the rest
 * of the frame. Text fields arrive as zero-terminated bytes.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;

public class KPOSResult {

    private int resultCode;
    private String serialNumber;
    private String loaderVersion;
    private String firmwareVersion;
    private String applicationVersion;
    private String bluetoothVersion;
    private String btName;
    private String ktcHWModelNumber;
    private short barcodeType;
    private short batteryStatus;
    private short cardEnableStatus;
    private short keypadMenuEntryEnabled;
    private short keytoneVolume;
    private short beepVolume;
    private short beepSoundFlag;
    private short beepOnPowerOnEvent;
    private short beepOnBarcodeScanEvent;
    private short beepOnConnectionEvent;
    private int numOfEMVBatchData;
    private byte supportedLocales;
    private byte[] dateTime;
    private byte[] kdcPublicKey;
    private byte[] kdcPublicKeySignature;
    private byte[] kiccSessionKeyBytes;
    private byte[] rklSerialNumber;
    private byte[] rklSerialNumberSignature;
    private byte[] randomNumber;
    private KPOSKeyCheckValue[] keyCheckValueList;

    private static String text(byte[] data, int offset, int end) {
        int stop = offset;
        while (stop < end && data[stop] != 0) {
            stop++;
        }
        return new String(data, offset, stop - offset);
    }

    public int GetResultCode() {
        return resultCode;
    }

    void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /** The two bytes at offset, high byte first. */
    void setResultCode(byte[] data, int offset) {
        this.resultCode = KDCConverter.ToInt(Arrays.copyOfRange(data, offset, offset + 2));
    }

    void setSerialNumber(byte[] data) { serialNumber = text(data, 0, data.length); }
    void setLoaderVersion(byte[] data) { loaderVersion = text(data, 0, data.length); }
    void setFirmwareVersion(byte[] data) { firmwareVersion = text(data, 0, data.length); }
    void setApplicationVersion(byte[] data) { applicationVersion = text(data, 0, data.length); }
    void setBluetoothVersion(byte[] data) { bluetoothVersion = text(data, 0, data.length); }
    void setBTName(byte[] data) { btName = text(data, 0, data.length); }

    /** The model number text from offset up to the CRC of the answer frame. */
    void setKTCHWModelNumber(byte[] frame, int offset) {
        ktcHWModelNumber = text(frame, offset, frame.length - KPOSConstantsPrivate.KPOS.CRC_LENGTH);
    }

    void setBarcodeType(short value) { barcodeType = value; }
    void setBatteryStatus(short value) { batteryStatus = value; }
    void setCardEnableStatus(short value) { cardEnableStatus = value; }
    void setKeypadMenuEntryEnabled(short value) { keypadMenuEntryEnabled = value; }
    void setKeytoneVolume(short value) { keytoneVolume = value; }
    void setBeepVolume(short value) { beepVolume = value; }
    void setBeepSoundFlag(short value) { beepSoundFlag = value; }
    void setBeepOnPowerOnEvent(short value) { beepOnPowerOnEvent = value; }
    void setBeepOnBarcodeScanEvent(short value) { beepOnBarcodeScanEvent = value; }
    void setBeepOnConnectionEvent(short value) { beepOnConnectionEvent = value; }
    void setSupportedLocales(byte value) { supportedLocales = value; }

    /** The two-byte count at offset, high byte first. */
    void setNumOfEMVBatchData(byte[] data, int offset) {
        numOfEMVBatchData = KDCConverter.ToInt(Arrays.copyOfRange(data, offset, offset + 2));
    }

    /** Year (from 2000), month, day, hour, minute and second, one byte each. */
    void setDateTime(byte year, byte month, byte day, byte hour, byte minute, byte second) {
        dateTime = new byte[] { year, month, day, hour, minute, second };
    }

    void setKDCPublicKey(byte[] data, int length) { kdcPublicKey = Arrays.copyOf(data, length); }
    void setKDCPublicKeySignature(byte[] data) { kdcPublicKeySignature = data; }
    void setKICCSessionKeyBytes(byte[] data, int length) { kiccSessionKeyBytes = Arrays.copyOf(data, length); }
    void setRKLSerialNumber(byte[] data, int length) { rklSerialNumber = Arrays.copyOf(data, length); }
    void setRKLSerialNumberSignature(byte[] data) { rklSerialNumberSignature = data; }
    void setRandomNumber(byte[] data, int length) { randomNumber = Arrays.copyOf(data, length); }
    void setKeyCheckValueList(KPOSKeyCheckValue[] list) { keyCheckValueList = list; }
}
