/*
 * Partial data settings of barcode or MSR data: the starting position, the length, and whether
 * that part is selected or erased.
 */
package pelvatia.kdc.sdk;

public class KDCPartialDataOptions {

    private final int startingPosition;
    private final int length;
    private final KDCConstants.PartialDataAction dataAction;

    public KDCPartialDataOptions(int startingPosition, int length, KDCConstants.PartialDataAction dataAction) {
        this.startingPosition = startingPosition;
        this.length = length;
        this.dataAction = dataAction;
    }

    public int GetStartingPosition() {
        return startingPosition;
    }

    public int GetLength() {
        return length;
    }

    public KDCConstants.PartialDataAction GetDataAction() {
        return dataAction;
    }
}
