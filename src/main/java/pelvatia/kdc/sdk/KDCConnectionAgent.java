/*
 * Runs commands over a KDCConnection and parses what the reader sends back.
 */
package pelvatia.kdc.sdk;

import android.content.Context;

interface KDCConnectionAgent {

    /**
     * Status is true only when the reader acknowledged; KDCPageDownloader sends a page again on
     * false, giving up after more than three failures in a row.
     */
    KDCCommandResult execCommand(KDCCommand command);

    /**
     * Returns nothing, so no answer is read; KDCPageDownloader uses it for the last 'R' packet.
     */
    void execCommandNoWait(KDCCommand command);

    KDCCommandResult execCommandWoTerminator(KDCCommand command);

    KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand command);

    KPOSCommandResult execCommand(KPOSCommand command);

    KPOSCommandResult execDownloadCommand(KPOSCommand command);

    void setContext(Context context);

    void handleDisconnection();

    void setAgentListener(KDCConnectionAgentListener listener);

    void setConnection(KDCConnection connection);

    void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions);

    boolean isBusy();

    void clearBuffer();

    void dispose();
}
