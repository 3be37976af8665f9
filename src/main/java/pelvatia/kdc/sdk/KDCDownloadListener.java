/*
 * Progress of a firmware download: prepare, start, status as the total and the pages sent so far
 * (as the downloaders report it), then finish or error.
 */
package pelvatia.kdc.sdk;

public interface KDCDownloadListener {

    void onPrepare();

    void onStart();

    void onStatus(int total, int sent);

    void onFinish();

    void onError(int errorCode);
}
