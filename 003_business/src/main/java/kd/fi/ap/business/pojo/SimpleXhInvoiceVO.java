/*
 * Carries only the attachment list of a collection response; the getter returns the stored list
 * itself, which stays null until set.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 发票云（小花）采集返回报文中附件同步所需的部分
 */
public class SimpleXhInvoiceVO implements Serializable {

    private static final long serialVersionUID = -4411708512964380367L;

    /**
     * 发票附件
     */
    private List<AttachData> attachData;

    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }
}
