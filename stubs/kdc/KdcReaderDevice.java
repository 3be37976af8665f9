/*
 * Stand-in for a KDC barcode reader, whatever the link: bytes the app writes go in through
 * receive(), and what the reader answers comes out, so any transport (a Bluetooth socket, USB, LE)
 * can carry it. It answers the wake-up "W" (NUL bytes before it are the line's noise) and each
 * text command with its answer text, then ACK '@', or NAK '!' for a command it refuses. It answers
 * from its own small state: the serial number ("M"), the feature answer ("IC": model, then
 * features), the firmware ("V", "bTV"), the stored barcodes ("N" counts them as four bytes high
 * first, "E" erases them, "p<index>#" sends one as a scan packet, with no ACK), and the settings:
 * a value set ("...S<value>#") is the one read back ("...G"). A POS frame (0x02 0x51, length,
 * reserved bytes, command code, parameter, CRC-16 high byte first) is answered by a response frame
 * with result code 0 (or posResult's), a frame whose CRC is wrong by nothing. scanFrame(),
 * packet(), uhfListFrame() and posEventFrame() make what a reader sends by itself.
 */
package kdc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
        // a POS reader's wake-up "W"s may come in the same chunk as the frame after them
        for (int i = 0; i + 1 < bytes.length && (i == 0 || bytes[i - 1] == 'W' || bytes[i - 1] == 0); i++) {
            if (bytes[i] == 0x02 && bytes[i + 1] == 0x51) return answerPos(Arrays.copyOfRange(bytes, i, bytes.length));
        }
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
        if (text.matches("p[0-9]+#")) {
            int index = Integer.parseInt(text.substring(1, text.length() - 1));
            return index < stored.size() ? scanFrame(stored.get(index), CODE128) : answer.toByteArray();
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
        // a getter "...G" reads what its setter "...S" was given
        if (command.endsWith("G")) {
            value = state.get(command.substring(0, command.length() - 1));
            return value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1);
        }
        // a setter "...S<value>": which 'S' ends the name is not known, so each reading is kept
        for (int i = 1; i < command.length() - 1; i++) {
            if (command.charAt(i) == 'S') state.put(command.substring(0, i), withoutHash(command.substring(i + 1)));
        }
        return new byte[0];
    }

    private static String withoutHash(String value) {
        return value.endsWith("#") ? value.substring(0, value.length() - 1) : value;
    }

    /** The result code the reader gives a POS command (by its code); 0 when none is set. */
    public final Map<Integer, Integer> posResult = new ConcurrentHashMap<>();

    private byte[] answerPos(byte[] request) {
        int length = ((request[2] & 0xff) << 8) | (request[3] & 0xff);
        if (request.length < length || crc16(request, length - 2) != (((request[length - 2] & 0xff) << 8) | (request[length - 1] & 0xff))) {
            return new byte[0];
        }
        int code = ((request[8] & 0xff) << 8) | (request[9] & 0xff);
        received.add(String.format("POS %04X", code));
        int result = posResult.getOrDefault(code, 0);
        return posFrame(0x53, code, new byte[] {(byte) (result >> 8), (byte) result});
    }

    /** A POS reader's event frame: 0x02 0x45, length, four reserved bytes, the event code, data, CRC. */
    public static byte[] posEventFrame(int eventCode, byte[] data) {
        return posFrame(0x45, eventCode, data);
    }

    private static byte[] posFrame(int type, int code, byte[] data) {
        int length = 12 + data.length;
        byte[] frame = new byte[length];
        frame[0] = 0x02;
        frame[1] = (byte) type;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[8] = (byte) (code >> 8);
        frame[9] = (byte) code;
        System.arraycopy(data, 0, frame, 10, data.length);
        int crc = crc16(frame, length - 2);
        frame[length - 2] = (byte) (crc >> 8);
        frame[length - 1] = (byte) crc;
        return frame;
    }

    /** CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF) of the first length bytes. */
    public static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * The packet a 2D reader sends for a read barcode: 0x03, a 3-byte length L, a 2-byte length P,
     * the symbology byte, the data, a 4-byte time stamp and one closing byte (P = data + 7,
     * L = P + 3).
     */
    public static byte[] scanFrame(String data, int symbology) {
        return packet(0x03, symbology, data.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * A data packet of a 2D reader: header (0x03, or 0xAA for NFC), the lengths, the type byte
     * (barcode symbology, 0x7E MSR, 0x3E GPS, 0x70-0x7D NFC tag), the data, time stamp, closing byte.
     */
    public static byte[] packet(int header, int type, byte[] bytes) {
        int p = bytes.length + 7;
        int l = p + 3;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(header);
        frame.write(l >> 16);
        frame.write(l >> 8);
        frame.write(l);
        frame.write(p >> 8);
        frame.write(p);
        frame.write(type);
        frame.writeBytes(bytes);
        frame.writeBytes(new byte[] {0x12, 0x34, 0x56, 0x78});
        frame.write(0);
        return frame.toByteArray();
    }

    /**
     * A UHF reader's tag list: 0x07, a 3-byte length L, the list's data type (0 EPC), then per tag
     * its length + 3, RSSI, two frequency bytes and the tag bytes; then one closing byte.
     */
    public static byte[] uhfListFrame(byte[]... tags) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(0);
        for (byte[] tag : tags) {
            list.write(tag.length + 3);
            list.writeBytes(new byte[] {(byte) 0xC8, 0x03, 0x60});
            list.writeBytes(tag);
        }
        int l = list.size() + 3;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x07);
        frame.write(l >> 16);
        frame.write(l >> 8);
        frame.write(l);
        frame.writeBytes(list.toByteArray());
        frame.write(0);
        return frame.toByteArray();
    }
}
