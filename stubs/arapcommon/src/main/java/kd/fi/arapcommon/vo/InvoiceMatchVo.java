// Stand-in for the AR/AP module's match of a sales invoice row: the matched source row, its amount and the receivable row and core bill it leads to.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class InvoiceMatchVo {

    private Long invoiceId;
    private Long sdetailid;
    private BigDecimal pricetaxtatol;
    private int seq;
    private Long finArEntryId;
    private Long finArBillId;
    private String corebilltype;
    private String coreBillNo;
    private int coreBillEntrySeq;

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Long getSdetailid() {
        return sdetailid;
    }

    public void setSdetailid(Long sdetailid) {
        this.sdetailid = sdetailid;
    }

    public BigDecimal getPricetaxtatol() {
        return pricetaxtatol;
    }

    public void setPricetaxtatol(BigDecimal pricetaxtatol) {
        this.pricetaxtatol = pricetaxtatol;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getFinArEntryId() {
        return finArEntryId;
    }

    public void setFinArEntryId(Long finArEntryId) {
        this.finArEntryId = finArEntryId;
    }

    public Long getFinArBillId() {
        return finArBillId;
    }

    public void setFinArBillId(Long finArBillId) {
        this.finArBillId = finArBillId;
    }

    public String getCorebilltype() {
        return corebilltype;
    }

    public void setCorebilltype(String corebilltype) {
        this.corebilltype = corebilltype;
    }

    public String getCoreBillNo() {
        return coreBillNo;
    }

    public void setCoreBillNo(String coreBillNo) {
        this.coreBillNo = coreBillNo;
    }

    public int getCoreBillEntrySeq() {
        return coreBillEntrySeq;
    }

    public void setCoreBillEntrySeq(int coreBillEntrySeq) {
        this.coreBillEntrySeq = coreBillEntrySeq;
    }

    @Override
    public String toString() {
        return "InvoiceMatchVo{invoiceId=" + invoiceId + ", sdetailid=" + sdetailid + ", pricetaxtatol=" + pricetaxtatol
            + ", seq=" + seq + ", finArEntryId=" + finArEntryId + ", finArBillId=" + finArBillId + ", corebilltype="
            + corebilltype + ", coreBillNo=" + coreBillNo + ", coreBillEntrySeq=" + coreBillEntrySeq + "}";
    }
}
