/*
 * Contract for starting and stopping a scan that reports to a ScanListener, given a list of device
 * addresses.
 */
package pelvatia.kdc.sdk;

import java.util.List;

interface KDCLeSmartScanner {
    boolean startScan(KDCConnectionObserver.ScanListener listener, List<String> deviceAddresses);

    void stopScan();
}
