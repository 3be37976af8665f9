/*
 * Streams a firmware image to a KDC, BLE or UHF target through numbered download commands, with
 * the packet size set by the device. downloadToDevice sends IX to enter download mode, then
 * command 1 with the target and image length, then command 2 for each packet tagged with its page
 * number, and finally command 3. Each download command returns a result code that must be zero for
 * the transfer to go on. The listener hears preparation, start, per-page progress, completion or
 * error 62976. The helpers use the weakly held agent directly, so it must stay reachable for the
 * whole download.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.Arrays;

class KDCFirmwareDownloaderV2 implements KDCDownloader {
    private static final String TAG = "KDCFirmwareDownloaderV2";

    /**
     * One of TARGET_KDC, TARGET_BLE or TARGET_UHF, sent as the first byte of the start payload.
     */
    private int target = TARGET_KDC;
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<KDCConnectionAgent>(null);
    private KDCDownloadListener downloadListener;

    private static final int DOWNLOAD_RETRY_MAX_COUNT = 3;

    static final int TARGET_KDC = 0;
    static final int TARGET_BLE = 1;
    static final int TARGET_UHF = 2;

    KDCFirmwareDownloaderV2(int target) {
        this.target = target;
    }

    @Override
    public void setConnectionAgent(KDCConnectionAgent agent) {
        this.wrConnectionAgent = new WeakReference<KDCConnectionAgent>(agent);
    }

    @Override
    public void setDownloadListener(KDCDownloadListener listener) {
        this.downloadListener = listener;
    }

    @Override
    public void dispose() {
        this.downloadListener = null;
    }

    @Override
    public void downloadToDevice(byte[] firmwareData) {
        if (downloadListener != null) {
            downloadListener.onPrepare();
        }

        boolean canDownload = this.EnterDownloadMode();
        if (canDownload == false) {
            if (downloadListener != null) {
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
            }
            return;
        }

        KDCDownloadResult result = this.StartDownload(target, firmwareData.length);

        int packetSize = result.getPacketSize();

        int statusCode = result.getResultCode();
        // A missing reply leaves the packet size at 0, so that case fails here just as a nonzero
        // result code does.
        if (statusCode != 0 || packetSize <= 0) {
            if (downloadListener != null) {
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
            }
            return;
        }

        byte[] packetData = new byte[packetSize];
        // Number of full packets: 10000 bytes with 512-byte packets gives 19 (pages 0 to 18), and
        // progress is reported out of 19.
        int lastPageNumber = firmwareData.length / packetSize;

        if (downloadListener != null) {
            downloadListener.onStart();
        }

        KDCDownloadResult packetResult;

        int currentPage = 0;
        int downloadErrorCount = 0;
        int downloadFailureResultCode = 0;

        // A failed packet is resent with the same page number. The error count resets on success,
        // so only three consecutive failures abort.
        while (currentPage < lastPageNumber) {
            System.arraycopy(firmwareData, (currentPage * packetSize), packetData, 0, packetData.length);
            packetResult = this.SendDownloadData(packetData, currentPage);

            statusCode = packetResult.getResultCode();
            if (statusCode == 0) {
                downloadErrorCount = 0;

                if (downloadListener != null) {
                    downloadListener.onStatus(lastPageNumber, currentPage + 1);
                }

                currentPage++;
            } else {
                downloadErrorCount++;

                if (downloadErrorCount >= DOWNLOAD_RETRY_MAX_COUNT) {
                    downloadFailureResultCode = KDCConstants.RCODE_DOWNLOAD_ERROR;
                    if (downloadListener != null) {
                        downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
                    }
                    break;
                }
            }
        }

        if (downloadFailureResultCode != 0) {
            return;
        }

        // last part
        int remainingSize = firmwareData.length % packetSize;
        // The tail goes out as page lastPageNumber, zero-padded to the full packet size; in the
        // example that is 272 bytes plus 240 zeros, sent as page 19. It is resent like the full
        // packets, and three failures abort before the end command.
        if (remainingSize > 0) {
            Arrays.fill(packetData, (byte)0x00);
            System.arraycopy(firmwareData, (lastPageNumber * packetSize), packetData, 0, remainingSize);

            do {
                packetResult = this.SendDownloadData(packetData, currentPage);
                statusCode = packetResult.getResultCode();
            } while (statusCode != 0 && ++downloadErrorCount < DOWNLOAD_RETRY_MAX_COUNT);
            if (statusCode != 0) {
                if (downloadListener != null) {
                    downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
                }
                return;
            }
        }

        // end download
        packetResult = this.EndDownload();
        // Only the end command's result code decides between onFinish and onError.
        statusCode = packetResult.getResultCode();
        if (statusCode == 0) {
            if (downloadListener != null) {
                downloadListener.onFinish();
            }
        } else {
            if (downloadListener != null) {
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
            }
        }
    }

    private KDCCommandResult execCommand(KDCCommand command) {
        KDCConnectionAgent agent = wrConnectionAgent.get();

        if (agent == null) {
            return new KDCCommandResult(command);
        }

        return agent.execCommand(command);
    }

    private boolean EnterDownloadMode() {
        KDCCommand command = new KDCCommand("IX");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    private KDCDownloadResult StartDownload(int target, int dataSize) {
        KDCDownloadResult result = new KDCDownloadResult();

        KDCConnectionAgent agent = wrConnectionAgent.get();

        // Start payload: the target byte, the four bytes of the image length from To4ByteArray,
        // and a trailing zero.
        byte[] payload = new byte[6];
        Arrays.fill(payload, (byte)0x00);
        payload[0] = (byte)target;
        byte[] arr = KDCConverter.To4ByteArray(dataSize);
        System.arraycopy(arr, 0, payload, 1, arr.length);
        payload[5] = 0;

        KDCDownloadCommand command = new KDCDownloadCommand(1, payload);
        command.setDelayTime(0);

        KDCDownloadCommandResult cmdResult = agent.execDownloadCommand(command);
        byte[] responseBytes = cmdResult.getResponseData();

        if (responseBytes != null) {
            // packet size: 2 bytes at offset 2 of the response
            byte[] packetTailBytes = new byte[2];
            // The reply must be at least 4 bytes long for this copy.
            System.arraycopy(responseBytes, 2, packetTailBytes, 0, 2);

            result.setPacketSize(KDCConverter.ToInt(packetTailBytes));
        }

        result.setResultCode(cmdResult.getResultCode());

        return result;
    }

    private KDCDownloadResult SendDownloadData(byte[] packetData, int packetNumber) {
        KDCDownloadResult result = new KDCDownloadResult();

        KDCConnectionAgent agent = wrConnectionAgent.get();

        // The payload is the page number as two bytes, then the packet; the cast to short keeps
        // only the low 16 bits of the page number.
        byte[] payload = new byte[packetData.length + 2];
        byte[] arr = KDCConverter.To2ByteArray((short)packetNumber);
        System.arraycopy(arr, 0, payload, 0, arr.length);
        System.arraycopy(packetData, 0, payload, arr.length, packetData.length);

        KDCDownloadCommand command = new KDCDownloadCommand(2, payload);
        command.setDelayTime(0);

        KDCDownloadCommandResult cmdResult = agent.execDownloadCommand(command);
        byte[] responseBytes = cmdResult.getResponseData();

        if (responseBytes != null) {
            // sequence number: 2 bytes at offset 2 of the response
            byte[] packetTailBytes = new byte[2];
            System.arraycopy(responseBytes, 2, packetTailBytes, 0, 2);

            // Stored for the caller; downloadToDevice checks only the result code.
            result.setSequenceNumber(KDCConverter.ToInt(packetTailBytes));
        }

        result.setResultCode(cmdResult.getResultCode());

        return result;
    }

    private KDCDownloadResult EndDownload() {
        KDCDownloadResult result = new KDCDownloadResult();

        KDCConnectionAgent agent = wrConnectionAgent.get();

        // The end command carries six zero bytes.
        byte[] payload = new byte[6];
        Arrays.fill(payload, (byte)0x00);

        KDCDownloadCommand command = new KDCDownloadCommand(3, payload);
        command.setDelayTime(0);

        KDCDownloadCommandResult cmdResult = agent.execDownloadCommand(command);

        result.setResultCode(cmdResult.getResultCode());

        return result;
    }
}
