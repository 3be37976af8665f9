/*
 * Drives a USB CDC serial device through Android's USB host API. open finds the first CDC data
 * interface, claims it and picks its IN and OUT endpoints, then sends line coding and raises DTR
 * and RTS over class control requests. read and write move bytes with bulk transfers, each under
 * its own lock and buffer from the base class. close lowers DTR, releases the interface and clears
 * every connection field. Before open succeeds, read returns 0 and a write of a non-empty array
 * throws.
 */
package pelvatia.kdc.sdk;

import static pelvatia.kdc.sdk.LogUtils.LOGD;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import pelvatia.kdc.sdk.KDCConstants.DebugCategory;

class KDCUsbCdcSerialDriver extends KDCUsbSerialDriver {

    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * Request type for the ACM class requests: class type with interface recipient and the
     * direction bit clear, meaning host to device. With USB_TYPE_CLASS being 0x20, this is 0x21.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;


    private static final int SET_LINE_CODING = 0x20;
    private static final int GET_LINE_CODING = 0x21;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;


    /**
     * Timeout in milliseconds for each class control request.
     */
    private static final int CONTROL_TRANSFER_WAIT_TIME = 1000;
    private static final int FLUSH_WRITE_WAIT_TIME = 100;
    private static final int FLUSH_READ_WAIT_TIME = 100;

    private static final String TAG = "KDCCdcSerial";

    private UsbInterface dataInterface;

    /**
     * Line settings that open sends. They keep these defaults because setParameters sends its
     * arguments without storing them.
     */
    private int baudRate = 115200;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    /**
     * Last DTR and RTS levels requested through setDtrRts, kept so setDTR and setRTS can change
     * one line while resending the other.
     */
    private boolean rts = false;
    private boolean dtr = false;

    private final boolean mEnableAsyncReads;

    KDCUsbCdcSerialDriver(Context context) {
        super(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mEnableAsyncReads = true;
        } else {
            mEnableAsyncReads = false;
        }
    }

