/*
 * Carries a refund flag and the ids of the payments to be unsettled.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

public class ApPayUnSettleParam implements Serializable {

     /**
      * A Boolean, so getRefund returns null until the flag is set.
      */
     private Boolean isRefund;
     private List<Long> payIds;

    public Boolean getRefund() {
        return isRefund;
    }

    public void setRefund(Boolean refund) {
        isRefund = refund;
    }

    public List<Long> getPayIds() {
        return payIds;
    }

    public void setPayIds(List<Long> payIds) {
        this.payIds = payIds;
    }
}
