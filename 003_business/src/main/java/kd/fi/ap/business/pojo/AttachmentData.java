/*
 * Plain holder of one attachment's properties, read and written only through getters and setters.
 * Nothing is checked or derived, so a caller converting to or from a panel row copies each field
 * itself. Instances can be serialized, which is why the version id below is fixed.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;

/**
 * 单据附件面板中的一条附件；属性名与附件面板的行数据一致，可与之互相转换
 */
public class AttachmentData implements Serializable {

    /**
     * Changing this value makes data serialized under the old one fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -1745025328315672904L;

    /**
     * 附件唯一标识
     */
    private String uid;

    /**
     * 文件名（含后缀）
     */
    private String name;

    /**
     * 文件后缀
     */
    private String type;

    /**
     * 文件地址
     */
    private String url;

    /**
     * 文件大小（字节）
     */
    private long size;

    /**
     * 上传状态
     */
    private String status;

    /**
     * 上传客户端
     */
    private String client;

    /**
     * 所属单据标识
     */
    private String entityNum;

    /**
     * 所属单据主键
     */
    private String billPkId;

    /**
     * 最后修改时间（毫秒）
     */
    private long lastModified;

    /**
     * 创建时间（毫秒）
     */
    private long createdate;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    /**
     * Setting the name does not update type, even though the name includes the suffix; the caller
     * keeps the two in step.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Size and the two times are primitive longs, so a value that was never set reads as 0 and
     * cannot be told from a real 0.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }
}
