/*
 * Bundles voucher, invoice and bill data, each as ids and as loaded DynamicObject records, with an
 * update flag that starts as TRUE. Setters store references as given, with no check that the ids
 * and the records agree.
 */
package kd.fi.ap.vo;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用于批量填写凭证/前置开票/反冲前置开票/生成的凭证使用
 */
public class VoucherRelation {

    private Set<Long> voucherIds;
    private DynamicObject[] vouchers;
    private Long invoiceId;
    private DynamicObject invoice;
    private Set<Long> billIds;
    private DynamicObject[] bills;
    /**
     * 是否更新发票
     */
    private Boolean isUpdate = Boolean.TRUE;

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public void setVoucherIds(Set<Long> voucherIds) {
        this.voucherIds = voucherIds;
    }

    public DynamicObject[] getVouchers() {
        return vouchers;
    }

    public void setVouchers(DynamicObject[] vouchers) {
        this.vouchers = vouchers;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public DynamicObject getInvoice() {
        return invoice;
    }

    public void setInvoice(DynamicObject invoice) {
        this.invoice = invoice;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public void setBills(DynamicObject[] bills) {
        this.bills = bills;
    }

    public Boolean getUpdate() {
        return isUpdate;
    }

    /**
     * Accepts null; getUpdate then returns null, and unboxing that to boolean throws
     * NullPointerException.
     */
    public void setUpdate(Boolean update) {
        isUpdate = update;
    }

    @Override
    public String toString() {
        // Prints the id sets, the invoice id and the flag, but leaves out the DynamicObject arrays
        // and the invoice record.
        return "VoucherRelation{" +
                "voucherIds=" + voucherIds +
                ", invoiceId=" + invoiceId +
                ", billIds=" + billIds +
                ", isUpdate=" + isUpdate +
                '}';
    }
}
