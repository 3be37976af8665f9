/*
 * Stand-in for the USB cable between the phone (USB host) and a KDC reader under Robolectric; a
 * test names it as a shadow (@Config(shadows = UsbReaderLink.class)). attach() makes the reader's
 * UsbDevice as the host sees it (the reader's vendor and product ids, one CDC data interface with a
 * bulk OUT and a bulk IN endpoint) and adds it to Robolectric's USB manager with permission. The
 * connection keeps Robolectric's ShadowUsbDeviceConnection for the rest (interfaces, control
 * requests); bulk transfers carry the bytes: what the host writes goes to the reader stand-in,
 * what the reader answers or sends comes back to the host's reads (none within the timeout reads
 * as an error, as a real transfer does). lineCoding keeps the line coding the host set last (the
 * CDC SET_LINE_CODING request's 7 bytes).
 */
package kdc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbReaderLink extends ShadowUsbDeviceConnection {
    private static final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private static volatile Function<byte[], byte[]> reader;
    private static byte[] pending = new byte[0];
    /** The line coding the host set last: baud rate (4 bytes, low first), stop bits, parity, data bits. */
    public static volatile byte[] lineCoding;

    /** Plugs a reader in: what the host writes goes to the reader, whose answer goes back. */
    public static UsbDevice attach(Context context, Function<byte[], byte[]> fromHost) {
        reader = fromHost;
        toHost.clear();
        pending = new byte[0];
        lineCoding = null;
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 100);
        configuration.setInterfaces(new Parcelable[] { data });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1c40, 0x0439, 2, 0, 0,
                "Pelvatia", "KDC reader", "1.0", new UsbConfiguration[] { configuration }, "",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Bytes the reader sends by itself (a scan). */
    public static void send(byte[] bytes) {
        if (bytes.length > 0) {
            toHost.add(bytes.clone());
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x20) {
            lineCoding = Arrays.copyOf(buffer, length);
        }
        return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            send(reader.apply(Arrays.copyOf(buffer, length)));
            return length;
        }
        synchronized (UsbReaderLink.class) {
            try {
                if (pending.length == 0) {
                    byte[] next = toHost.poll(timeout, TimeUnit.MILLISECONDS);
                    if (next == null) {
                        return -1;
                    }
                    pending = next;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            int count = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, 0, count);
            pending = Arrays.copyOfRange(pending, count, pending.length);
            return count;
        }
    }
}
