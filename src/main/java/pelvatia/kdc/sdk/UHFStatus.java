/*
 * Outcome of a UHF command: the module's error code (0 for success) and the tag data format the
 * answers are read in, binary unless said otherwise.
 */
package pelvatia.kdc.sdk;

public class UHFStatus {

    private int errorCode;
    private KDCConstants.UHFDataFormat uhfDataFormat = KDCConstants.UHFDataFormat.BINARY;

    public int GetErrorCode() {
        return errorCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        return uhfDataFormat;
    }
}