    @Override
    public boolean open(UsbDevice device) throws IOException {

        boolean bReturn = false;

        // A null device skips straight to the cleanup at the end and returns false.
        if(device != null) {

            // 연결하려는 장치의 USB 접근 권한이 열려있는지 확인한다.
            if(usbManager.hasPermission(device)) {
                this.usbDevice = device;
                // openDevice can return null; then nothing is claimed and open returns false after
                // close.
                usbDeviceConnection = usbManager.openDevice(usbDevice);

                if(usbDeviceConnection != null)
                {
                    LOGD(DebugCategory.KDC_USB_CDC, TAG, "claiming interfaces, count=" + device.getInterfaceCount());
                    // Only the first interface of class CDC data is used. No other interface is
                    // claimed here, since the control requests go over the default endpoint.
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface tmp = device.getInterface(i);

                        if (tmp.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                            dataInterface = tmp;
                            break;
                        }
                    }

                    if(dataInterface != null) {
                        LOGD(DebugCategory.KDC_USB_CDC, TAG, "Claiming data interface. " + dataInterface);

                        // force=true lets Android detach a kernel driver bound to the interface
                        // before claiming it.
                        if(usbDeviceConnection.claimInterface(dataInterface, true)) {

                            // A later endpoint of the same direction replaces an earlier one, so
                            // the last IN and the last OUT endpoint are the ones kept.
                            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                                UsbEndpoint tmp = dataInterface.getEndpoint(i);
                                if(tmp.getDirection() == UsbConstants.USB_DIR_OUT)
                                {
                                    writeEndpoint = tmp;
                                    LOGD(DebugCategory.KDC_USB_CDC, TAG, "Write endpoint direction: " + writeEndpoint.getDirection());
                                    continue;
                                }
                                if(tmp.getDirection() == UsbConstants.USB_DIR_IN)
                                {
                                    readEndpoint = tmp;
                                    LOGD(DebugCategory.KDC_USB_CDC, TAG, "Read endpoint direction: " + readEndpoint.getDirection());
                                    continue;
                                }
                            }

                            // Both endpoints are needed. If either is missing, open returns false
                            // and the close below undoes the claim.
                            if(writeEndpoint != null && readEndpoint != null) {
                                LOGD(DebugCategory.KDC_USB_CDC, TAG, "Setting line coding to 115200/8N1");
                                // These control requests only log a failure, so open still returns
                                // true if the device rejects the line coding or the line state.
                                setParameters(baudRate, dataBits, stopBits, parity);
                                setDtrRts(true, true);
                                bReturn = true;
                            }
                            else {
                                // do nothing
                            }
                        }
                        else {
                            // This throw skips the close at the end, so cleanup falls to the
                            // caller's exception handler.
                            throw new IOException("Could not claim data interface.");
                        }
                    }
                    else {
                        // do nothing
                    }

                }
            }
            else {
                // 권한이 없는것의 경우, open 호출 결과를 false 로 return
                Log.e(TAG, "User has not given permission to the usb device");
            }

        }

        // Every path that ends without a throw and without success comes here, so a half-opened
        // connection and stale fields are cleared.
        if(bReturn == false) {
            close();
        }

        return bReturn;
    }

    /**
     * Sends one ACM class request on the control endpoint with index 0. It returns the transferred
     * byte count, or a negative value on failure, and a null buf sends no data stage.
     */
    private int sendAcmControlMessage(int request, int value, byte[] buf) {
        int len = usbDeviceConnection.controlTransfer(
                USB_RT_ACM, request, value, 0, buf, buf != null ? buf.length : 0, CONTROL_TRANSFER_WAIT_TIME);
        LOGD(DebugCategory.KDC_USB_CDC, TAG, "sendAcmControlMessage Result: " + len);
        return len;
    }

    private void testConnection() throws IOException {
        byte[] buffer = new byte[2];
        int len = usbDeviceConnection.controlTransfer(0x80, 0, 0, 0, buffer, 2, 200);
        if(len < 0)
            throw new IOException("USB get_status request failed");
        else
            return;
    }

    @Override
    public void close() throws IOException {

        // Sends control line value 2 (DTR low, RTS high) before the connection closes. With no
        // connection, only the fields are cleared, so a second close just clears them again.
        if(usbDeviceConnection != null) {
            if(dataInterface != null) {
                usbDeviceConnection.releaseInterface(dataInterface);
            }
            setDtrRts(false, true);
            usbDeviceConnection.close();
        }

        usbDevice = null;
        usbDeviceConnection = null;
        dataInterface = null;
        writeEndpoint = null;
        readEndpoint = null;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {

        int numBytesRead;
        synchronized (readBufferLock) {
            // At most readBuffer's length is read per call, even when dest is larger.
            int readAmt = Math.min(dest.length, readBuffer.length);
            // Returns 0 once closed, the same as a timed-out or failed read, so a caller polling
            // read cannot tell these apart by the result.
            if(usbDeviceConnection == null) {
                return 0;
            }
            numBytesRead = usbDeviceConnection.bulkTransfer(readEndpoint, readBuffer, readAmt, timeoutMillis);
            if (numBytesRead < 0) {
                // A failed or timed out transfer is reported as 0 bytes read.
                numBytesRead = 0;
            } else {
                System.arraycopy(readBuffer, 0, dest, 0, numBytesRead);
            }
        }
        return numBytesRead;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        // offset counts the bytes accepted so far. The loop ends when it reaches src.length, which
        // is then returned, so an empty array returns 0 without any transfer.
        int offset = 0;

        while (offset < src.length) {
            final int writeLength;
            final int amtWritten;

            synchronized (writeBufferLock) {
                final byte[] buffer;

                writeLength = Math.min(src.length - offset, writeBuffer.length);
                // The first chunk goes straight from src because bulkTransfer reads from index 0.
                // Later chunks are copied to index 0 of writeBuffer. For example, if the first
                // pass accepts 60 of 100 bytes, the next pass copies bytes 60 to 99 into
                // writeBuffer.
                if (offset == 0) {
                    buffer = src;
                } else {
                    // bulkTransfer does not support offsets, make a copy.
                    System.arraycopy(src, offset, writeBuffer, 0, writeLength);
                    buffer = writeBuffer;
                }

                if(usbDeviceConnection != null) {
                    amtWritten = usbDeviceConnection.bulkTransfer(writeEndpoint, buffer, writeLength, timeoutMillis);
                }
                else {
                    amtWritten = 0;
                }
            }
            // Zero, the value used when there is no connection, throws just as a negative result
            // does, so the loop never repeats without progress.
            if (amtWritten <= 0) {
                    throw new IOException("Error attempted: " + writeLength + " bytes at offset: " + offset + " length: " + src.length + " Written: " + amtWritten );
            }

            LOGD(DebugCategory.KDC_USB_CDC, TAG, "Written: " + amtWritten + " attempted: " + writeLength);

            offset += amtWritten;
        }
        return offset;
    }

    @Override
    void flush() throws IOException {
        byte[] temp = new byte[2048];

        // Drains pending input by reading with a 100 ms timeout until a read returns 0. read also
        // reports errors and a closed connection as 0, so those end the loop too.
        while(true) {
            int bytesFlushed = this.read(temp, FLUSH_READ_WAIT_TIME);
            if(bytesFlushed <= 0) {
                return;
            }
            else {
                LOGD(DebugCategory.KDC_USB_CDC, TAG, "Flushed : " + bytesFlushed);
            }
        }
    }

    /**
     * stopBits must be 1, 2 or 3 and parity 0 to 4; any other value throws before anything is
     * sent. Parity is passed through unchanged, while stop bits are remapped as listed to the CDC
     * codes: 1 stop bit is 0, 2 stop bits are 2 and 3 (1.5 stop bits) is 1.
     */
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {

        int stopBitsByte;
        switch (stopBits) {
            case 1: stopBitsByte = 0; break;
            case 2: stopBitsByte = 2; break;
            case 3: stopBitsByte = 1; break;
            default: throw new IllegalArgumentException(
                    "Bad value for stopBits: " + stopBits);
        }

        int parityByte;
        switch (parity) {
            case 0: parityByte = 0; break;
            case 1: parityByte = 1; break;
            case 2: parityByte = 2; break;
            case 3: parityByte = 3; break;
            case 4: parityByte = 4; break;
            default: throw new IllegalArgumentException(
                    "Bad value for parity: " + parity);
        }

        // Line coding is 7 bytes: the baud rate as a little-endian 32-bit value, then the stop-bit
        // code, the parity code and the data bits. 115200 = 0x0001C200 goes out as 00 C2 01 00,
        // followed by 00 00 08 with the defaults.
        byte[] msg = {
                (byte) ( baudRate & 0xff),
                (byte) ((baudRate >> 8 ) & 0xff),
                (byte) ((baudRate >> 16) & 0xff),
                (byte) ((baudRate >> 24) & 0xff),
                (byte) stopBitsByte,
                (byte) parityByte,
                (byte) dataBits};
        // A rejected request is only logged, so values the device refuses never reach the caller
        // as an exception.
        int len = sendAcmControlMessage(SET_LINE_CODING, 0, msg);
        if(len < 0)
            Log.e(TAG, "Control transfer failed : " + len);
    }

    @Override
    public boolean getCD() throws IOException {
        // No modem status is read from the device; CD, CTS, DSR and RI always report false.
        return false;
    }

    @Override
    public boolean getCTS() throws IOException {
        return false;
    }

    @Override
    public boolean getDSR() throws IOException {
        return false;
    }

    @Override
    public boolean getDTR() throws IOException {
        // Returns the last requested level, not one read back from the device.
        return dtr;
    }

    @Override
    public void setDTR(boolean value) throws IOException {
        setDtrRts(value, rts);
    }

    @Override
    public boolean getRI() throws IOException {
        return false;
    }

    @Override
    public boolean getRTS() throws IOException {
        return rts;
    }

    @Override
    public void setRTS(boolean value) throws IOException {
        setDtrRts(dtr, value);
    }

    /**
     * Stores both levels before sending, so getDTR and getRTS report them even if the transfer
     * fails.
     */
    private void setDtrRts(boolean dtr, boolean rts) {
        this.rts = rts;
        this.dtr = dtr;

        LOGD(DebugCategory.KDC_USB_CDC, TAG, "setDtrRts DTR:" + (dtr) + " RTS:" + (rts));
        // Bit 0 carries DTR and bit 1 carries RTS: open's (true, true) sends 3, and close's
        // (false, true) sends 2.
        int value = (rts ? 0x2 : 0) | (dtr ? 0x1 : 0);
        int len = sendAcmControlMessage(SET_CONTROL_LINE_STATE, value, null);
        if(len < 0)
            Log.e(TAG, "Control transfer failed : " + len);
    }

    @Override
    public void setFlowControl(int flowControl) throws IOException {

    }
}
