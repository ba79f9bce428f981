/*
 * A serializable bean for one write-off check request: the source bill and row that a write-off
 * entry points at, and the amount written off this time. The accessors only read and store the
 * fields, with no checks or defaults, so any field may be null.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 核销金额校验入参：一条付款核销单分录对应的源单分录及本次核销金额
 */
public class DisposeValidateParam implements Serializable {

    /**
     * A fixed serial version lets serialized instances be read back as long as the fields keep
     * their types.
     */
    private static final long serialVersionUID = 4315870226154709581L;

    /**
     * 源单类型（ap_payapply、ar_finarbill、ap_finapbill）
     */
    private String sourceType;

    /**
     * 源单ID
     */
    private Long sourceId;

    /**
     * 源单分录ID；按结算计划校验时为计划行ID
     */
    private Long sourceEntryId;

    /**
     * 本次核销金额
     */
    private BigDecimal entryRefundAmt;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }
}
