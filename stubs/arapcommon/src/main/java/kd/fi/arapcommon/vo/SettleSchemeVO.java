// Stand-in for the AR/AP module's settlement options that callers hand to a settlement service, and the settle records it made.
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The settlement services of the project read the settle date; the other options are kept as
 * the callers set them.
 */
public class SettleSchemeVO {

    private boolean settle;
    private boolean manual;
    private boolean unSettleByReturn;
    private boolean diffCurrencySettle;
    private Date settleDate;
    private boolean settleSelf;
    private boolean liquidateSettle;
    private boolean onlyByBotp;
    private boolean onlyByCoreBill;
    private List<Object> recordPks = new ArrayList<>();

    /** Whether the amounts are settled (not only matched). */
    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    /** Whether the amounts to settle are those the rows carry, as chosen by hand. */
    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /** Whether the settlement is undone when its bills are returned. */
    public void setUnSettleByReturn(boolean unSettleByReturn) {
        this.unSettleByReturn = unSettleByReturn;
    }

    /** Whether rows of different currencies may settle together. */
    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    /** The settle date of the records; today when not set. */
    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    /** Whether positive rows settle against negative rows of the same kind. */
    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
    }

    /** Whether this settles liquidation bills. */
    public void setLiquidateSettle(boolean liquidateSettle) {
        this.liquidateSettle = liquidateSettle;
    }

    /** Whether only bills linked to each other (one made from the other) settle together. */
    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    /** Whether only rows made for the same core bill (the order they serve) settle together. */
    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    /** The ids of the settle records the settlement made. */
    public List<Object> getRecordPks() {
        return recordPks;
    }

    public void setRecordPks(List<Object> recordPks) {
        this.recordPks = recordPks == null ? new ArrayList<>() : recordPks;
    }
}
