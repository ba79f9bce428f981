package kd.fi.ap.vo;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;

/**
 * Bundles what a match action needs: form model, view, event parameter, view-mode flag and
 * tolerance amount. Each constructor fills only some of these fields and leaves the rest null or
 * false.
 */
public class MatchActionParam {

    private BigDecimal toleranceAmt;

    private AbstractFormDataModel model;

    private IFormView view;

    private Object eventParam;

    private boolean viewMode;

    public MatchActionParam(AbstractFormDataModel model, IFormView view, Object eventParam, boolean viewMode) {
        this.model = model;
        this.view = view;
        this.eventParam = eventParam;
        this.viewMode = viewMode;
    }

    /**
     * Leaves every field null or false, so set the view before calling getCurrentTab.
     */
    public MatchActionParam() {
    }

    /**
     * Sets only toleranceAmt; model and view stay null.
     */
    public MatchActionParam(BigDecimal toleranceAmt) {
        this.toleranceAmt = toleranceAmt;
    }

    public MatchActionParam(AbstractFormDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    /**
     * Returns this, like setView, so the two calls can chain; the other setters return void.
     */
    public MatchActionParam setModel(AbstractFormDataModel model) {
        this.model = model;
        return this;
    }

    public IFormView getView() {
        return view;
    }

    public MatchActionParam setView(IFormView view) {
        this.view = view;
        return this;
    }

    /**
     * Needs a non-null view and reads the control keyed chainbilltab as a Tab, then returns its
     * current tab key.
     */
    public String getCurrentTab() {
        Tab control = view.getControl("chainbilltab");
        return control.getCurrentTab();
    }

    public Object getEventParam() {
        return eventParam;
    }

    public void setEventParam(Object eventParam) {
        this.eventParam = eventParam;
    }

    public boolean isViewMode() {
        return viewMode;
    }

    public void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Null unless it was given in the constructor or set later.
     */
    public BigDecimal getToleranceAmt() {
        return toleranceAmt;
    }

    public void setToleranceAmt(BigDecimal toleranceAmt) {
        this.toleranceAmt = toleranceAmt;
    }

}
