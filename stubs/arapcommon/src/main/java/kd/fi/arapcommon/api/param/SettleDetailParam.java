// Stand-in for the AR/AP module's amount one bill takes part with in an assigned settlement.
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;

public class SettleDetailParam {

    private final long billId;
    private final BigDecimal settleAmt;

    /** The bill and the amount it settles, in its own currency and with its own sign. */
    public SettleDetailParam(long billId, BigDecimal settleAmt) {
        this.billId = billId;
        this.settleAmt = settleAmt == null ? BigDecimal.ZERO : settleAmt;
    }

    public long getBillId() {
        return billId;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }
}
