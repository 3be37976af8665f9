/*
 * Base of the USB serial drivers (KDCUsbCdcSerialDriver): the USB manager, the opened device and
 * its connection and bulk endpoints, and the read and write buffers with their locks, which a
 * driver fills in on open; and the serial port operations every driver provides.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.IOException;

abstract class KDCUsbSerialDriver {

    private static final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 16 * 1024;

    protected final UsbManager usbManager;
    protected UsbDevice usbDevice;
    protected UsbDeviceConnection usbDeviceConnection;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;

    protected final Object readBufferLock = new Object();
    protected final Object writeBufferLock = new Object();
    protected byte[] readBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
    protected byte[] writeBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];

    KDCUsbSerialDriver(Context context) {
        this.usbManager = (context == null) ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public abstract boolean open(UsbDevice device) throws IOException;

    public abstract void close() throws IOException;

    public abstract int read(byte[] dest, int timeoutMillis) throws IOException;

    public abstract int write(byte[] src, int timeoutMillis) throws IOException;

    abstract void flush() throws IOException;

    public abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    public abstract boolean getCD() throws IOException;

    public abstract boolean getCTS() throws IOException;

    public abstract boolean getDSR() throws IOException;

    public abstract boolean getDTR() throws IOException;

    public abstract void setDTR(boolean value) throws IOException;

    public abstract boolean getRI() throws IOException;

    public abstract boolean getRTS() throws IOException;

    public abstract void setRTS(boolean value) throws IOException;

    public abstract void setFlowControl(int flowControl) throws IOException;
}
