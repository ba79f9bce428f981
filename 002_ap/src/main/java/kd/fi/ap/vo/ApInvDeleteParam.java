/*
 * Carries the input for an invoice delete: whether it runs from a view, the app number and the ids
 * of the rows to delete.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.Set;

public class ApInvDeleteParam implements Serializable {

    /**
     * Starts false; the setter and getter drop the "is" prefix.
     */
    private boolean isByView = false;
    private String appNumber;
    /**
     * A Set, so a row id given twice is kept only once.
     */
    private Set<Long> delRowIds;


    public boolean isByView() {
        return isByView;
    }

    public void setByView(boolean byView) {
        isByView = byView;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Set<Long> getDelRowIds() {
        return delRowIds;
    }

    public void setDelRowIds(Set<Long> delRowIds) {
        this.delRowIds = delRowIds;
    }
}
