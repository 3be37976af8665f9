/*
 * Stand-in for the Bluetooth LE (Smart) air between the phone and a KDC reader under Robolectric;
 * a test names it as a shadow (@Config(shadows = LeReaderLink.class)). advertise() makes the
 * reader an LE device that advertises its name, the UART service and its maker's data, as
 * Robolectric's LE scanner hands a scan, and serves the UART service (TX written by the phone, RX
 * notified with its CCCD) on the GATT connection the phone opens, reporting the link up as the
 * stack does. The rest of the GATT client is Robolectric's ShadowBluetoothGatt; the writes are
 * reported back later from the link's own thread, as the stack does, not inside the call: each
 * TX write goes to the reader stand-in, and send() notifies RX with the reader's bytes.
 * dropAtNextWrite() makes the link go down at the phone's next write, which is then never reported.
 */
package kdc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class LeReaderLink extends ShadowBluetoothGatt {
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAKER = 0x0778;
    private static final long AIR_DELAY_MILLIS = 20;

    private static final ExecutorService air = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "LeReaderLink");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Function<byte[], byte[]> reader;
    private static volatile BluetoothGatt link;
    private static volatile boolean dropAtNextWrite;

    @RealObject private BluetoothGatt gatt;

    /** Makes the reader an LE device in range, advertising; what the phone writes goes to the reader, whose answer comes back. */
    public static BluetoothDevice advertise(String address, String name, String makerData, Function<byte[], byte[]> fromPhone) {
        reader = fromPhone;
        dropAtNextWrite = false;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(LeReaderLink::serve);
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.writeBytes(new byte[] { 2, 0x01, 0x06, 17, 0x07 });
        advertisement.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(UART.getLeastSignificantBits()).putLong(UART.getMostSignificantBits()).array());
        byte[] maker = makerData.getBytes();
        advertisement.writeBytes(new byte[] { (byte) (maker.length + 3), (byte) 0xFF, (byte) MAKER, (byte) (MAKER >> 8) });
        advertisement.writeBytes(maker);
        advertisement.writeBytes(new byte[] { (byte) (name.length() + 1), 0x09 });
        advertisement.writeBytes(name.getBytes());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement.toByteArray()), -50, System.nanoTime()));
        return device;
    }

    /** Notifies the phone of bytes from the reader on RX (an answer, or a scan it sends by itself). */
    public static void send(byte[] bytes) {
        BluetoothGatt gatt = link;
        if (bytes.length == 0) {
            return;
        }
        air.execute(() -> {
            BluetoothGattCharacteristic rx = gatt.getService(UART).getCharacteristic(RX);
            rx.setValue(bytes);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, bytes.clone());
        });
    }

    /** The link goes down at the phone's next write, before that write is reported. */
    public static void dropAtNextWrite() {
        dropAtNextWrite = true;
    }

    private static void serve(BluetoothGatt gatt) {
        link = gatt;
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        air.execute(() -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        if (dropAtNextWrite) {
            dropAtNextWrite = false;
            later(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
            return true;
        }
        later(() -> {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            send(reader.apply(value));
        });
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        later(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    private static void later(Runnable report) {
        air.execute(() -> {
            try {
                TimeUnit.MILLISECONDS.sleep(AIR_DELAY_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            report.run();
        });
    }
}
