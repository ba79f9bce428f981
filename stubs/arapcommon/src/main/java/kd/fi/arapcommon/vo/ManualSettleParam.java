// Stand-in for the AR/AP module's options of a manual settlement, as the manual settlement screen fills them.
package kd.fi.arapcommon.vo;

import java.util.Date;

public class ManualSettleParam {

    private Object orgPk;
    private Date settleDate;
    private boolean diffCurrencySettle;
    private boolean singleSettle;
    private boolean settleSelfFirst;
    private boolean total;

    /** The settlement org's id. */
    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Object orgPk) {
        this.orgPk = orgPk;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    /** Whether rows of different currencies may settle together. */
    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    /** Whether each side only settles its positive rows against its negative ones. */
    public boolean isSingleSettle() {
        return singleSettle;
    }

    public void setSingleSettle(boolean singleSettle) {
        this.singleSettle = singleSettle;
    }

    /** Whether each side settles against itself before the two sides settle. */
    public boolean isSettleSelfFirst() {
        return settleSelfFirst;
    }

    public void setSettleSelfFirst(boolean settleSelfFirst) {
        this.settleSelfFirst = settleSelfFirst;
    }

    /** Whether the amounts are chosen per bill (spread over its rows) rather than per row. */
    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }
}
