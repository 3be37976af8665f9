/*
 * Stand-in for a KDC reader's bootloaders, the far end of a firmware download (KDCReader's
 * DownloadFirmware), in front of the reader stand-in (KdcReaderDevice): receive() answers the
 * download's own commands and hands the reader the others. "IT" (KDC firmware, then "HH" starts
 * it), "IA" (interface controller) and "IP" (power delivery controller) enter page mode: each
 * packet (the download CRC of the rest, low byte first, 'W', the page number, low byte first, the
 * page) is checked and answered 'X', or 'C' when the CRC or its size is wrong; 'R' starts the new
 * firmware and ends the mode. "IX" enters frame mode (version 2): frames 0x02, length, code,
 * payload, CRC; start (1) is answered with the packet size, data (2) with its sequence number, end
 * (3) ends the mode, each after result code 0 (1 for a bad CRC, or for a data frame whose sequence
 * number is in failing). pages holds the data of each page written, in order.
 */
package kdc;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderBootloader {
    private static final int PACKET_SIZE = 256;

    public final List<byte[]> pages = new CopyOnWriteArrayList<>();
    /** Sequence numbers of the version 2 data frames the reader fails to write. */
    public final Set<Integer> failing = ConcurrentHashMap.newKeySet();
    private final KdcReaderDevice reader;
    private int pageSize;
    private boolean framed;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public ReaderBootloader(KdcReaderDevice reader) {
        this.reader = reader;
    }

    /** The answer to what the host wrote. */
    public byte[] receive(byte[] chunk) {
        byte[] answer = answer(chunk);
        return answer != null ? answer : reader.receive(chunk);
    }

    /** The bootloader's answer, or null when the bytes are no part of a download. */
    private synchronized byte[] answer(byte[] chunk) {
        String text = new String(chunk);
        if (pageSize == 0 && !framed) {
            switch (text) {
                case "IT": case "IP": pageSize = 256; return new byte[] { '@' };
                case "IA": pageSize = 128; return new byte[] { '@' };
                case "IX": framed = true; return new byte[] { '@' };
                default: return null;
            }
        }
        if (pending.size() == 0 && text.equals("HH")) {
            return new byte[] { '@' };
        }
        pending.write(chunk, 0, chunk.length);
        byte[] data = pending.toByteArray();
        return framed ? frame(data) : packet(data);
    }

    private byte[] packet(byte[] data) {
        if (data.length < 5 + pageSize) {
            return new byte[0];
        }
        pending.reset();
        short crc = crc(data, 2, data.length);
        if (data.length != 5 + pageSize || data[0] != (byte) crc || data[1] != (byte) (crc >> 8)) {
            return new byte[] { 'C' };
        }
        if (data[2] == 'R') {
            pageSize = 0;
            return new byte[0];
        }
        pages.add(Arrays.copyOfRange(data, 5, data.length));
        return new byte[] { 'X' };
    }

    private byte[] frame(byte[] data) {
        if (data.length < 3 || data.length < ((data[1] & 0xff) << 8 | (data[2] & 0xff)) + 5) {
            return new byte[0];
        }
        pending.reset();
        short crc = crc(data, 0, data.length - 2);
        if (data[data.length - 2] != (byte) crc || data[data.length - 1] != (byte) (crc >> 8)) {
            return reply(1, 0);
        }
        switch (data[3]) {
            case 1:
                return reply(0, PACKET_SIZE);
            case 2:
                int sequence = (data[4] & 0xff) << 8 | (data[5] & 0xff);
                if (failing.contains(sequence)) {
                    return reply(1, sequence);
                }
                pages.add(Arrays.copyOfRange(data, 6, data.length - 2));
                return reply(0, sequence);
            default:
                framed = false;
                return reply(0, 0);
        }
    }

    private static byte[] reply(int resultCode, int value) {
        byte[] frame = { 0x02, 0, 4, (byte) (resultCode >> 8), (byte) resultCode, (byte) (value >> 8), (byte) value, 0, 0 };
        short crc = crc(frame, 0, 7);
        frame[7] = (byte) crc;
        frame[8] = (byte) (crc >> 8);
        return frame;
    }

    /** The download CRC (CRC-16/ARC) of data[start] up to data[end]. */
    private static short crc(byte[] data, int start, int end) {
        int crc = 0;
        for (int i = start; i < end; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return (short) crc;
    }
}
