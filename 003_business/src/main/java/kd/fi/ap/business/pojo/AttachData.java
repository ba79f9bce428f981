/*
 * Holds one invoice attachment as four plain string fields, with getters and setters that store
 * values as given, without checks.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;

/**
 * 发票云（小花）返回的一条发票附件
 */
public class AttachData implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized instances readable while it stays
     * unchanged.
     */
    private static final long serialVersionUID = 7106255943163541046L;

    /**
     * 附件编号，在发票云内唯一
     */
    private String attachNo;

    /**
     * 附件名称，可能不带文件后缀
     */
    private String attachName;

    /**
     * 附件下载地址
     */
    private String attachUrl;

    /**
     * 附件类型编码，见AttachTypeEnum
     */
    private String attachType;

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    @Override
    public String toString() {
        // The text lists number, name and type but not the download address, and prints null for
        // unset fields.
        return "AttachData{attachNo=" + attachNo + ", attachName=" + attachName + ", attachType=" + attachType + "}";
    }
}
