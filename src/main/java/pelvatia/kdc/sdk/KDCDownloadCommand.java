/*
 * A frame of the version 2 firmware download: 0x02, the two-byte length of what follows up to the
 * CRC (the command code byte and the payload), the command code (1 start, 2 data, 3 end), the
 * payload, then KDCUtils.CalculateCRC16ForDownload of every byte before it, low byte first. The
 * reader answers with a frame of the same shape (KDCBuffer.isCRC16ForDownloadValid).
 */
package pelvatia.kdc.sdk;

class KDCDownloadCommand extends KDCCommand {

    private final int _commandCode;
    private final byte[] _payload;

    KDCDownloadCommand(int commandCode, byte[] payload) {
        _commandCode = commandCode;
        _payload = payload;
    }

    @Override
    byte[] getCommandBytes() {
        int size = 1 + _payload.length;
        byte[] frame = new byte[3 + size + 2];
        frame[0] = 0x02;
        System.arraycopy(KDCConverter.To2ByteArray((short) size), 0, frame, 1, 2);
        frame[3] = (byte) _commandCode;
        System.arraycopy(_payload, 0, frame, 4, _payload.length);
        short crc = KDCUtils.CalculateCRC16ForDownload(frame, 0, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc & 0xff);
        frame[frame.length - 1] = (byte) ((crc >> 8) & 0xff);
        return frame;
    }
}
