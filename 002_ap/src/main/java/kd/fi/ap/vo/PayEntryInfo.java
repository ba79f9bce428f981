/*
 * Holds one entry id with two amounts as a plain bean. It has the same entry-level fields as
 * PayInfo but no bill-level id, and all three fields read as null until set.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayEntryInfo implements Serializable {

    private Long entryId;
    private BigDecimal entryRefundAmt;
    private BigDecimal entryNeedAmt;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }

    public BigDecimal getEntryNeedAmt() {
        return entryNeedAmt;
    }

    public void setEntryNeedAmt(BigDecimal entryNeedAmt) {
        this.entryNeedAmt = entryNeedAmt;
    }
}
