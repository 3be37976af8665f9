/*
 * The answer to a KDCCommand: whether the reader acknowledged it, and the bytes it sent before
 * the acknowledgement (null when none), also readable as text.
 */
package pelvatia.kdc.sdk;

class KDCCommandResult {

    private final KDCCommand _command;
    private boolean _status;
    private byte[] _rawResult;

    KDCCommandResult(KDCCommand command) {
        _command = command;
    }

    void setStatus(boolean status) {
        _status = status;
    }

    boolean getStatus() {
        return _status;
    }

    void setRawResult(byte[] rawResult) {
        _rawResult = rawResult;
    }

    byte[] getRawResult() {
        return _rawResult;
    }

    String getResult() {
        return (_rawResult == null) ? null : new String(_rawResult);
    }
}
