/*
 * Stand-in for a KDC barcode reader, whatever the link: bytes the app writes go in through
 * receive(), and what the reader answers comes out, so any transport (a Bluetooth socket, USB, LE)
 * can carry it. It answers the wake-up "W" (NUL bytes before it are the line's noise) and each
 * text command with its answer text, then ACK '@', or NAK '!' for a command it refuses. It answers
 * from its own small state: the serial number ("M"), the feature answer ("IC": model, then
 * features), the firmware ("V", "bTV"), the stored barcodes ("N" counts them as four bytes high
 * first, "E" erases them), and the settings: a value set is the one read back. scanFrame() makes
 * the packet a 2D reader sends for a read barcode.
 */
package kdc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class KdcReaderDevice {
    public static final byte ACK = '@';
    public static final byte NAK = '!';
    /** Code 128, the symbology byte of scanFrame. */
    public static final int CODE128 = 27;

    /** Each command as it came, NUL bytes left out. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Barcodes kept in the reader's memory. */
    public final List<String> stored = new CopyOnWriteArrayList<>();
    /** Commands answered with NAK. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();
    /** The reader's answers and settings by the command that reads them ("M", "IC", "V", ...). */
    public final Map<String, String> state = new ConcurrentHashMap<>();

    public KdcReaderDevice(String serialNumber, String features) {
        state.put("M", serialNumber);
        state.put("IC", features);
        state.put("V", "1.00");
        state.put("bTV", "1.00");
    }

    /** The reader's answer to the bytes the app wrote (empty when none is due). */
    public synchronized byte[] receive(byte[] bytes) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        for (byte b : bytes) {
            if (b != 0) command.write(b);
        }
        if (command.size() == 0) return new byte[0];
        String text = new String(command.toByteArray(), StandardCharsets.ISO_8859_1);
        received.add(text);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (refused.contains(text)) {
            answer.write(NAK);
            return answer.toByteArray();
        }
        answer.writeBytes(answer(text));
        answer.write(ACK);
        return answer.toByteArray();
    }

    private byte[] answer(String command) {
        switch (command) {
            case "W":
                return new byte[0];
            case "N":
                int count = stored.size();
                return new byte[] {(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count};
            case "E":
                stored.clear();
                return new byte[0];
        }
        String value = state.get(command);
        if (value != null) return value.getBytes(StandardCharsets.ISO_8859_1);
        // a setting: its value (the closing '#' left out) is kept under the command that reads it
        for (Map.Entry<String, String> pair : SETTERS.entrySet()) {
            if (command.startsWith(pair.getKey()) && command.length() > pair.getKey().length()) {
                String setting = command.substring(pair.getKey().length());
                state.put(pair.getValue(), setting.endsWith("#") ? setting.substring(0, setting.length() - 1) : setting);
                return new byte[0];
            }
        }
        return new byte[0];
    }

    /** Setter command -> the command that reads the setting back. */
    private static final Map<String, String> SETTERS = Map.of("w", "dataFormat");

    /**
     * The packet a 2D reader sends for a read barcode: 0x03, a 3-byte length L, a 2-byte length P,
     * the symbology byte, the data, a 4-byte time stamp and one closing byte (P = data + 7,
     * L = P + 3).
     */
    public static byte[] scanFrame(String data, int symbology) {
        byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
        int p = bytes.length + 7;
        int l = p + 3;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x03);
        frame.write(l >> 16);
        frame.write(l >> 8);
        frame.write(l);
        frame.write(p >> 8);
        frame.write(p);
        frame.write(symbology);
        frame.writeBytes(bytes);
        frame.writeBytes(new byte[] {0x12, 0x34, 0x56, 0x78});
        frame.write(0);
        return frame.toByteArray();
    }
}
