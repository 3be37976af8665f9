/*
 * Parameters read back from the UHF module: the select parameters (GetUHFSelectParameter) or the
 * query parameters (GetUHFQueryParameter), in the fields the reader answers them.
 */
package pelvatia.kdc.sdk;

/**
 * No overview: the opening line of this file carries no number.
 */
public class UHFResult {

    /**
     * Select parameters as the reader answered them, stored without range checks; only this
     * package can build one, and the mask array is kept as passed, not copied.
     */
    public static class SelectParameter {

        private final int target;
        private final int action;
        private final KDCConstants.UHFMemoryBank memoryBank;
        private final int pointer;
        private final int length;
        private final byte[] mask;
        private final boolean invalidate;

        SelectParameter(int target, int action, KDCConstants.UHFMemoryBank memoryBank, int pointer, int length, byte[] mask, boolean invalidate) {
            this.target = target;
            this.action = action;
            this.memoryBank = memoryBank;
            this.pointer = pointer;
            this.length = length;
            this.mask = mask;
            this.invalidate = invalidate;
        }
    }

    /**
     * Seven values stored in the order the constructor takes them, with no range check.
     */
    public static class QueryParameter {

        private final int d;
        private final int s;
        private final int t;
        private final int m;
        private final int trext;
        private final int q;
        private final int a;

        QueryParameter(int d, int s, int t, int m, int trext, int q, int a) {
            this.d = d;
            this.s = s;
            this.t = t;
            this.m = m;
            this.trext = trext;
            this.q = q;
            this.a = a;
        }
    }

    /**
     * Both fields stay null until their setter runs. Setting one leaves the other unchanged, and a
     * later call replaces the earlier value.
     */
    private SelectParameter selectParameter;
    private QueryParameter queryParameter;

    void setSelectParameter(SelectParameter selectParameter) {
        this.selectParameter = selectParameter;
    }

    void setQueryParameter(QueryParameter queryParameter) {
        this.queryParameter = queryParameter;
    }
}
