/*
 * A reader device as the SDK connects to it: the platform device it wraps (a BluetoothDevice or a
 * UsbDevice), its transport type ("BLUETOOTH" or "USB") and sub-type ("CLASSIC", "SMART" or
 * "USBDEVICE"), which pick the connection (KDCReader.selectConnectionMode), and its names.
 * Wrapping a device alone takes type and sub-type from the device: a Bluetooth LE or dual-mode
 * device is "SMART", another Bluetooth device "CLASSIC". An empty device has empty strings, never
 * null. Parcelable, so the EzVSP service can hand it across processes.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class KDCDevice<T extends Parcelable> implements Parcelable {

    private T device;
    private String type = "";
    private String subType = "";
    private String deviceName = "";
    private String kdcName = "";

    public KDCDevice() {
    }

    public KDCDevice(T device) {
        this.device = device;
        if (device instanceof BluetoothDevice) {
            int deviceType = ((BluetoothDevice) device).getType();
            this.type = "BLUETOOTH";
            this.subType = (deviceType == BluetoothDevice.DEVICE_TYPE_LE || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) ? "SMART" : "CLASSIC";
        } else if (device instanceof UsbDevice) {
            this.type = "USB";
            this.subType = "USBDEVICE";
        }
    }

    public KDCDevice(String type, String subType, T device) {
        this.type = type;
        this.subType = subType;
        this.device = device;
    }

    @SuppressWarnings("unchecked")
    private KDCDevice(Parcel in) {
        type = in.readString();
        subType = in.readString();
        deviceName = in.readString();
        kdcName = in.readString();
        device = (T) in.readParcelable(KDCDevice.class.getClassLoader());
    }

    public T GetDevice() {
        return device;
    }

    void setDevice(T device) {
        this.device = device;
    }

    public String GetType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    public String GetSubType() {
        return subType;
    }

    void setSubType(String subType) {
        this.subType = subType;
    }

    public String GetDeviceName() {
        return deviceName;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String GetKdcName() {
        return kdcName;
    }

    void setKdcName(String kdcName) {
        this.kdcName = kdcName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(subType);
        dest.writeString(deviceName);
        dest.writeString(kdcName);
        dest.writeParcelable(device, flags);
    }

    public static final Creator<KDCDevice> CREATOR = new Creator<KDCDevice>() {
        @Override
        public KDCDevice createFromParcel(Parcel in) {
            return new KDCDevice(in);
        }

        @Override
        public KDCDevice[] newArray(int size) {
            return new KDCDevice[size];
        }
    };
}
