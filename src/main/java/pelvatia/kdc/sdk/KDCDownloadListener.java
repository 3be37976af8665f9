/*
 * Progress of a firmware download: prepare, start, status as sent of total, then finish or error.
 */
package pelvatia.kdc.sdk;

public interface KDCDownloadListener {

    void onPrepare();

    void onStart();

    void onStatus(int sent, int total);

    void onFinish();

    void onError(int errorCode);
}
