/*
 * Progress of a long reader operation: started, progress as done of total, then completed or
 * failed with an error code.
 */
package pelvatia.kdc.sdk;

public interface KDCProgressListener {

    void onStarted();

    void onProgress(int done, int total);

    void onCompleted();

    void onFailed(int errorCode);
}
