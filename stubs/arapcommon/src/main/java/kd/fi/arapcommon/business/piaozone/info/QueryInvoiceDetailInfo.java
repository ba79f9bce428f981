// Stand-in for the AR/AP module's invoice-cloud detail query: whose invoices (tax number, company, org) and which serial numbers.
package kd.fi.arapcommon.business.piaozone.info;

public class QueryInvoiceDetailInfo {

    /** Buyer tax number; in group mode several numbers joined with "=". */
    private String taxNo;
    /** Serial numbers joined with ",". */
    private String serialNo;
    private String companyName;
    private Long orgId;
    /** Key of the reimbursement bill the query is made for, if any. */
    private String bxdKey;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }
}
