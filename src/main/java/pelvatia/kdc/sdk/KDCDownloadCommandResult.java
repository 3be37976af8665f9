/*
 * The answer frame to a KDCDownloadCommand: 0x02, the two-byte length of the response, the
 * response, then the CRC. The response starts with a two-byte result code (0 for success) that
 * the command's own values (packet size, sequence number) follow. A missing frame gives
 * RCODE_DOWNLOAD_NO_RESPONSE.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;

class KDCDownloadCommandResult {

    private final KDCDownloadCommand _command;
    private boolean _status;
    private byte[] _rawResult;

    KDCDownloadCommandResult(KDCDownloadCommand command) {
        _command = command;
    }

    void setStatus(boolean status) {
        _status = status;
    }

    void setRawResult(byte[] rawResult) {
        _rawResult = rawResult;
    }

    byte[] getResponseData() {
        if (!_status || _rawResult == null || _rawResult.length < 5) {
            return null;
        }
        return Arrays.copyOfRange(_rawResult, 3, _rawResult.length - 2);
    }

    int getResultCode() {
        byte[] response = getResponseData();
        if (response == null || response.length < 2) {
            return KDCConstants.RCODE_DOWNLOAD_NO_RESPONSE;
        }
        return KDCConverter.ToInt(new byte[] { response[0], response[1] });
    }
}
