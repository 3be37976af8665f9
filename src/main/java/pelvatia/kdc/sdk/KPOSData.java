/*
 * An unsolicited frame of a POS reader: 0x02, 0x45 (event), the two-byte frame length, four
 * reserved bytes, the two-byte event code, the event data, and the CRC16 of every byte before it.
 * ParseData checks the frame and takes the event code and data out of it.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;

public class KPOSData {

    private static final int EVENT_CODE_OFFSET = KPOSConstantsPrivate.KPOS.HEADER_LENGTH;
    private static final int DATA_OFFSET = EVENT_CODE_OFFSET + KPOSConstantsPrivate.KPOS.COMMAND_CODE_LENGTH;

    private final byte[] frame;
    private int eventCode;
    private byte[] eventData;

    KPOSData(byte[] buffer, int length) {
        this.frame = Arrays.copyOf(buffer, length);
    }

    /**
     * True for a whole event frame with a valid CRC; the event code and data are then set.
     */
    boolean ParseData() {
        if (frame.length < DATA_OFFSET + KPOSConstantsPrivate.KPOS.CRC_LENGTH
                || frame[0] != KPOSConstantsPrivate.KPOS.HEADER_STX
                || frame[1] != KPOSConstantsPrivate.KPOS.HEADER_EVT
                || KDCConverter.ToInt(Arrays.copyOfRange(frame, 2, 4)) != frame.length) {
            return false;
        }
        KDCBuffer buffer = new KDCBuffer(frame.length);
        buffer.put(frame, 0, 0, frame.length);
        if (!buffer.isCRC16Valid()) {
            return false;
        }
        eventCode = KDCConverter.ToInt(Arrays.copyOfRange(frame, EVENT_CODE_OFFSET, DATA_OFFSET));
        eventData = Arrays.copyOfRange(frame, DATA_OFFSET, frame.length - KPOSConstantsPrivate.KPOS.CRC_LENGTH);
        return true;
    }
}
