// Stand-in for the AR/AP module's write-back item: the source bill a target row draws on and the amount it takes (negative gives back).
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;

public class DisposerInfo {

    private final long sourceId;
    private BigDecimal disposeAmt;

    public DisposerInfo(long sourceId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.disposeAmt = disposeAmt == null ? BigDecimal.ZERO : disposeAmt;
    }

    /** The id of the source bill. */
    public long getSourceId() {
        return sourceId;
    }

    public BigDecimal getDisposeAmt() {
        return disposeAmt;
    }

    public void setDisposeAmt(BigDecimal disposeAmt) {
        this.disposeAmt = disposeAmt == null ? BigDecimal.ZERO : disposeAmt;
    }
}
