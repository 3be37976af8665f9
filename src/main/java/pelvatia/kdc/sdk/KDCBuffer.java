/*
 * A fixed-capacity receive buffer. put past the capacity drops the byte. The CRC checks take the
 * last two bytes as the CRC of every byte before them: isCRC16Valid for POS frames (CRC16, high
 * byte first, as KPOSCommand writes it), isCRC16ForDownloadValid for download frames
 * (CRC16ForDownload, low byte first, as KDCDownloadCommand writes it).
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;

class KDCBuffer {

    private final byte[] buffer;
    private int size;

    KDCBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    synchronized void put(byte value) {
        if (size < buffer.length) {
            buffer[size++] = value;
        }
    }

    /**
     * Copies length bytes of src from srcIndex to position destIndex of this buffer, as many as
     * fit; the size becomes the end of the copied bytes.
     */
    synchronized void put(byte[] src, int srcIndex, int destIndex, int length) {
        int count = Math.min(length, buffer.length - destIndex);
        System.arraycopy(src, srcIndex, buffer, destIndex, count);
        size = destIndex + count;
    }

    synchronized byte get(int index) {
        return buffer[index];
    }

    synchronized byte[] get(int start, int length) {
        if (start < 0 || length < 0 || start + length > size) {
            return null;
        }
        return Arrays.copyOfRange(buffer, start, start + length);
    }

    synchronized int size() {
        return size;
    }

    synchronized void clear() {
        size = 0;
    }

    synchronized boolean isCRC16Valid() {
        if (size < 3) {
            return false;
        }
        short crc = KDCUtils.CalculateCRC16(buffer, size - 2);
        return buffer[size - 2] == (byte) (crc >> 8) && buffer[size - 1] == (byte) crc;
    }

    synchronized boolean isCRC16ForDownloadValid() {
        if (size < 3) {
            return false;
        }
        short crc = KDCUtils.CalculateCRC16ForDownload(buffer, 0, size - 2);
        return buffer[size - 2] == (byte) crc && buffer[size - 1] == (byte) (crc >> 8);
    }
}
