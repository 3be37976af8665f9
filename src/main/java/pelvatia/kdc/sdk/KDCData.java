/*
 * Holds one reading from the device (barcode, MSR, GPS, NFC, key event or UHF tag list) and turns
 * its raw bytes into typed fields. The Is* methods classify a type byte by range or exact value.
 * The parse methods then read the package-private _rawData and _data and fill derived fields such
 * as the NFC UID, decrypted MSR text, coordinates or the UHF lists. Getters return these fields
 * directly. toBundle and readFromParcel carry the state across a Parcel as a Bundle keyed by field
 * name, with enums stored as ordinals.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import pelvatia.kdc.sdk.KDCConstants.AppDataType;
import pelvatia.kdc.sdk.KDCConstants.DataType;
import pelvatia.kdc.sdk.KDCConstants.NFCTag;
import pelvatia.kdc.sdk.KDCConstants.Symbology;
import pelvatia.kdc.sdk.KDCConstants.UHFDataType;

public class KDCData implements Parcelable {
    /**
     * Turns a signed byte into its unsigned value 0..255, so 0xFE read as byte -2 becomes 254
     * before range checks or hex formatting.
     */
    private static final int BIT_MASK = 0xFF;
    private static final String STR_EMPTY = "";
    /**
     * parseMSRData cuts decrypted MSR text at the first occurrence of this marker.
     */
    private static final String MSR_SUFFIX = "<M/S|R]";
    /**
     * parseGPSData splits _data at this marker: text before it stays as data, and text after it
     * holds the coordinates.
     */
    private static final String GPS_SUFFIX = "<G|P/S]";

    /**
     * Byte 0 of the application data must equal this value, or parseApplicationData changes
     * nothing.
     */
    private static final int _APP_DATA_BYTE = 0xFF;
    /**
     * The upper two bits of the symbology number, shifted right by 6, give a step from 0 to 3.
     */
    private static final int _APP_DATA_STEP_MASK = 0xC0;
    /**
     * The top bit of the second application byte selects NONCOMPLIANT, and the low seven bits give
     * a quantity of 0..127.
     */
    private static final int _APP_DATA_TYPE_MASK = 0x80;
    private static final int _APP_DATA_QUANTITY_MASK = 0x7F;
    /**
     * The low six bits of the symbology number index the symbology maps.
     */
    private static final int _APP_DATA_BARCODE_TYPE_MASK = 0x3F;

    private static final int _BARCODE_START = 0;
    /**
     * IsBarcodeData treats masked type bytes from 0 up to these ends, inclusive, as barcodes.
     */
    private static final int _BARCODE_1D_END = 0x1D;  // 29
    private static final int _BARCODE_2D_END = 0x3D;  // 61
    private static final int _BARCODE_TYPE_MASK = 0x7F;

    /**
     * IsNFCData accepts the inclusive range 112..125.
     */
    private static final int _NFC_START = 0x70;      // 112
    private static final int _NFC_END = 0x7D;        // 125
    private static final int _KEY_EVENT = 0x3F;       // 63

    /**
     * Each GPS type byte sits one past the barcode range end for its model kind: 30 after 29 and
     * 62 after 61.
     */
    private static final int _GPS_1D = 0x1E;     // 30
    private static final int _GPS_2D = 0x3E;     // 62
    /**
     * The encrypted MSR code differs from the non-encrypted one only in the top bit: 0xFE is 0x7E
     * | 0x80.
     */
    private static final int _MSR_ENCRYPTED = 0xFE;  // 254
    private static final int _MSR_NON_ENCRYPTED = 0x7E;  // 126

    DataType _dataType;
    private AppDataType _appDataType;

    private int _appQuantity;
    private int _appStep;

    Symbology _barcodeSymbology;
    NFCTag _nfcTag;

    Date _timestamp;

    String _record;

    String _data;
    int _dataLength;
    byte[] _rawData;
    boolean _isEncrypted;

    String _gpsData;
    /**
     * Holds -1.0 until parseGPSData computes a value.
     */
    private float _longitude = -1.0f;
    private float _latitude = -1.0f;

    String _nfcUID;
    String _nfcUIDReversed;
    String _nfcData;
    byte[] _nfcRawData;

    String _msrData;
    byte[] _msrRawData;

    private String _keyEvent;

    /**
     * Stays EPC unless parseUHFList reads a known type code.
     */
    private UHFDataType _uhfDataType = UHFDataType.EPC;
    /**
     * The three UHF lists are parallel: entry i of each describes the same tag record.
     */
    private ArrayList<String> _uhfList = new ArrayList<>();
    private ArrayList<Integer> _uhfRssiList = new ArrayList<>();
    private ArrayList<Double> _uhfFrequencyList = new ArrayList<>();

    /**
     * Sets four enum fields to UNKNOWN or UNDEFINED, so ordinal() in toBundle never meets null for
     * them.
     */
    KDCData() {
        _dataType = DataType.UNKNOWN;
        _appDataType = AppDataType.UNKNOWN;
        _barcodeSymbology = Symbology.UNDEFINED;
        _nfcTag = NFCTag.UNDEFINED;

    }

    /**
     * Used by CREATOR; all state comes from the Bundle that writeToParcel wrote.
     */
    KDCData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reverses in place by swapping from both ends toward the middle. For {01,02,03} it swaps
     * index 0 and 2 and leaves the middle, giving {03,02,01}.
     */
    private static void reverseArray(byte [] uid) {
        int startIdx = 0;
        int endIdx = uid.length - 1;
        while (startIdx < endIdx) {
            byte temp = uid[startIdx];
            uid[startIdx++] = uid[endIdx];
            uid[endIdx--] = temp;
        }
    }

    /**
     * Writes len bytes from start as two uppercase hex digits each. If buffer is null or the range
     * runs past its end, it returns an empty string instead of throwing, so it never returns null.
     */
    private static String convertBytesToHexString(byte[] buffer, int start, int len) {
        StringBuilder sb = new StringBuilder();
        int bits;
        if (buffer != null && (start + len) <= buffer.length) {
            for (int i = 0; i < len; i++) {
                bits = (buffer[start + i]) & BIT_MASK;

                sb.append(String.format("%02X", bits));
            }
        }

        return sb.toString();
    }

    /**
     * Whole-array form with no null check: a null buffer throws NullPointerException.
     */
    private static String convertBytesToHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        int bits;
        for (byte curByte : buffer) {
            bits = curByte & BIT_MASK;
            sb.append(String.format("%02X", bits));
        }
        return sb.toString();
    }

    /**
     * Returns the same array as GetBarcodeDataBytes; _rawData holds the undecoded payload whatever
     * the data type.
     */
    public byte[] GetDataBytes() {
        return _rawData;
    }

    /**
     * No method here computes _dataLength from _rawData; this class only copies it through the
     * Bundle.
     */
    public int GetDataBytesLength() {
        return _dataLength;
    }

    public String GetData() {
        return _data;
    }

    /**
     * Get raw barcode data.
     * @return raw barcode data that is received from device.
     */
    public byte[] GetBarcodeDataBytes() {
        return _rawData;
    }

    /**
     * Get the length of raw barcode data.
     * @return length of raw barcode data.
     */
    public int GetBarcodeDataBytesLength() {
        return _dataLength;
    }

    /**
     * Get barcode data.
     * @return barcode data
     */
    public String GetBarcodeData() {
        return _data;
    }

    /**
     * Get raw MSR data.
     * @return raw MSR data that is received from device.
     */
    public byte[] GetMSRDataBytes() {
        return _msrRawData;
    }

    /**
     * Get the length of raw MSR data.
     * @return length of raw MSR data.
     */
    public int GetMSRDataBytesLength() {
        return _dataLength;
    }

    /**
     * Get MSR data. If MSR is encrypted, it decrypts MSR and returns decrypted MSR data.
     * @return MSR data
     */
    public String GetMSRData() {
        return _msrData;
    }

    /**
     * Get GPS data.
     * @return GPS data
     */
    public String GetGPSData() {
        return _gpsData;
    }

    /**
     * Get the serial number of NFC tag.
     * @return the serial number of NFC tag.
     */
    public String GetNFCUID() {
        return _nfcUID;
    }

    /**
     * Get reversed serial number of NFC tag.
     * @return reversed serial number of NFC tag.
     */
    public String GetNFCUIDReversed() {
        return _nfcUIDReversed;
    }

    /**
     * Get NFC data.
     * @return NFC data
     */
    public String GetNFCData() {
        return _nfcData;
    }

    /**
     * Get NFC data as a byte array.
     * @return NFC data as a byte array.
     */
    public byte[] GetNFCDataBytes() {
        return _nfcRawData;
    }

    /**
     * Get Length of NFC data as a byte array
     */
    public int GetNFCDataBytesLength() { return _nfcRawData == null ? 0 : _nfcRawData.length; }

    /**
     * Get NFC Data as a Base64 encoded String
     */
    public String GetNFCDataBase64() {
        return _nfcRawData == null ? null : Base64.encodeToString(_nfcRawData, Base64.DEFAULT);
    }

    /**
     * Get UHF Tag EPC List.
     * @return UHF Tag EPC List
     */
    public ArrayList<String> GetUHFList() {
        return _uhfList;
    }

    /**
     * Get UHF Tag List Data Type.
     * @return data type of the UHF tag list, EPC by default
     */
    public UHFDataType GetUHFListDataType() {
        return _uhfDataType;
    }

    /**
     * Get UHF Tag RSSI Value List.
     * @return UHF Tag RSSI Value List
     */
    public ArrayList<Integer> GetUHFRssiList() {
        return _uhfRssiList;
    }

    /**
     * Get the timestamp of the data.
     * @return timestamp of the data
     */
    public Date GetTimestamp() {
        return _timestamp;
    }

    /**
     * Get barcode symbology type.
     * @return barcode symbology type
     */
    public Symbology GetBarcodeSymbology() {
        return _barcodeSymbology;
    }

    /**
     * Get NFC tag type.
     * @return NFC tag type
     */
    public NFCTag GetNFCTagType() {
        return _nfcTag;
    }

    /**
     * Inside this class, _record is only set when it is read back from the Bundle.
     */
    public String GetRecord() {
        return _record;
    }

    /**
     * Get the data type of the data that is received from the device.
     * @return data type of the data
     */
    public DataType GetDataType() {
        return _dataType;
    }

    /**
     * Null unless parseKeyEvent ran on KEY_EVENT data that had raw bytes.
     */
    public String GetKeyEvent() {
        return _keyEvent;
    }

    /**
     * Application : application step, taken from the upper two bits of the symbology byte.
     * @return application step
     */
    public int GetAppStep() {
        return _appStep;
    }

    /**
     * Application : Application Data Type (compliant or non-compliant)
     * @return available data :
     *         <b>AppDataType.COMPLIANT</b>
     *         <b>AppDataType.NONCOMPLIANT</b>
     *         <b>AppDataType.UNKNOWN</b>
     */
    public AppDataType GetAppDataType() {
        return _appDataType;
    }

    /**
     * Application : Quantity (range is 0 to 127)
     * @return available data : App Data Quantity (0 ~ 127),
     *         <b>0</b> other data except application data
     */
    public int GetAppQuantity() {
        return _appQuantity;
    }

    /**
     * Acts only on MSR data. It tries decryption only when the reading is encrypted and isFlip is
     * true. If that succeeds, the decrypted bytes and text fill the MSR fields; otherwise the MSR
     * fields take the undecoded _rawData and _data. The key must be a valid AES length (16, 24 or
     * 32 bytes), or decryption returns null.
     */
    void parseMSRData(boolean isFlip, byte[] key) {
        if (_dataType == DataType.MSR) {
            boolean isResultOK = false;

            if (_isEncrypted && isFlip) {
                byte[] res = decryptMSRData(key);
                if (res != null) {
                    isResultOK = true;
                    _msrRawData = res;
                    // new String here uses the platform default charset.
                    _msrData = new String(res);

                    int suffixIndex = _msrData.indexOf(MSR_SUFFIX);
                    // Because the test is > 0, a marker found at index 0 stays in the text.
                    if (suffixIndex > 0)
                        _msrData = _msrData.substring(0, suffixIndex);
                }
            }

            // Handles both cases: decryption not attempted, and decryption failed.
            if (!isResultOK) {
                _msrRawData = _rawData;
                _msrData = _data;
            }
        }
    }

    /**
     * Handles two payload layouts. In the UHF branch the whole payload is the tag data. Otherwise
     * byte 0 is the UID length, the UID follows, and tag data starts at fixed offset 16. For
     * example, a 20-byte payload {04,A1,B2,C3,D4,...} gives UID A1B2C3D4, reversed UID D4C3B2A1,
     * and data from bytes 16..19.
     */
    void parseNFCData(KDCDeviceInfo deviceInfo) {
        // KDC450 UHF or an attached UHF module: take the raw data as is, without UID parsing
        if (deviceInfo != null && ((deviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.KDC450UHF) || deviceInfo.isUHFAttached())) {
            _nfcRawData = new byte[_rawData.length];
            System.arraycopy(_rawData, 0, _nfcRawData, 0, _rawData.length);
            _nfcData = convertBytesToHexString(_nfcRawData);
        } else {
            if (_rawData == null || _rawData.length == 0) {
                return;
            }

            // Java bytes are signed, so a length byte of 0x80 or more reads as negative and is
            // rejected below.
            int uidLength = _rawData[0];
            // The UID must fit after the length byte; for example, a length of 5 needs at least 6
            // bytes.
            if (uidLength < 0 || uidLength > _rawData.length - 1) {
                return;
            }

            byte[] serialBytes = new byte[uidLength];

            System.arraycopy(_rawData, 1, serialBytes, 0, uidLength);

            _nfcUID = convertBytesToHexString(serialBytes);

            reverseArray(serialBytes);

            _nfcUIDReversed = convertBytesToHexString(serialBytes);

            // Bytes after the UID up to offset 15 are skipped, so the data is non-empty only when
            // the payload has at least 17 bytes.
            if (_rawData.length <= 16) {
                return;
            }

            _nfcRawData = new byte[_rawData.length - 16];
            System.arraycopy(_rawData, 16, _nfcRawData, 0, _rawData.length - 16);

            _nfcData = convertBytesToHexString(_nfcRawData);
        }
    }

    /**
     * Expects _data to end with the GPS marker followed by lat,N/S;lon,E/W; in degrees-minutes
     * form. Everything from the marker onward is removed from _data. _gpsData becomes decimal
     * latitude,longitude, printed with Locale.US so the decimal separator is a dot. If the marker
     * is absent, nothing changes.
     */
    void parseGPSData() {
        String lat = STR_EMPTY;
        String lon = STR_EMPTY;
        boolean isSouth;
        boolean isWest;
        int index = _data.indexOf(GPS_SUFFIX);

        if (index > -1) {
            String gpsStr = _data.substring(index);
            _data = _data.substring(0, index);

            // Get LAT
            gpsStr = gpsStr.substring(gpsStr.indexOf("]") + 1);
            index = gpsStr.indexOf(",");
            lat = gpsStr.substring(0, index);

            // Get N/S
            gpsStr = gpsStr.substring(index + 1);
            index = gpsStr.indexOf(";");
            String dir = gpsStr.substring(0, index);
            // Any value other than N, including an empty one, counts as south, while west needs an
            // exact W.
            isSouth = !"N".equalsIgnoreCase(dir);

            // Get LON
            gpsStr = gpsStr.substring(index + 1);
            index = gpsStr.indexOf(",");
            lon = gpsStr.substring(0, index);

            // Get E/W
            gpsStr = gpsStr.substring(index + 1);
            index = gpsStr.indexOf(";");
            dir = gpsStr.substring(0, index);
            isWest = "W".equalsIgnoreCase(dir);

            calculateLocation(isSouth, isWest, lat, lon);

            // %f prints six decimals, for example 37.500000,-122.250000.
            _gpsData = String.format(Locale.US, "%f,%f", _latitude, _longitude);
        }
    }

    void parseKeyEvent() {
        if (_dataType == DataType.KEY_EVENT && _rawData != null) {
            // Decodes the raw bytes with the platform default charset.
            _keyEvent = new String(_rawData);
        } else {
            _keyEvent = null;
        }
    }

    /**
     * Acts only when appDataLen equals the array length, the array has at least 2 bytes and byte 0
     * is 0xFF; otherwise no field changes. It then sets the type to BARCODE and splits the
     * symbology number: the low 6 bits pick from the camera map for 2D models or the laser map
     * otherwise, and the top 2 bits give the step. For example, symbologyNum 0x86 gives index 6
     * and step 2, and a second byte of 0x85 gives NONCOMPLIANT with quantity 5.
     */
    void parseApplicationData(boolean isModel2D, int symbologyNum, byte[] appDataBytes, int appDataLen) {
        if (appDataBytes != null && appDataBytes.length == appDataLen && appDataBytes.length >= 2 && appDataBytes[0] == (byte) _APP_DATA_BYTE) {

            _dataType = DataType.BARCODE;

            if (isModel2D) {
                _barcodeSymbology = lookupSymbology(_cameraSymbologyMap, symbologyNum & _APP_DATA_BARCODE_TYPE_MASK);
            } else {
                _barcodeSymbology = lookupSymbology(_laserSymbologyMap, symbologyNum & _APP_DATA_BARCODE_TYPE_MASK);
            }

			_appStep = (symbologyNum & _APP_DATA_STEP_MASK) >> 6;
            _appDataType = (appDataBytes[1] & _APP_DATA_TYPE_MASK) != 0 ?
                    AppDataType.NONCOMPLIANT : AppDataType.COMPLIANT;
            _appQuantity = appDataBytes[1] & _APP_DATA_QUANTITY_MASK;
        }
    }

    /**
     * Byte 0 is a type code. Each record's length byte counts its tag bytes plus three header
     * bytes. For example, {t,07,C5,03,84,AA,BB,CC,DD}: length 7 gives 4 tag bytes, RSSI 0xC5 read
     * as signed -59, frequency 0x0384 = 900, and tag AABBCCDD. The lists are appended to, not
     * cleared first.
     */
    void parseUHFList() {
        if (_rawData == null)
            return;

        int cursorPosition = 0;

        // First byte  : Identify the data type.
        // Then records of: [tag length + 3][rssi][frequency high][frequency low][tag data]
        if (_rawData.length >= 1) {
            int typeCode = _rawData[cursorPosition++] & 0xFF;
            UHFDataType type = UHFDataType.getDataType(typeCode);
            // An unknown code keeps the current type, which is EPC by default.
            _uhfDataType = (type == null) ? _uhfDataType : type;
        }

        while (cursorPosition < _rawData.length) {
            // The length byte is signed, so values below 3 give a negative length and parsing
            // stops.
            int dataLength = _rawData[cursorPosition++] - 3;

            // Stops at the first malformed or truncated record and keeps the records already
            // added.
            if (dataLength >= 0 && (cursorPosition + dataLength + 3) <= _rawData.length) {
                // Byte 0xFF (-1) is stored as RSSI 0; any other byte keeps its signed value.
                int rssi = (_rawData[cursorPosition++] == (byte) -1) ? 0 : _rawData[cursorPosition - 1];
                _uhfRssiList.add(rssi);

                // Builds a big-endian 16-bit value, 0..65535, from two unsigned bytes.
                double frequency = (_rawData[cursorPosition++] & 0xFF) << 8;
                frequency += _rawData[cursorPosition++] & 0xFF;

                _uhfFrequencyList.add(frequency);

                _uhfList.add(convertBytesToHexString(_rawData, cursorPosition, dataLength) != null ? convertBytesToHexString(_rawData, cursorPosition, dataLength) : "");

                cursorPosition += dataLength;
            } else {
                return;
            }
        }
    }

    /**
     * An out-of-range index gives UNDEFINED. The 6-bit mask allows indices up to 63, which is past
     * the end of both maps.
     */
    private static Symbology lookupSymbology(Symbology[] map, int index) {
        return (index >= 0 && index < map.length) ? map[index] : Symbology.UNDEFINED;
    }

    /**
     * Signs are applied after conversion, so south and west come out as negative degrees.
     */
    private void calculateLocation(boolean isSouth, boolean isWest, String lat, String lon) {
        _latitude = convertStringToFloat(lat);
        _longitude = convertStringToFloat(lon);
        if (isSouth)
            _latitude = -_latitude;
        if (isWest)
            _longitude = -_longitude;
    }

    /**
     * Converts ddmm.mmmm to decimal degrees. The cast comes before the division, so 3730.0 gives
     * degree 3730/100 = 37 and minute 30.0, which is 37.5. Null gives 0, and a non-numeric string
     * throws NumberFormatException.
     */
    private float convertStringToFloat(String str) {
        float degreesMinutes = (str != null) ? Float.valueOf(str.trim()) : 0;
        int degree = (int) degreesMinutes / 100;
        float minute = degreesMinutes - (degree * 100);

        return degree + (minute / 60);
    }

    /**
     * Runs AES in ECB mode with no padding over all of _rawData, so its length must be a multiple
     * of 16. Returns null if the cipher is unavailable, the key is rejected or the block size is
     * wrong.
     */
    private byte[] decryptMSRData(byte[] key) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = null;
        byte[] byData = null;

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        if (cipher != null) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return null;
            }

            try {
                byData = cipher.doFinal(_rawData);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
        }

        return byData;
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<KDCData> CREATOR = new Creator<KDCData>() {
        @Override
        public KDCData createFromParcel(Parcel in) {
            return new KDCData(in);
        }

        @Override
        public KDCData[] newArray(int size) {
            return new KDCData[size];
        }
    };

    /**
     * Reads the same keys toBundle writes. Enums are rebuilt by ordinal index, so reordering an
     * enum's constants changes what existing parcels decode to. A missing int key reads as 0,
     * which maps to an enum's first constant.
     */
    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle(getClass().getClassLoader());
        _isEncrypted = b.getBoolean("_isEncrypted");
        _dataLength = b.getInt("_dataLength");
        _rawData = b.getByteArray("_rawData");
        _data = b.getString("_data");
        _gpsData = b.getString("_gpsData");
        _record = b.getString("_record");
        _nfcUID = b.getString("_nfcUID");
        _nfcUIDReversed = b.getString("_nfcUIDReversed");
        _nfcData = b.getString("_nfcData");
        _nfcRawData = b.getByteArray("_nfcRawData");
        _msrData = b.getString("_msrData");
        _msrRawData = b.getByteArray("_msrRawData");
        _timestamp = (Date) b.getSerializable("_timestamp");
        _dataType = DataType.values()[b.getInt("_dataType")];
        _barcodeSymbology = Symbology.values()[b.getInt("_barcodeSymbology")];
        _nfcTag = NFCTag.values()[b.getInt("_nfcTag")];
        _keyEvent = b.getString("_keyEvent");
        _appStep = b.getInt("_appStep");
        _appDataType = AppDataType.values()[b.getInt("_appDataType")];
        _appQuantity = b.getInt("_appQuantity");
        _longitude = b.getFloat("_longitude");
        _latitude = b.getFloat("_latitude");
        _uhfDataType = UHFDataType.values()[b.getInt("_uhfDataType")];
        _uhfList = b.getStringArrayList("_uhfList");
        _uhfRssiList = b.getIntegerArrayList("_uhfRssiList");
        // Frequencies arrive as a double[], which toBundle writes only for a non-empty list; if
        // the key is absent the list stays empty.
        _uhfFrequencyList = new ArrayList<>();
        double[] frequencyArr = b.getDoubleArray("_uhfFrequencyList");
        if (frequencyArr != null) {
            for (double frequency : frequencyArr) {
                _uhfFrequencyList.add(frequency);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All state travels as one Bundle.
        dest.writeBundle(toBundle());
    }

    /**
     * Writes each field under its own name; enums become ordinals and the Date is stored as a
     * Serializable.
     */
    Bundle toBundle() {
        Bundle b = new Bundle();

        b.putBoolean("_isEncrypted", _isEncrypted);
        b.putInt("_dataLength", _dataLength);
        b.putByteArray("_rawData", _rawData);
        b.putString("_data", _data);
        b.putString("_gpsData", _gpsData);
        b.putString("_record", _record);
        b.putString("_nfcUID", _nfcUID);
        b.putString("_nfcUIDReversed", _nfcUIDReversed);
        b.putString("_nfcData", _nfcData);
        b.putByteArray("_nfcRawData", _nfcRawData);
        b.putString("_msrData", _msrData);
        b.putByteArray("_msrRawData", _msrRawData);
        b.putSerializable("_timestamp", _timestamp);
        b.putInt("_dataType", _dataType.ordinal());
        b.putInt("_barcodeSymbology", _barcodeSymbology.ordinal());
        b.putInt("_nfcTag", _nfcTag.ordinal());
        b.putString("_keyEvent", _keyEvent);
        b.putInt("_appStep", _appStep);
        b.putInt("_appDataType", _appDataType.ordinal());
        b.putInt("_appQuantity", _appQuantity);
        b.putFloat("_longitude", -1.0f);
        b.putFloat("_latitude", -1.0f);
        b.putInt("_uhfDataType", _uhfDataType.ordinal());
        b.putStringArrayList("_uhfList", _uhfList);
        b.putIntegerArrayList("_uhfRssiList", _uhfRssiList);

        // Bundle has no setter for a List of Double, so the list is unboxed into a double[]; an
        // empty list writes no key.
        if (_uhfFrequencyList.size() > 0) {
            double[] frequencyArr = new double[_uhfFrequencyList.size()];

            for (int i = 0; i < _uhfFrequencyList.size(); i++) {
                frequencyArr[i] = _uhfFrequencyList.get(i);
            }

            b.putDoubleArray("_uhfFrequencyList", frequencyArr);
        }

        return b;
    }

    /**
     * Indexed by the low 6 bits of the symbology number for non-2D models. It has 21 entries:
     * index 6 is CODE128, and index 21 or higher gives UNDEFINED through lookupSymbology.
     */
    static final Symbology[] _laserSymbologyMap = {
            Symbology.EAN13, Symbology.EAN8, Symbology.UPCA, Symbology.UPCE, Symbology.CODE39,
            Symbology.ITF14, Symbology.CODE128, Symbology.I2OF5,
            Symbology.CODABAR, Symbology.GS1128,
            Symbology.CODE93, Symbology.CODE35, Symbology.UNDEFINED,
            Symbology.UNDEFINED, Symbology.BOOKLANDEAN, Symbology.GS1_OMNI,
            Symbology.GS1_LIMITED, Symbology.GS1_EXPANDED, Symbology.UNDEFINED,
            Symbology.UNDEFINED,
            Symbology.SOCIAL
    };

    /**
     * The same lookup for 2D models, with 48 entries. Index 6 here is EAN8, so the same index
     * means different symbologies in the two maps.
     */
    static final Symbology[] _cameraSymbologyMap = {
            Symbology.CODE32, Symbology.TRIOPTIC, Symbology.KOREA_POST, Symbology.AUSTRALIAN_POST,
            Symbology.BRITISH_POST, Symbology.CANADIAN_POST, Symbology.EAN8, Symbology.UPCE,
            Symbology.GS1128, Symbology.JAPANESE_POST, Symbology.KIX_POST, Symbology.PLANET_CODE,
            Symbology.OCR, Symbology.POSTNET, Symbology.CHINA_POST, Symbology.MICROPDF417,
            Symbology.TLC39, Symbology.POSICODE, Symbology.CODABAR,
            Symbology.CODE39, Symbology.UPCA, Symbology.EAN13, Symbology.I2OF5, Symbology.S2OF5IATA,
            Symbology.MSI, Symbology.CODE11, Symbology.CODE93, Symbology.CODE128, Symbology.CODE49,
            Symbology.MATRIX2OF5, Symbology.PLESSEY_CODE, Symbology.CODE16K, Symbology.CODABLOCK_F,
            Symbology.PDF417, Symbology.QR_CODE, Symbology.TELEPEN, Symbology.VERICODE,
            Symbology.DATA_MATRIX, Symbology.MAXICODE, Symbology.GS1_OMNI, Symbology.GS1_LIMITED,
            Symbology.AZTEC_CODE, Symbology.GS1_EXPANDED, Symbology.HANXIN,
            Symbology.UNDEFINED, Symbology.DRIVER_LICENSE, Symbology.GS1_DATA_MATRIX,
            Symbology.SOCIAL
    };

    /**
     * NFC tag types in index order, 15 entries ending with UNDEFINED.
     */
    static final NFCTag[] _nfcTagType = {
            NFCTag.NDEF_TYPE1, NFCTag.NDEF_TYPE2, NFCTag.RFID, NFCTag.CALYPSO, NFCTag.MIFARE_4K, NFCTag.TYPE_A,
            NFCTag.TYPE_B, NFCTag.FELICA, NFCTag.JEWEL, NFCTag.MIFARE_1K,
            NFCTag.MIFARE_UL_C, NFCTag.MIFARE_UL, NFCTag.MIFARE_DESFIRE, NFCTag.ISO15693,
            NFCTag.UNDEFINED
    };

    /**
     * Any masked value from 0 to 61 counts as a barcode for 2D models, and 0 to 29 otherwise. The
     * mask maps negative bytes to 128..255, so they fall outside both ranges.
     */
    boolean IsBarcodeData(boolean isModel2D, int typeNum) {

        typeNum &= BIT_MASK;

        if (isModel2D) {
            if (typeNum <= _BARCODE_2D_END) {
                return true;
            }
        } else {
            if (typeNum <= _BARCODE_1D_END) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exact match only: 62 for 2D models, 30 otherwise.
     */
    boolean IsGPSData(boolean isModel2D, int typeNum) {
        typeNum &= BIT_MASK;

        if (isModel2D) {
            if (typeNum == _GPS_2D) {
                return true;
            }
        } else {
            if (typeNum == _GPS_1D) {
                return true;
            }
        }

        return false;
    }

    /**
     * Masking lets the signed byte -2 match 254.
     */
    boolean IsMSREncrypted(int typeNum) {
        typeNum &= BIT_MASK;

        return (typeNum == _MSR_ENCRYPTED);
    }

    boolean IsMSRNonEncrypted(int typeNum) {
        typeNum &= BIT_MASK;

        return (typeNum == _MSR_NON_ENCRYPTED);
    }

    /**
     * True for 112..125 inclusive, which lies above both barcode ranges and just below the
     * non-encrypted MSR code 126.
     */
    boolean IsNFCData(int typeNum) {
        typeNum &= BIT_MASK;

        return !(typeNum < _NFC_START || typeNum > _NFC_END);
    }

    /**
     * 63 is just past the 2D GPS code 62 and outside both barcode ranges.
     */
    boolean isKeyEvent(int typeNum) {
        typeNum &= BIT_MASK;

        return typeNum == _KEY_EVENT;
    }
}
