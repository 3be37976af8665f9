// Stand-in for the PM3 barcode scanner: the device on the other end of the Robolectric Bluetooth
// socket. It is bonded under its address and name, takes the frames the app writes (STX, LL, HL,
// group, counted bytes, LRC), answers each command with the link-level DLE ACK (0x10 0x06) and then,
// as the scanner does, with a response (group 82: CMD, PARA, result code, data, ETX, LRC): the battery
// query with its level, a setting command with result code 0 after keeping the value. A query it holds
// no data for gets the ACK alone. It records the notification ACKs (group 65) the app sends back, and
// sends barcode notifications (group 78, NID 1) or plain text as a scan.
package bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class Pm3Device {
    public final String address;
    public final String name;
    /** Battery level in percent, as the battery query answers it. */
    public volatile int battery = 87;
    /** Each command frame taken, as group, CMD, PARA. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Each notification ACK taken from the app, as NID and result code. */
    public final List<String> acknowledged = new CopyOnWriteArrayList<>();
    /** Values of the setting commands taken, by CMD and PARA. */
    public final Map<String, byte[]> settings = new ConcurrentHashMap<>();

    private final ShadowBluetoothSocket socket;
    private final OutputStream toApp;
    private final Thread reader;

    public Pm3Device(String address, String name) throws IOException {
        this.address = address;
        this.name = name;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands out one socket for every RFCOMM connect; this end is its far side.
        socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        toApp = socket.getInputStreamFeeder();
        reader = new Thread(this::readFrames, "Pm3Device");
        reader.setDaemon(true);
        reader.start();
    }

    /** A barcode notification frame (group 78, NID 1) holding the code. */
    public static byte[] barcodeFrame(byte[] code) {
        byte[] body = new byte[code.length + 1];
        body[0] = 1;
        System.arraycopy(code, 0, body, 1, code.length);
        return frame((byte) 78, body);
    }

    /** Sends the bytes as they are, in one write. */
    public synchronized void send(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    /** Sends a scanned code as a barcode notification. */
    public void scan(String code) throws IOException {
        send(barcodeFrame(code.getBytes()));
    }

    /** Hangs up: the app's read ends. */
    public void close() throws IOException {
        toApp.close();
        socket.getOutputStreamSink().close();
    }

    private void readFrames() {
        InputStream fromApp = socket.getOutputStreamSink();
        try {
            while (true) {
                int first = fromApp.read();
                if (first < 0) return;
                if (first != 2) continue; // the zero bytes the app writes before a frame
                byte[] head = readFully(fromApp, 3);
                int length = (head[0] & 0xFF) + (head[1] & 0xFF) * 256;
                byte[] rest = readFully(fromApp, length + 1);
                take(head[2], rest);
            }
        } catch (IOException e) {
            // the app's end was closed
        }
    }

    private void take(byte group, byte[] rest) throws IOException {
        if (group == 65) {
            acknowledged.add(rest[0] + "," + rest[1]);
            return;
        }
        commands.add(group + "," + rest[0] + "," + rest[1]);
        send(new byte[] {0x10, 0x06});
        byte[] value = Arrays.copyOfRange(rest, 2, rest.length - 2);
        if (rest[0] == 100 && rest[1] == 3) {
            respond(rest[0], rest[1], new byte[] {(byte) battery});
        } else if (value.length > 0) {
            settings.put(rest[0] + "," + rest[1], value);
            respond(rest[0], rest[1], new byte[0]);
        }
    }

    private void respond(byte cmd, byte para, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(cmd);
        body.write(para);
        body.write(0);
        body.write(data);
        send(frame((byte) 82, body.toByteArray()));
    }

    private static byte[] frame(byte group, byte[] body) {
        int length = body.length + 1;
        byte[] frame = new byte[length + 5];
        frame[0] = 2;
        frame[1] = (byte) length;
        frame[2] = (byte) (length >> 8);
        frame[3] = group;
        System.arraycopy(body, 0, frame, 4, body.length);
        frame[length + 3] = 3;
        for (int i = 1; i < length + 3; i++) frame[length + 4] ^= frame[i]; // LRC: LL through the byte before ETX
        return frame;
    }

    private static byte[] readFully(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int read = 0; read < count; ) {
            int n = in.read(bytes, read, count - read);
            if (n < 0) throw new IOException("closed");
            read += n;
        }
        return bytes;
    }
}
