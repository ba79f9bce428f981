/*
 * A serializable bean for one refund settlement request: a receipt bill id and the payment rows
 * that take part. The setter stores the given list itself, so later changes by the caller show
 * through.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 交易退款结算入参：一张销售退款收款单与参与结算的采购退款付款单分录
 */
public class PayRecSettleParam implements Serializable {

    private static final long serialVersionUID = -2630953746102598113L;

    /**
     * 收款单ID
     */
    private Long recId;

    /**
     * 付款单分录及其退款金额
     */
    private List<PayInfo> payInfos;

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<PayInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
