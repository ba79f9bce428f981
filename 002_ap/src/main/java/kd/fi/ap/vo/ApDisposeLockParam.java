/*
 * Input for a lock or unlock call: a bill id together with the entry POJOs it applies to.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 加锁、解锁入参
 */
public class ApDisposeLockParam implements Serializable {

    /**
     * Id of the bill whose entries in payEntryInfos are handled.
     */
    private Long id;

    /**
     * 分录POJO
     */
    private List<PayEntryInfo> payEntryInfos;

    public ApDisposeLockParam() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<PayEntryInfo> getPayEntryInfos() {
        return payEntryInfos;
    }

    public void setPayEntryInfos(List<PayEntryInfo> payEntryInfos) {
        this.payEntryInfos = payEntryInfos;
    }
}
