// Stand-in for the AR/AP module's invoice-cloud attachment: one file of an invoice and the URL it is fetched from.
package kd.fi.arapcommon.business.piaozone.info;

/** The setters let fastjson fill it from the attachment list the cloud returns. */
public class InvoiceAttachmentVo {

    /** The attachment's own serial number, used as its uid on the bill. */
    private String serialNo;
    private String localUrl;
    private String originalFileName;
    private String attachmentName;
    private String attachmentType;
    private String remark;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
