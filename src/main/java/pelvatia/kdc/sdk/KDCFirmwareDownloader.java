/*
 * Checks a raw firmware image, writes its data length and a CRC16 into its embedded header, then
 * streams it to the device page by page over the connection agent. downloadToDevice runs the whole
 * sequence: IT enters download mode, HH starts the transfer, each 256-byte page goes out as a
 * CRC-protected W packet, and a final R packet closes it without waiting for a reply. Progress and
 * failures reach the listener through onPrepare, onStart, onStatus, onFinish and onError. The
 * agent is held only weakly, so the caller must keep it alive for the whole download.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.Arrays;

class KDCFirmwareDownloader implements KDCDownloader {
    private static final String TAG = "KDCFirmwareDownloader";

    private String firmwareVersion;
    private String bootloaderVersion;
    /**
     * Weak, so this downloader never keeps the agent alive; once the agent is collected,
     * downloadToDevice reports error 62977.
     */
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<KDCConnectionAgent>(null);
    private KDCDownloadListener downloadListener;

    /**
     * Offset of the header, which must begin with the five bytes "$$KDC"; the 20 pages before it
     * (0x1400 / 256) are skipped when the bootloader need not be sent.
     */
    private static final int FIRMWARE_START = 0x1400;
    private static final int FIRMWARE_HEADER_SIZE = 16;
    private static final int INDICATOR_SIZE = 5;
    private static final int PAGE_SIZE = 256;
    private static final int DEFAULT_RETRY_COUNT = 3;

    /**
     * Budget for consecutive failures, shared across pages and reset to 3 when a download starts
     * and after every acknowledged page.
     */
    private int retryCount = DEFAULT_RETRY_COUNT;

    private static final int MAX_WAIT_TIME_START_COMMAND = 1000;

    KDCFirmwareDownloader(String firmwareVersion, String bootloaderVersion) {
        this.firmwareVersion = firmwareVersion;
        this.bootloaderVersion = bootloaderVersion;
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
            if (downloadListener != null) {
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_STATE);
            }
            return;
        }

        if (firmwareData == null) {
            if (downloadListener != null) {
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            }
            return;
        }

        int totalSize = firmwareData.length;
        // Counts pages, a partial last one included: a 6000-byte image gives 24, matching the
        // packets for offsets 0 to 5888. It counts from offset zero even when bootloader pages are
        // skipped.
        int totalPages = (firmwareData.length + PAGE_SIZE - 1) / PAGE_SIZE;

        // An image of 5136 bytes or fewer has nothing after the header and is rejected.
        int dataSize = totalSize - FIRMWARE_START - FIRMWARE_HEADER_SIZE;
        if (dataSize <= 0) {
            if (downloadListener != null) {
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            }
            return;
        }

        int startOffset = FIRMWARE_START + FIRMWARE_HEADER_SIZE;

        // Patching a copy leaves the caller's array unchanged.
        byte[] firmwareFile = new byte[totalSize];
        System.arraycopy(firmwareData, 0, firmwareFile, 0, totalSize);

        byte[] indicator = new byte[INDICATOR_SIZE];
        byte[] expectedIndicator = "$$KDC".getBytes();
        System.arraycopy(firmwareFile, FIRMWARE_START, indicator, 0, INDICATOR_SIZE);

        if (!Arrays.equals(indicator, expectedIndicator)) {
            if (downloadListener != null) {
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            }
            return;
        }

        // update footer (length and crc)
        short crc = KDCUtils.CalculateCRC16ForDownload(firmwareFile, startOffset, totalSize);

        // The length goes into header bytes 8 to 11 and the CRC into bytes 12 and 13, low byte
        // first. These bytes lie before startOffset, so writing them after the CRC is computed
        // does not change what it covers.
        firmwareFile[FIRMWARE_START + (FIRMWARE_HEADER_SIZE / 2) + 0] = (byte) ((dataSize >> 0) & 0x00ff);
        firmwareFile[FIRMWARE_START + (FIRMWARE_HEADER_SIZE / 2) + 1] = (byte) ((dataSize >> 8) & 0x00ff);
        firmwareFile[FIRMWARE_START + (FIRMWARE_HEADER_SIZE / 2) + 2] = (byte) ((dataSize >> 16) & 0x00ff);
        firmwareFile[FIRMWARE_START + (FIRMWARE_HEADER_SIZE / 2) + 3] = (byte) ((dataSize >> 24) & 0x00ff);

        firmwareFile[FIRMWARE_START + (FIRMWARE_HEADER_SIZE / 2) + 4] = (byte) ((crc >> 0) & 0x00ff);
        firmwareFile[FIRMWARE_START + (FIRMWARE_HEADER_SIZE / 2) + 5] = (byte) ((crc >> 8) & 0x00ff);

        // check boot loader version for downloading start page
        int pageCount = 0;
        int startOffsetForDownload = 0;
        // With no bootloader version the whole image is sent from offset 0. Otherwise pageCount
        // starts at 20 and the first 20 pages are skipped when firmwareVersion starts with
        // "Bootloader", or when the two characters at header offset 6 equal bootloaderVersion.
        if (this.bootloaderVersion != null) {
            // compare bootloader version
            if (firmwareVersion.startsWith("Bootloader")) {
                pageCount = FIRMWARE_START / PAGE_SIZE;
                startOffsetForDownload = FIRMWARE_START;
            } else {
                String updatedVersion = new String(firmwareFile, FIRMWARE_START + 6, 2);
                int result = updatedVersion.compareTo(this.bootloaderVersion);

                // same bootloader: skip the bootloader pages
                if (result == 0) {
                    pageCount = FIRMWARE_START / PAGE_SIZE;
                    startOffsetForDownload = FIRMWARE_START;
                }
            }
        }

        if (downloadListener != null) {
            downloadListener.onPrepare();
        }

        // Only entering download mode is checked; the status of the HH start command is ignored.
        boolean result = this.EnterDownloadMode();
        if (result != true) {
            if (downloadListener != null) {
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
            }
            return;
        }

        this.StartDownload();

        if (downloadListener != null) {
            downloadListener.onStart();
        }

        // Packet layout: two CRC bytes, 'W', two page-number bytes (low byte first), then 256 data
        // bytes.
        int bufsize = 3 + PAGE_SIZE + 2;
        byte[] buffer = new byte[bufsize];
        retryCount = DEFAULT_RETRY_COUNT;
        for (int offset = startOffsetForDownload; offset < totalSize; ) {
            // Zeroing pads a short final page: a 6000-byte image sends 112 real bytes and 144
            // zeros in its last packet.
            Arrays.fill(buffer, (byte) 0x00);

            buffer[2] = 'W';
            buffer[3] = (byte) (pageCount % 256);
            buffer[4] = (byte) (pageCount / 256);

            System.arraycopy(firmwareFile, offset, buffer, 5, Math.min((totalSize - offset), PAGE_SIZE));

            // The CRC covers the buffer from index 2, so it is computed before bytes 0 and 1 are
            // filled.
            short pageCRC = KDCUtils.CalculateCRC16ForDownload(buffer, 2, bufsize);
            buffer[0] = (byte) ((pageCRC >> 0) & 0x00ff);
            buffer[1] = (byte) ((pageCRC >> 8) & 0x00ff);

            result = this.SendDownloadData(buffer);
            if (result) {
                retryCount = DEFAULT_RETRY_COUNT;

                if (downloadListener != null) {
                    // Reported as pageCount + 1 out of totalPages, so with the bootloader skipped
                    // the first report is 21.
                    downloadListener.onStatus(totalPages, pageCount + 1);
                }

                pageCount++;
                offset += PAGE_SIZE;
            } else {
                // Post-decrement compares the old value, so failures seen at counts 3, 2, 1 and 0
                // resend the same page, and the fifth consecutive failure aborts.
                if (retryCount-- < 0) {
                    if (downloadListener != null) {
                        downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
                    }
                    return;
                }
            }
        }

        // The closing R packet carries the next page number and no data, with the same CRC layout.
        // onFinish follows whatever the device answers.
        Arrays.fill(buffer, (byte) 0x00);

        buffer[2] = 'R';
        buffer[3] = (byte) (pageCount % 256);
        buffer[4] = (byte) (pageCount / 256);

        short pageCRC = KDCUtils.CalculateCRC16ForDownload(buffer, 2, bufsize);
        buffer[0] = (byte) ((pageCRC >> 0) & 0x00ff);
        buffer[1] = (byte) ((pageCRC >> 8) & 0x00ff);

        this.EndDownload(buffer);

        if (downloadListener != null) {
            downloadListener.onFinish();
        }
    }

    private KDCCommandResult execCommand(KDCCommand command) {
        KDCConnectionAgent agent = wrConnectionAgent.get();

        if (agent == null) {
            return new KDCCommandResult(command);
        }

        return agent.execCommand(command);
    }

    private void execCommandNoWait(KDCCommand command) {
        KDCConnectionAgent agent = wrConnectionAgent.get();

        if (agent != null) {
            agent.execCommandNoWait(command);
        }
    }

    private int GetPageSize() {
        return PAGE_SIZE;
    }

    private boolean EnterDownloadMode() {
        KDCCommand command = new KDCCommand("IT");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    private boolean StartDownload() {
        KDCCommand command = new KDCCommand("HH");
        command.setWaitTime(MAX_WAIT_TIME_START_COMMAND);
        command.setWakeupNeeded(false);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    private boolean SendDownloadData(byte[] buffer) {
        KDCCommand command = new KDCCommand(buffer);
        command.setDelayTime(0);
        command.setWakeupNeeded(false);

        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    private void EndDownload(byte[] buffer) {
        KDCCommand command = new KDCCommand(buffer);
        command.setDelayTime(0);
        command.setWakeupNeeded(false);

        execCommandNoWait(command);
    }
}
