/*
 * Contract for starting and stopping a scan that reports to a ScanListener, given the service UUIDs
 * to scan for.
 */
package pelvatia.kdc.sdk;

import java.util.List;

interface KDCLeSmartScanner {
    boolean startScan(KDCConnectionObserver.ScanListener listener, List<String> serviceUUIDs);

    void stopScan();
}
