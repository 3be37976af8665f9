/*
 * The MSR tracks to decode, as the reader answers them: one byte whose bits 0, 1 and 2 stand for
 * tracks 1, 2 and 3.
 */
package pelvatia.kdc.sdk;

public class KDCMSRTrack {

    private final int tracks;

    KDCMSRTrack(byte[] rawData) {
        this.tracks = KDCConverter.ToInt32(rawData);
    }

    public int GetTracks() {
        return tracks;
    }
}
