/*
 * The two CRC16s of the reader's protocols. CalculateCRC16 (POS frames, firmware images) is
 * CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, most significant bit first.
 * CalculateCRC16ForDownload (download packets) is CRC-16/ARC: polynomial 0x8005 reflected
 * (0xA001), initial value 0, least significant bit first.
 */
package pelvatia.kdc.sdk;

class KDCUtils {

    private KDCUtils() {
    }

    static short CalculateCRC16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
        }
        return (short) crc;
    }

    /**
     * CRC of data[start] up to, not including, data[end].
     */
    static short CalculateCRC16ForDownload(byte[] data, int start, int end) {
        int crc = 0;
        for (int i = start; i < end; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? ((crc >>> 1) ^ 0xA001) : (crc >>> 1);
            }
        }
        return (short) crc;
    }
}
