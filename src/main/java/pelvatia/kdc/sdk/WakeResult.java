/*
 * Timing of a wake-up test (KDCConnectionDeviceAgent.doWakeupTest): when the test started, and
 * the times of each "W" sent and of each acknowledgement received, in milliseconds.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;

public class WakeResult {

    private long startTime;
    private final ArrayList<Long> tryTimestamps = new ArrayList<>();
    private final ArrayList<Long> ackTimestamps = new ArrayList<>();

    void start() {
        startTime = System.currentTimeMillis();
    }

    void addTryTimestamp() {
        tryTimestamps.add(System.currentTimeMillis());
    }

    void addAckTimestamp() {
        ackTimestamps.add(System.currentTimeMillis());
    }
}
