/*
 * The answer frame to a KPOSCommand. Its result code is the two bytes at offset 10 (after header,
 * length, reserved bytes and command code); a missing or short frame gives 1.
 */
package pelvatia.kdc.sdk;

class KPOSCommandResult {

    private static final int RESULT_CODE_OFFSET = KPOSConstantsPrivate.KPOS.HEADER_LENGTH + KPOSConstantsPrivate.KPOS.COMMAND_CODE_LENGTH;

    private final KPOSCommand _command;
    private boolean _status;
    private byte[] _rawResult;

    KPOSCommandResult(KPOSCommand command) {
        _command = command;
    }

    void setStatus(boolean status) {
        _status = status;
    }

    void setRawResult(byte[] rawResult) {
        _rawResult = rawResult;
    }

    byte[] getRawResult() {
        return _rawResult;
    }

    int getResultCode() {
        if (_rawResult == null || _rawResult.length < RESULT_CODE_OFFSET + KPOSConstantsPrivate.KPOS.RESULT_CODE_LENGTH) {
            return 1;
        }
        return KDCConverter.ToInt(new byte[] { _rawResult[RESULT_CODE_OFFSET], _rawResult[RESULT_CODE_OFFSET + 1] });
    }
}
