/*
 * Holds, for one bill and one detail row, the invoice amounts, old and new values in both the
 * original and the local currency, and three difference amounts. Each amount comes as amount, tax
 * and price-with-tax, and every amount starts at BigDecimal.ZERO, so a value that is never set
 * reads as zero and not as null. The class does no arithmetic; callers fill and read the values.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调整金额数据存储对象
 */
public class InvoiceAdjustDiffVO implements Serializable {
    private static final long serialVersionUID = -8333148419362640110L;

    /**
     * Primitive long, so it reads as 0 until set.
     */
    private long billId;
    /**
     * 费用申请单，采购订单行，发票调整差额
     */
    private DynamicObject detailRow = null;

    /**
     * 发票金额
     */
    private BigDecimal invAmount = BigDecimal.ZERO;
    /**
     * Tax and price-with-tax from the invoice, matching invAmount.
     */
    private BigDecimal invTax = BigDecimal.ZERO;
    private BigDecimal invPriceTax = BigDecimal.ZERO;

    // 原币值
    private BigDecimal oldAmount = BigDecimal.ZERO;
    private BigDecimal oldTax = BigDecimal.ZERO;
    private BigDecimal oldPriceTax = BigDecimal.ZERO;

    /**
     * New values in the original currency, next to the old ones above.
     */
    private BigDecimal newAmount = BigDecimal.ZERO;
    private BigDecimal newTax = BigDecimal.ZERO;
    private BigDecimal newPriceTax = BigDecimal.ZERO;

    // 本位币值
    private BigDecimal oldLocalAmount = BigDecimal.ZERO;
    /**
     * Old values in the local currency; the tax and price-with-tax fields match oldLocalAmount.
     */
    private BigDecimal oldLocalTax = BigDecimal.ZERO;
    private BigDecimal oldLocalPriceTax = BigDecimal.ZERO;

    /**
     * New values in the local currency.
     */
    private BigDecimal newLocalAmount = BigDecimal.ZERO;
    private BigDecimal newLocalTax = BigDecimal.ZERO;
    private BigDecimal newLocalPriceTax = BigDecimal.ZERO;

    /**
     * Difference amounts for tax and plain amount; the class only stores them and computes
     * nothing.
     */
    private BigDecimal taxDiffAmt = BigDecimal.ZERO;
    private BigDecimal amountDiffAmt = BigDecimal.ZERO;

