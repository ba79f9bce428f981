// Stand-in for the AR/AP module's initial balance row: its key (counterparty type, counterparty, currency) and the application's pair of amounts summed under it.
package kd.fi.arapcommon.init.info;

public class InitEntryInfo {

    private final MergeKey mergeKey;
    private final Object amtPair;

    public InitEntryInfo(MergeKey mergeKey, Object amtPair) {
        this.mergeKey = mergeKey;
        this.amtPair = amtPair;
    }

    public MergeKey getMergeKey() {
        return mergeKey;
    }

    /** The amounts of the row, of the type the application sums them in. */
    public Object getAmtPair() {
        return amtPair;
    }
}
