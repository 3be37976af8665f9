/*
 * Carries one download command's outcome: a result code (it starts nonzero, so an unset result
 * reads as failure where zero means success), a packet size and a sequence number.
 */
package pelvatia.kdc.sdk;

class KDCDownloadResult {
    private int retCode = KDCConstants.RCODE_DOWNLOAD_NO_RESPONSE;
    private int packetSize;
    private int sequenceNumber;

    int getResultCode() {
        return retCode;
    }

    void setResultCode(int code) {
        this.retCode = code;
    }

    int getPacketSize() {
        return packetSize;
    }

    void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
