/*
 * The answer to a raw command sent with KDCReader.SendKDCCommand: the bytes the reader sent and
 * whether it acknowledged the command.
 */
package pelvatia.kdc.sdk;

public class KDCRawResult {

    private final byte[] rawData;
    private final boolean status;

    KDCRawResult(byte[] rawData, boolean status) {
        this.rawData = rawData;
        this.status = status;
    }
}