    /**
     * Difference amount for price with tax.
     */
    private BigDecimal priceTaxDiffAmt = BigDecimal.ZERO;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }
    /**
     * All amounts start at zero and detailRow at null, so getters never return null unless a
     * setter was passed null.
     */
    public InvoiceAdjustDiffVO() {
    }

    public BigDecimal getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(BigDecimal oldAmount) {
        this.oldAmount = oldAmount;
    }

    public BigDecimal getOldTax() {
        return oldTax;
    }

    public void setOldTax(BigDecimal oldTax) {
        this.oldTax = oldTax;
    }

    public BigDecimal getOldPriceTax() {
        return oldPriceTax;
    }

    public void setOldPriceTax(BigDecimal oldPriceTax) {
        this.oldPriceTax = oldPriceTax;
    }

    public BigDecimal getNewAmount() {
        return newAmount;
    }

    public void setNewAmount(BigDecimal newAmount) {
        this.newAmount = newAmount;
    }

    public BigDecimal getNewTax() {
        return newTax;
    }

    public void setNewTax(BigDecimal newTax) {
        this.newTax = newTax;
    }

    public BigDecimal getNewPriceTax() {
        return newPriceTax;
    }

    public void setNewPriceTax(BigDecimal newPriceTax) {
        this.newPriceTax = newPriceTax;
    }

    public BigDecimal getNewLocalAmount() {
        return newLocalAmount;
    }

    public void setNewLocalAmount(BigDecimal newLocalAmount) {
        this.newLocalAmount = newLocalAmount;
    }

    public BigDecimal getNewLocalTax() {
        return newLocalTax;
    }

    public void setNewLocalTax(BigDecimal newLocalTax) {
        this.newLocalTax = newLocalTax;
    }

    public BigDecimal getNewLocalPriceTax() {
        return newLocalPriceTax;
    }

    public void setNewLocalPriceTax(BigDecimal newLocalPriceTax) {
        this.newLocalPriceTax = newLocalPriceTax;
    }

    public BigDecimal getOldLocalAmount() {
        return oldLocalAmount;
    }

    public void setOldLocalAmount(BigDecimal oldLocalAmount) {
        this.oldLocalAmount = oldLocalAmount;
    }

    public BigDecimal getOldLocalTax() {
        return oldLocalTax;
    }

    public void setOldLocalTax(BigDecimal oldLocalTax) {
        this.oldLocalTax = oldLocalTax;
    }

    public BigDecimal getOldLocalPriceTax() {
        return oldLocalPriceTax;
    }

    public void setOldLocalPriceTax(BigDecimal oldLocalPriceTax) {
        this.oldLocalPriceTax = oldLocalPriceTax;
    }

    public BigDecimal getInvAmount() {
        return invAmount;
    }

    public void setInvAmount(BigDecimal invAmount) {
        this.invAmount = invAmount;
    }

    public BigDecimal getInvTax() {
        return invTax;
    }

    public void setInvTax(BigDecimal invTax) {
        this.invTax = invTax;
    }

    public BigDecimal getInvPriceTax() {
        return invPriceTax;
    }

    public void setInvPriceTax(BigDecimal invPriceTax) {
        this.invPriceTax = invPriceTax;
    }

    public BigDecimal getTaxDiffAmt() {
        return taxDiffAmt;
    }

    public void setTaxDiffAmt(BigDecimal taxDiffAmt) {
        this.taxDiffAmt = taxDiffAmt;
    }

    public BigDecimal getAmountDiffAmt() {
        return amountDiffAmt;
    }

    public void setAmountDiffAmt(BigDecimal amountDiffAmt) {
        this.amountDiffAmt = amountDiffAmt;
    }

    public BigDecimal getPriceTaxDiffAmt() {
        return priceTaxDiffAmt;
    }

    public void setPriceTaxDiffAmt(BigDecimal priceTaxDiffAmt) {
        this.priceTaxDiffAmt = priceTaxDiffAmt;
    }

    public DynamicObject getDetailRow() {
        return detailRow;
    }

    /**
     * When set, the row needs an id and a seq property, since toString reads both.
     */
    public void setDetailRow(DynamicObject detailRow) {
        this.detailRow = detailRow;
    }

    @Override
    public String toString() {
        // Prints only the id and seq of the detail row, or null when there is none, not the whole
        // row.
        return "InvoiceAdjustDiffVO{" +
                "billId=" + billId +
                ", detailRow=" + (detailRow == null ? "null" : detailRow.getLong("id") + ", seq:" + detailRow.getInt("seq")) +
                ", invAmount=" + invAmount +
                ", invTax=" + invTax +
                ", invPriceTax=" + invPriceTax +
                ", oldAmount=" + oldAmount +
                ", oldTax=" + oldTax +
                ", oldPriceTax=" + oldPriceTax +
                ", newAmount=" + newAmount +
                ", newTax=" + newTax +
                ", newPriceTax=" + newPriceTax +
                ", oldLocalAmount=" + oldLocalAmount +
                ", oldLocalTax=" + oldLocalTax +
                ", oldLocalPriceTax=" + oldLocalPriceTax +
                ", newLocalAmount=" + newLocalAmount +
                ", newLocalTax=" + newLocalTax +
                ", newLocalPriceTax=" + newLocalPriceTax +
                ", taxDiffAmt=" + taxDiffAmt +
                ", amountDiffAmt=" + amountDiffAmt +
                ", priceTaxDiffAmt=" + priceTaxDiffAmt +
                '}';
    }
}
