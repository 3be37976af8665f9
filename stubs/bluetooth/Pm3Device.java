// Stand-in for the PM3 barcode scanner: the device on the other end of the Robolectric Bluetooth
// socket. It is bonded under its address and name, takes the frames the app writes (STX, LL, HL,
// group, counted bytes, LRC), answers each command with the link-level DLE ACK (0x10 0x06) and then,
// as the scanner does, with a response (group 82: CMD, PARA, result code, data, ETX, LRC): a query with
// the value it holds (its identity in `answers`, its battery level, the count of its stored barcodes),
// any other command with result code 0 after keeping its value. It has no NFC reader, so NFC commands
// get the ACK alone. It sends its stored barcodes (NID 3, then the end NID 4) when asked, forgets them
// on a memory reset, records the notification ACKs (group 65) the app sends back, and sends barcode
// notifications (group 78, NID 1) or plain text as a scan. A frame whose ETX is not where its length
// bytes put it is not taken (no ACK), nor are the next `unheard` command frames (lost on the air).
package bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
    /** What the queries for its identity answer, by CMD and PARA. */
    public final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /** Barcodes kept in its memory. */
    public final List<String> stored = new CopyOnWriteArrayList<>();
    /** How many of the next command frames do not reach it. */
    public volatile int unheard;

    private final ShadowBluetoothSocket socket;
    private final OutputStream toApp;
    private final Thread reader;

    public Pm3Device(String address, String name) throws IOException {
        this.address = address;
        this.name = name;
        answers.put("32,11", address.getBytes()); // Bluetooth MAC address
        answers.put("32,12", "1.0".getBytes()); // Bluetooth firmware
        answers.put("100,4", "1.0".getBytes()); // device firmware
        answers.put("100,5", ("SN" + address.replace(":", "")).getBytes()); // device serial number
        answers.put("100,14", new byte[] {4}); // scan engine type
        answers.put("106,2", ("SE" + address.replace(":", "")).getBytes()); // scanner serial number
        answers.put("106,4", "PM3".getBytes()); // part number
        answers.put("106,6", ("BD" + address.replace(":", "")).getBytes()); // board serial number
        answers.put("96,2", new byte[] {0x03, (byte) 0xE8}); // free memory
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
        return frame((byte) 78, concat(new byte[] {1}, code));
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
                if (rest[length - 1] == 3) take(head[2], rest);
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
        if (unheard > 0) {
            unheard--;
            return;
        }
        commands.add(group + "," + rest[0] + "," + rest[1]);
        send(new byte[] {0x10, 0x06});
        String key = rest[0] + "," + rest[1];
        byte[] value = Arrays.copyOfRange(rest, 2, rest.length - 2);
        if (rest[0] >= 64 && rest[0] <= 70) {
            return; // NFC
        } else if (key.equals("100,3")) {
            respond(rest, new byte[] {(byte) battery});
        } else if (key.equals("96,1")) {
            respond(rest, new byte[] {(byte) (stored.size() >> 8), (byte) stored.size()});
        } else if (answers.containsKey(key)) {
            respond(rest, answers.get(key));
        } else {
            if (value.length > 0) settings.put(key, value);
            respond(rest, new byte[0]);
            if (key.equals("96,3")) stored.clear(); // memory reset
            if (key.equals("108,3")) { // all stored barcodes, then the end
                for (String code : stored) send(frame((byte) 78, concat(new byte[] {3}, code.getBytes())));
                send(frame((byte) 78, new byte[] {4}));
            }
        }
    }

    private void respond(byte[] command, byte[] data) throws IOException {
        send(frame((byte) 82, concat(new byte[] {command[0], command[1], 0}, data)));
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] both = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, both, head.length, tail.length);
        return both;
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
