/*
 * Downloads a firmware image to a controller of the reader through the download agent, page by
 * page, in the packets KDCFirmwareDownloader sends: the enter command puts the controller into its
 * bootloader, then each page goes out as the CRC (CalculateCRC16ForDownload of the rest, low byte
 * first), 'W', the page number (low byte first) and the page data, the last page padded with
 * zeros; a last packet 'R' of the same size with the next page number and no data starts the new
 * firmware, without waiting. The controller answers 'X' (written) or 'C' / 'O' (failed), as the
 * download agent reads them. Chosen where nothing in the files shows it: no start command after
 * the enter command, and a failed page sent again up to three times in a row. Progress and
 * failures reach the listener: 62977 without an agent, 62978 without data, 62976 when the
 * controller refuses.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.Arrays;

abstract class KDCPageDownloader implements KDCDownloader {

    private static final int RETRY_COUNT = 3;

    private final String enterCommand;
    private final int pageSize;
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<KDCConnectionAgent>(null);
    private KDCDownloadListener downloadListener;

    KDCPageDownloader(String enterCommand, int pageSize) {
        this.enterCommand = enterCommand;
        this.pageSize = pageSize;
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
        KDCConnectionAgent agent = wrConnectionAgent.get();
        if (agent == null) {
            onError(KDCConstants.RCODE_DOWNLOAD_INVALID_STATE);
            return;
        }
        if (firmwareData == null || firmwareData.length == 0) {
            onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            return;
        }
        if (downloadListener != null) {
            downloadListener.onPrepare();
        }
        if (!agent.execCommand(new KDCCommand(enterCommand)).getStatus()) {
            onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
            return;
        }
        if (downloadListener != null) {
            downloadListener.onStart();
        }

        int totalPages = (firmwareData.length + pageSize - 1) / pageSize;
        int failures = 0;
        for (int page = 0; page < totalPages; ) {
            byte[] data = Arrays.copyOfRange(firmwareData, page * pageSize, (page + 1) * pageSize);
            if (agent.execCommand(packet('W', page, data)).getStatus()) {
                failures = 0;
                page++;
                if (downloadListener != null) {
                    downloadListener.onStatus(totalPages, page);
                }
            } else if (++failures > RETRY_COUNT) {
                onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
                return;
            }
        }

        agent.execCommandNoWait(packet('R', totalPages, new byte[pageSize]));
        if (downloadListener != null) {
            downloadListener.onFinish();
        }
    }

    private KDCCommand packet(char type, int page, byte[] data) {
        byte[] buffer = new byte[5 + data.length];
        buffer[2] = (byte) type;
        buffer[3] = (byte) (page % 256);
        buffer[4] = (byte) (page / 256);
        System.arraycopy(data, 0, buffer, 5, data.length);
        short crc = KDCUtils.CalculateCRC16ForDownload(buffer, 2, buffer.length);
        buffer[0] = (byte) crc;
        buffer[1] = (byte) (crc >> 8);
        return new KDCCommand(buffer).setDelayTime(0).setWakeupNeeded(false);
    }

    private void onError(int errorCode) {
        if (downloadListener != null) {
            downloadListener.onError(errorCode);
        }
    }
}
