// Stand-in for the AR/AP module's request of a payable settlement: which payables settle against which payment-side bills, and how they are paired.
package kd.fi.arapcommon.vo;

import java.util.HashSet;
import java.util.Set;

/**
 * The setters return the request itself so a caller can chain them; the settlement service that
 * takes the request reads it back through the getters.
 */
public class SettleParam {

    private Set<Long> mainBillIds = new HashSet<>();
    private Set<Long> asstBillIds = new HashSet<>();
    private String asstEntity = "cas_paybill";
    private boolean onlyByCoreBill;
    private boolean mainOp;

    /** The payables ("ap_finapbill") on the main side. */
    public Set<Long> getMainBillIds() {
        return mainBillIds;
    }

    public SettleParam setMainBillIds(Set<Long> mainBillIds) {
        this.mainBillIds = mainBillIds == null ? new HashSet<>() : mainBillIds;
        return this;
    }

    /** The bills on the assistant side. */
    public Set<Long> getAsstBillIds() {
        return asstBillIds;
    }

    public SettleParam setAsstBillIds(Set<Long> asstBillIds) {
        this.asstBillIds = asstBillIds == null ? new HashSet<>() : asstBillIds;
        return this;
    }

    /** The entity of the assistant bills: payment bills ("cas_paybill") unless set otherwise. */
    public String getAsstEntity() {
        return asstEntity;
    }

    public SettleParam setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
        return this;
    }

    /** Whether only rows that name the same core bill (the order both were made for) settle together. */
    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public SettleParam setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
        return this;
    }

    /** Whether the settlement is started by an operation on the main bills (for example their audit). */
    public boolean isMainOp() {
        return mainOp;
    }

    public SettleParam setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
        return this;
    }
}
