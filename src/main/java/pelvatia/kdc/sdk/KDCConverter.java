/*
 * Conversions between the reader's bytes and Java values. Multi-byte numbers are big-endian (high
 * byte first). ToInt32Ex reads decimal text, the other ToInt methods binary bytes. Dates travel
 * as four bytes holding, from the high bits down, year - 2000 (6 bits), month (4), day (5), hour
 * (5), minute (6) and second (6). Bit numbers count from the least significant bit of byte
 * bitNumber / 8.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class KDCConverter {

    private KDCConverter() {
    }

    static byte[] To2ByteArray(short value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    static byte[] To4ByteArray(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /** Unsigned big-endian value of all the bytes; 0 for null. */
    static int ToInt(byte[] data) {
        int value = 0;
        if (data != null) {
            for (byte b : data) {
                value = (value << 8) | (b & 0xff);
            }
        }
        return value;
    }

    /** Big-endian value of the first four bytes at most; 0 for null or empty. */
    static int ToInt32(byte[] data) {
        if (data == null) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < data.length && i < 4; i++) {
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }

    /** Value of decimal text such as "12"; -1 when the bytes are missing or not a number. */
    static int ToInt32Ex(byte[] data) {
        if (data == null) {
            return -1;
        }
        try {
            return Integer.parseInt(new String(data).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** True when the first byte is 1 or the character '1'. */
    static boolean ToBoolean(byte[] data) {
        return data != null && data.length > 0 && (data[0] == 1 || data[0] == '1');
    }

    /** True when the first byte is the character given. */
    static boolean ToBoolean(byte[] data, char value) {
        return data != null && data.length > 0 && data[0] == value;
    }

    /** True when the first byte has a bit of the mask set. */
    static boolean ToBoolean(byte[] data, int mask) {
        return data != null && data.length > 0 && (data[0] & mask) != 0;
    }

    static String ToHexString(byte value) {
        return String.format(Locale.ENGLISH, "%02X", value & 0xff);
    }

    static String ToHexString(int value) {
        return Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    static String ToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(ToHexString(b));
        }
        return sb.toString();
    }

    /** Bytes of hexadecimal text, two digits a byte: "0A1F" gives 0x0A 0x1F. */
    static byte[] ASCIIHexString2HexArray(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    static byte[] HexString2HexBytes(String hex) {
        return ASCIIHexString2HexArray(hex);
    }

    /** The hexadecimal text, as ASCII bytes, of length bytes of data from offset. */
    static byte[] HexArray2ASCIIHexArray(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(ToHexString(data[i]));
        }
        return sb.toString().getBytes();
    }

    /** Binary of a hexadecimal text file; characters other than hex digits (line ends) are skipped. */
    static ArrayList<Byte> ConvertHexToBinary(byte[] hexText) {
        ArrayList<Byte> result = new ArrayList<>();
        int high = -1;
        for (byte b : hexText) {
            int digit = Character.digit((char) b, 16);
            if (digit < 0) {
                continue;
            }
            if (high < 0) {
                high = digit;
            } else {
                result.add((byte) ((high << 4) | digit));
                high = -1;
            }
        }
        return result;
    }

    static byte MakeByteFromBitNumber(int bitNumber) {
        return (byte) (1 << (bitNumber % 8));
    }

    static int ByteToUnsignedInt(byte value) {
        return value & 0xff;
    }

    static String ShowBitsForByte(byte value) {
        StringBuilder sb = new StringBuilder();
        for (int bit = 7; bit >= 0; bit--) {
            sb.append(((value >> bit) & 1) != 0 ? '1' : '0');
        }
        return sb.toString();
    }

    static byte[] DateTimeToFourBytes(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int value = ((c.get(Calendar.YEAR) - 2000) & 0x3f) << 26
                | (c.get(Calendar.MONTH) + 1) << 22
                | c.get(Calendar.DAY_OF_MONTH) << 17
                | c.get(Calendar.HOUR_OF_DAY) << 12
                | c.get(Calendar.MINUTE) << 6
                | c.get(Calendar.SECOND);
        return To4ByteArray(value);
    }

    /** The date of four bytes from DateTimeToFourBytes; null when fewer than four bytes. */
    static Date FourBytesToDateTime(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        int value = ToInt32(data);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + ((value >>> 26) & 0x3f), ((value >> 22) & 0xf) - 1, (value >> 17) & 0x1f,
                (value >> 12) & 0x1f, (value >> 6) & 0x3f, value & 0x3f);
        return c.getTime();
    }

    static Date ToDateTime(byte[] data) {
        return FourBytesToDateTime(data);
    }
}
