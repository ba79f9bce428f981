/*
 * Holds three running totals for one counterparty and currency, each starting at zero and grown by
 * BigDecimal addition as rows are added.
 */
package kd.fi.ap.business.init.info;

import java.math.BigDecimal;

/**
 * 应付期初往来户金额：暂估应付、财务应付与付款（预付）的期初金额
 */
public class InitAmtPair {

    /**
     * Starting at zero means a key seen only in payments still reports 0 here rather than null.
     */
    private BigDecimal bizAmt = BigDecimal.ZERO;

    private BigDecimal finAmt = BigDecimal.ZERO;

    private BigDecimal paidAmt = BigDecimal.ZERO;

    /**
     * @return 期初暂估应付单价税合计
     */
    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void addBizAmt(BigDecimal amt) {
        bizAmt = bizAmt.add(amt);
    }

    /**
     * @return 期初财务应付单价税合计
     */
    public BigDecimal getFinAmt() {
        return finAmt;
    }

    public void addFinAmt(BigDecimal amt) {
        finAmt = finAmt.add(amt);
    }

    /**
     * @return 期初付款单实付金额
     */
    public BigDecimal getPaidAmt() {
        return paidAmt;
    }

    public void addPaidAmt(BigDecimal amt) {
        paidAmt = paidAmt.add(amt);
    }
}
