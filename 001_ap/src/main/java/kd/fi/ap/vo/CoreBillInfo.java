/*
 * Serializable value object that carries one core bill entry's identifiers (bill, core bill,
 * entry, organization, supplier, currency, source bill) together with amounts, quantities and two
 * flags. It has no logic beyond getters, setters and toString, so callers fill it and read it back
 * as they need.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class CoreBillInfo implements Serializable {
    private Long billId;      // 单据 ID
    private Long coreBillId;    // 核心单据 ID
    private Long coreBillEntryId;
    /**
     * A primitive int, so an unset sequence reads as 0 rather than null, unlike the Long id
     * fields.
     */
    private int coreBillEntrySeq;
    private Long orgId;
    private Long supplierId;
    private BigDecimal coreBillAmt;
    private BigDecimal coreBaseQtyUp;
    /**
     * The four accumulator fields (sumAmt, sumBaseQty, sumPrePayAmt, preparePayAmt) start at
     * BigDecimal.ZERO, so adding to them needs no null check unless a setter stores null.
     * coreBillAmt and coreBaseQtyUp start as null.
     */
    private BigDecimal sumAmt = BigDecimal.ZERO;
    private BigDecimal sumBaseQty = BigDecimal.ZERO;

    private Long currencyId;     // 币别Id

    /**
     * Both boolean flags default to false until their setters are called.
     */
    private boolean isAllowOverPay;    // 是否允许超付
    private BigDecimal sumPrePayAmt = BigDecimal.ZERO;
    private Long sourceBillId;  // 上游单据Id
    private boolean isPlanSettle;   // 是否计划结算
    private BigDecimal preparePayAmt = BigDecimal.ZERO;     // 准备支付金额

    public BigDecimal getPreparePayAmt() {
        return preparePayAmt;
    }

    public void setPreparePayAmt(BigDecimal preparePayAmt) {
        this.preparePayAmt = preparePayAmt;
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public int getCoreBillEntrySeq() {
        return coreBillEntrySeq;
    }

    public void setCoreBillEntrySeq(int coreBillEntrySeq) {
        this.coreBillEntrySeq = coreBillEntrySeq;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public BigDecimal getCoreBillAmt() {
        return coreBillAmt;
    }

    public void setCoreBillAmt(BigDecimal coreBillAmt) {
        this.coreBillAmt = coreBillAmt;
    }

    public BigDecimal getCoreBaseQtyUp() {
        return coreBaseQtyUp;
    }

    public void setCoreBaseQtyUp(BigDecimal coreBaseQtyUp) {
        this.coreBaseQtyUp = coreBaseQtyUp;
    }

    public BigDecimal getSumAmt() {
        return sumAmt;
    }

    /**
     * BigDecimal is immutable, so a running total changes only by storing a new value. For
     * example, setSumAmt(getSumAmt().add(x)) turns 0 plus 150.00 into 150.00.
     */
    public void setSumAmt(BigDecimal sumAmt) {
        this.sumAmt = sumAmt;
    }

    public BigDecimal getSumBaseQty() {
        return sumBaseQty;
    }

    public void setSumBaseQty(BigDecimal sumBaseQty) {
        this.sumBaseQty = sumBaseQty;
    }

    public boolean isAllowOverPay() {
        return isAllowOverPay;
    }

    /**
     * With isAllowOverPay() as getter and setAllowOverPay as setter, JavaBeans introspection sees
     * a property named allowOverPay backed by the isAllowOverPay field.
     */
    public void setAllowOverPay(boolean allowOverPay) {
        isAllowOverPay = allowOverPay;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getSumPrePayAmt() {
        return sumPrePayAmt;
    }

    public void setSumPrePayAmt(BigDecimal sumPrePayAmt) {
        this.sumPrePayAmt = sumPrePayAmt;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isPlanSettle() {
        return isPlanSettle;
    }

    /**
     * Same naming as setAllowOverPay, so the bean property is planSettle and is backed by
     * isPlanSettle.
     */
    public void setPlanSettle(boolean planSettle) {
        isPlanSettle = planSettle;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, and string concatenation prints unset Long and
        // BigDecimal fields as "null".
        return "CoreBillInfo{" +
                "billId=" + billId +
                ", coreBillId=" + coreBillId +
                ", coreBillEntryId=" + coreBillEntryId +
                ", coreBillEntrySeq=" + coreBillEntrySeq +
                ", orgId=" + orgId +
                ", supplierId=" + supplierId +
                ", coreBillAmt=" + coreBillAmt +
                ", coreBaseQtyUp=" + coreBaseQtyUp +
                ", sumAmt=" + sumAmt +
                ", sumBaseQty=" + sumBaseQty +
                ", currencyId=" + currencyId +
                ", isAllowOverPay=" + isAllowOverPay +
                ", sumPrePayAmt=" + sumPrePayAmt +
                ", sourceBillId=" + sourceBillId +
                ", isPlanSettle=" + isPlanSettle +
                ", preparePayAmt=" + preparePayAmt +
                '}';
    }
}
