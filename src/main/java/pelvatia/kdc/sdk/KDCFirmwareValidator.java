/*
 * Parses and checks the 128-byte header in front of a firmware body, which holds signature, type,
 * version and build strings, a length and a CRC. validate accepts an image only when its signature
 * starts with "$$KOAM$BIN$$" and the CRC16 of everything after the header equals the stored CRC.
 */
package pelvatia.kdc.sdk;

public class KDCFirmwareValidator {
    private static final int SIGNATURE_SIZE = 24;
    private static final int TYPE_SIZE = 12;
    private static final int VERSION_SIZE = 24;
    private static final int BUILD_SIZE = 12;
    private static final int LENGTH_SIZE = 4;
    private static final int CRC_SIZE = 4;
    private static final int HEADER_SIZE = 128;
    private static final String SIGNATURE = "$$KOAM$BIN$$";

    private static final int SIGNATURE_OFFSET = 0;
    /**
     * Layout: signature at bytes 0-23, type 24-35, version 36-59, build 60-71, length 72-75, and
     * the CRC in the last four header bytes; bytes 76-123 are never read.
     */
    private static final int TYPE_OFFSET = SIGNATURE_OFFSET + SIGNATURE_SIZE;
    private static final int VERSION_OFFSET = TYPE_OFFSET + TYPE_SIZE;
    private static final int BUILD_OFFSET = VERSION_OFFSET + VERSION_SIZE;
    private static final int LENGTH_OFFSET = BUILD_OFFSET + BUILD_SIZE;
    private static final int CRC_OFFSET = HEADER_SIZE - CRC_SIZE;

    private static int toInt32(byte[] firmware) {
        // Little-endian: bytes 10 27 00 00 (hex) give 0x2710 = 10000.
        return (firmware[0] & 0xff) + ((firmware[1] & 0xff) << 8) + ((firmware[2] & 0xff) << 16) + ((firmware[3] & 0xff) << 24);
    }

    String getSignature(byte[] firmware) {
        byte[] signature = new byte[SIGNATURE_SIZE];
        System.arraycopy(firmware, SIGNATURE_OFFSET, signature, 0, SIGNATURE_SIZE);

        // trim strips characters up to U+0020, zero bytes included, so a NUL-padded field yields
        // only its text; the bytes are decoded with the platform default charset.
        return new String(signature).trim();
    }

    public String GetType(byte[] firmware) {
        byte[] p = null;

        // Requires the whole type field (36 bytes); shorter or null input gives null, not an
        // exception.
        if (firmware != null && firmware.length >= (VERSION_OFFSET)) {
            p = new byte[TYPE_SIZE];
            System.arraycopy(firmware, TYPE_OFFSET, p, 0, TYPE_SIZE);
        }

        String type = null;
        if (p != null) {
            type = (new String(p)).trim();
        }
        return type;
    }

    public String GetVersion(byte[] firmware) {
        byte[] p = null;

        if (firmware != null && firmware.length >= (BUILD_OFFSET)) {
            p = new byte[VERSION_SIZE];
            System.arraycopy(firmware, VERSION_OFFSET, p, 0, VERSION_SIZE);
        }

        String version = null;
        if (p != null) {
            version = (new String(p)).trim();
        }
        return version;
    }

    public String GetBuildVersion(byte[] firmware) {
        byte[] p = null;

        if (firmware != null && firmware.length >= (LENGTH_OFFSET)) {
            p = new byte[BUILD_SIZE];
            System.arraycopy(firmware, BUILD_OFFSET, p, 0, BUILD_SIZE);
        }

        String build = null;
        if (p != null) {
            build = (new String(p)).trim();
        }
        return build;
    }

    /**
     * Has no bounds check, so the image must be at least 76 bytes long.
     */
    int getLength(byte[] firmware) {
        byte[] intBuf = new byte[LENGTH_SIZE];
        System.arraycopy(firmware, LENGTH_OFFSET, intBuf, 0, LENGTH_SIZE);

        return toInt32(intBuf);
    }

    int getCRC(byte[] firmware) {
        byte[] intBuf = new byte[CRC_SIZE];
        System.arraycopy(firmware, CRC_OFFSET, intBuf, 0, CRC_SIZE);

        return toInt32(intBuf);
    }

    byte[] getFirmware(byte[] firmware) {
        // Input shorter than 128 bytes gives a negative array size and throws, so callers check
        // the length first.
        byte[] firmwareBytes = new byte[firmware.length - HEADER_SIZE];
        System.arraycopy(firmware, HEADER_SIZE, firmwareBytes, 0, firmwareBytes.length);

        return firmwareBytes;
    }

    public boolean validate(byte[] firmwareData) {
        boolean isValid = false;

        if (firmwareData != null && firmwareData.length > HEADER_SIZE) {
            byte[] firmware = getFirmware(firmwareData);
            String signature = getSignature(firmwareData);
            // The cast to short keeps the low 16 bits, so bytes 126 and 127 never affect the
            // comparison.
            short crc = (short)getCRC(firmwareData);       /* at CRC_OFFSET -> 124 (0x7c) */

            if (signature.startsWith(SIGNATURE)) {
                short calcCrc = KDCUtils.CalculateCRC16(firmware, firmware.length);

                if (calcCrc == crc) {
                    isValid = true;
                }
            }
        }

        return isValid;
    }
}
