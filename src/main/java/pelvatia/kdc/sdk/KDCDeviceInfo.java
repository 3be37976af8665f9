/*
 * What the SDK knows of the connected reader: the serial number (answer to "M"), the model and its
 * features (answer to "IC"), the firmware version ("V"), the Bluetooth name, address and firmware,
 * the data format, and whether the MSR IC and UHF modules are attached.
 *
 * The feature answer is the model name, then the features, comma-separated, for example
 * "KDC270C,BARCODE,2D,BLUETOOTH,DISPLAY,VIBRATOR". Feature names: BARCODE, 2D, BLUETOOTH, DISPLAY,
 * VIBRATOR, FLASH, KEYPAD, GPS, MSR, MSRIC, NFC, UHF, WIFI, POS, OCR, MRZ, FINGERPRINT, PASSPORT,
 * SLED, SOCIALDISTANCE, SAMEPACKETFORMAT, NEWARCHITECTURE, FEATUREINFORMATIONEX. A model named like
 * a ModelConfig constant has that config; any other model named like a reader ("KDC..." or
 * "SKX...") whose answer parses is KDCEX, a model known by its features alone; else UNKNOWN.
 * Parcelable, so the EzVSP service can cache it for its clients.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class KDCDeviceInfo implements Parcelable {

    private static final List<String> FEATURES = Arrays.asList("BARCODE", "2D", "BLUETOOTH", "DISPLAY",
            "VIBRATOR", "FLASH", "KEYPAD", "GPS", "MSR", "MSRIC", "NFC", "UHF", "WIFI", "POS", "OCR", "MRZ",
            "FINGERPRINT", "PASSPORT", "SLED", "SOCIALDISTANCE", "SAMEPACKETFORMAT", "NEWARCHITECTURE",
            "FEATUREINFORMATIONEX");

    private String serialNumber;
    private String modelName = "";
    private ArrayList<String> features = new ArrayList<>();
    private KDCConstantsPrivate.KDC.ModelConfig modelConfig = KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN;
    private String firmwareVersion = "";
    private String bluetoothName = "";
    private String bluetoothAddress = "";
    private String bluetoothFirmware = "";
    private KDCConstants.DataFormat dataFormat;
    private boolean msrICAttached;
    private boolean uhfAttached;

    KDCDeviceInfo(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    private KDCDeviceInfo(Parcel in) {
        serialNumber = in.readString();
        modelName = in.readString();
        features = in.createStringArrayList();
        modelConfig = KDCConstantsPrivate.KDC.ModelConfig.values()[in.readInt()];
        firmwareVersion = in.readString();
        bluetoothName = in.readString();
        bluetoothAddress = in.readString();
        bluetoothFirmware = in.readString();
        int format = in.readInt();
        dataFormat = (format < 0) ? null : KDCConstants.DataFormat.values()[format];
        msrICAttached = in.readInt() != 0;
        uhfAttached = in.readInt() != 0;
    }

    /**
     * Takes model and features from the answer to "IC". True when the answer names a model and
     * every feature in it is known; the model config is resolved either way.
     */
    boolean parseModelFeatureStr(String featureStr) {
        features.clear();
        modelName = "";
        modelConfig = KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN;
        if (featureStr == null || featureStr.trim().isEmpty()) {
            return false;
        }
        String[] items = featureStr.trim().split(",");
        modelName = items[0].trim();
        boolean parsed = !modelName.isEmpty();
        for (int i = 1; i < items.length; i++) {
            String feature = items[i].trim().toUpperCase(Locale.ENGLISH);
            if (FEATURES.contains(feature)) {
                features.add(feature);
            } else {
                parsed = false;
            }
        }
        modelConfig = KDCConstantsPrivate.KDC.ModelConfig.GetModelConfig(modelName);
        if (modelConfig == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN && parsed && modelName.matches("(KDC|SKX)[0-9A-Z]+")) {
            modelConfig = KDCConstantsPrivate.KDC.ModelConfig.KDCEX;
        }
        return parsed;
    }

    KDCConstantsPrivate.KDC.ModelConfig getModelConfig() {
        return modelConfig;
    }

    public String GetSerialNumber() {
        return serialNumber;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String GetModelName() {
        return modelName;
    }

    public String GetFirmwareVersion() {
        return firmwareVersion;
    }

    void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String GetBluetoothName() {
        return bluetoothName;
    }

    void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String GetBluetoothAddress() {
        return bluetoothAddress;
    }

    void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    void setBluetoothFirmware(String bluetoothFirmware) {
        this.bluetoothFirmware = bluetoothFirmware;
    }

    public KDCConstants.DataFormat GetDataFormat() {
        return dataFormat;
    }

    void setDataFormat(KDCConstants.DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    boolean isMSRICAttached() {
        return msrICAttached;
    }

    void setMSRICAttached(boolean attached) {
        this.msrICAttached = attached;
    }

    boolean isUHFAttached() {
        return uhfAttached;
    }

    void setUHFAttached(boolean attached) {
        this.uhfAttached = attached;
    }

    public boolean IsBarcode() { return features.contains("BARCODE"); }
    public boolean IsModel2D() { return features.contains("2D"); }
    public boolean IsBluetooth() { return features.contains("BLUETOOTH"); }
    public boolean IsDisp() { return features.contains("DISPLAY"); }
    public boolean IsVib() { return features.contains("VIBRATOR"); }
    public boolean IsFlash() { return features.contains("FLASH"); }
    public boolean IsKeypad() { return features.contains("KEYPAD"); }
    public boolean IsGPS() { return features.contains("GPS"); }
    public boolean IsMSR() { return features.contains("MSR"); }
    public boolean IsMSRIC() { return features.contains("MSRIC"); }
    public boolean IsNFC() { return features.contains("NFC"); }
    public boolean IsUHF() { return features.contains("UHF"); }
    public boolean IsWiFi() { return features.contains("WIFI"); }
    public boolean IsPOS() { return features.contains("POS"); }
    public boolean IsOCR() { return features.contains("OCR"); }
    public boolean IsMRZ() { return features.contains("MRZ"); }
    public boolean IsFingerPrint() { return features.contains("FINGERPRINT"); }
    public boolean IsPassportReader() { return features.contains("PASSPORT"); }
    public boolean IsSLED() { return features.contains("SLED"); }
    public boolean IsSocialDistance() { return features.contains("SOCIALDISTANCE"); }
    public boolean IsSamePacketFormat() { return features.contains("SAMEPACKETFORMAT"); }
    public boolean IsNewArchitectureModel() { return features.contains("NEWARCHITECTURE"); }
    public boolean IsFeatureInformationEx() { return features.contains("FEATUREINFORMATIONEX"); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serialNumber);
        dest.writeString(modelName);
        dest.writeStringList(features);
        dest.writeInt(modelConfig.ordinal());
        dest.writeString(firmwareVersion);
        dest.writeString(bluetoothName);
        dest.writeString(bluetoothAddress);
        dest.writeString(bluetoothFirmware);
        dest.writeInt(dataFormat == null ? -1 : dataFormat.ordinal());
        dest.writeInt(msrICAttached ? 1 : 0);
        dest.writeInt(uhfAttached ? 1 : 0);
    }

    public static final Creator<KDCDeviceInfo> CREATOR = new Creator<KDCDeviceInfo>() {
        @Override
        public KDCDeviceInfo createFromParcel(Parcel in) {
            return new KDCDeviceInfo(in);
        }

        @Override
        public KDCDeviceInfo[] newArray(int size) {
            return new KDCDeviceInfo[size];
        }
    };
}
