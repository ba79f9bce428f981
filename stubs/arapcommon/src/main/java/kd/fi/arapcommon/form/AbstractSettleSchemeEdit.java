// Stand-in for the AR/AP module's base of the settle scheme editor: the orgs of the scheme's "orgentry" may only be picked among the subclass's orgs, and the scheme's rules (entry "entryentity": settlerelation, timeorder, description, matchfieldinfo) are added and changed in the rule dialog (items "addrule" and "modifyrule" of toolbar "advcontoolbarap"), which returns the rule as a map.
package kd.fi.arapcommon.form;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public abstract class AbstractSettleSchemeEdit extends AbstractBillPlugIn {

    private static final String[] RULE_FIELDS = {"settlerelation", "timeorder", "description", "matchfieldinfo"};

    /** The orgs a scheme may be set up for. */
    protected abstract List<Long> getOrgIdList();

    /** The form of the rule dialog. */
    protected abstract String getSettleSchemeRuleEntity();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit org = this.getControl("org");
        if (org != null) {
            org.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter())
                .getListFilterParameter().setFilter(new QFilter("id", "in", getOrgIdList())));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addrule".equals(key)) {
            showRule(null, -1);
        } else if ("modifyrule".equals(key)) {
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (row < 0 || row >= this.getModel().getEntryRowCount("entryentity")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要修改的规则。",
                    "AbstractSettleSchemeEdit_0", "fi-arapcommon"));
                return;
            }
            showRule("modify", row);
        }
    }

    private void showRule(String oper, int row) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getSettleSchemeRuleEntity());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (oper != null) {
            parameter.setCustomParam("oper", oper);
            for (String field : RULE_FIELDS) {
                parameter.setCustomParam(field, this.getModel().getValue(field, row));
            }
        }
        this.getPageCache().put("rulerow", String.valueOf(row));
        parameter.setCloseCallBack(new CloseCallBack(this, "settlerule"));
        this.getView().showForm(parameter);
    }

    /** A returned rule becomes a new row, or replaces the row it was opened from. */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (!"settlerule".equals(evt.getActionId()) || !(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> rule = (Map<?, ?>) evt.getReturnData();
        String cached = this.getPageCache().get("rulerow");
        int row = cached == null ? -1 : Integer.parseInt(cached);
        if (row < 0) {
            row = this.getModel().createNewEntryRow("entryentity");
        }
        for (String field : RULE_FIELDS) {
            this.getModel().setValue(field, rule.get(field), row);
        }
    }
}
