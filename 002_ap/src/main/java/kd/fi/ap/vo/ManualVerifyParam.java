package kd.fi.ap.vo;

import java.util.List;

/**
 * 手工核销界面参数
 */
public class ManualVerifyParam {
    /**
     * 组织
     */
    private long orgId;

    /**
     * 供应商
     */
    private long supplierId;
    private String verifyRelation;

    /**
     * 按物料匹配
     */
    private boolean byMaterial;

    /**
     * Defaults to false.
     */
    private boolean allVerify;
    /**
     * Record keys as plain Objects; null until set.
     */
    private List<Object> recordPks;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public String getVerifyRelation() {
        return verifyRelation;
    }

    public void setVerifyRelation(String verifyRelation) {
        this.verifyRelation = verifyRelation;
    }

    /**
     * The accessors are named isMaterial and setMaterial, so JavaBeans sees the property as
     * material and not byMaterial.
     */
    public boolean isMaterial() {
        return byMaterial;
    }

    public void setMaterial(boolean isMaterial) {
        this.byMaterial = isMaterial;
    }

    public boolean isAllVerify() {
        return allVerify;
    }

    public void setAllVerify(boolean allVerify) {
        this.allVerify = allVerify;
    }

    public List<Object> getRecordPks() {
        return recordPks;
    }

    public void setRecordPks(List<Object> recordPks) {
        this.recordPks = recordPks;
    }
}
