/*
 * Contract for sending a firmware image to a device through a connection agent.
 */
package pelvatia.kdc.sdk;

interface KDCDownloader {
    void setConnectionAgent(KDCConnectionAgent agent);

    void setDownloadListener(KDCDownloadListener listener);

    void downloadToDevice(byte[] data);

    void dispose();
}
