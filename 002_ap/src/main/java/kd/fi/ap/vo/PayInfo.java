/*
 * Holds a payment bill id, one of its entry ids and two amounts for that entry. It is a plain bean
 * with no checks or derived values, and all four fields read as null until their setters run.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 付款单VO
 */
public class PayInfo implements Serializable {

    /**
     * 付款单ID
     */
    private Long payId;
    /**
     * 付款单明细ID
     */
    private Long entryId;
    /**
     * 已退款金额
     */
    private BigDecimal entryRefundAmt;
    /**
     * 本次退款金额
     */
    private BigDecimal entryNeedAmt;

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    /**
     * Stored as given; nothing in this class keeps it consistent with entryNeedAmt or checks its
     * sign.
     */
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
