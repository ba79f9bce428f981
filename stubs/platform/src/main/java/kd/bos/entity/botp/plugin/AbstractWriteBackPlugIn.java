// Stand-in for the platform's base of write-back plug-ins: the operation of the target bill that writes
// back ("Save", "Audit", "UnAudit", "Delete", ...) and the events a write-back fires, in order.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {

    private String opType;

    /** Set by the host's write-back before it fires the events. */
    public void setContext(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }
}
