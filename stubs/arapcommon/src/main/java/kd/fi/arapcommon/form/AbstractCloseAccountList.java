// Stand-in for the AR/AP module's base of the close-account lists: lists only the orgs that have finished initialisation and that the user may see; the close and reopen buttons check the selected rows' orgs, open the date setting form with them ("pks", "operation") and, with the date it returns, run that operation on the selected rows ("closedate" as yyyy-MM-dd).
package kd.fi.arapcommon.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractCloseAccountList extends AbstractListPlugin {

    private static final String CLOSE = "closeaccount";
    private static final String ANTICLOSE = "anticloseaccount";

    /** The orgs that have finished initialisation and in which the user may view the close-account list. */
    protected abstract List<DynamicObject> getFinishedSettingOrgs();

    /** The close-account entity of the application's side. */
    protected abstract String getCloseAccountEntity();

    /** The permission item needed to view the close-account list. */
    protected abstract String getViewPermissionItemId();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("org", "in", finishedOrgIds()));
    }

    /**
     * Opens the setting form for the operation ("closeaccount" or "anticloseaccount") on the
     * selected rows of the close-account entity; refused when nothing is selected or a row's org
     * is not among the finished ones.
     */
    protected void showCloseAccountsSettingView(String operation, String closeAccountEntity, String settingFormId) {
        Object[] pks = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "AbstractCloseAccountList_0",
                "fi-arapcommon"));
            return;
        }
        Set<Long> finished = finishedOrgIds();
        List<Long> ids = new ArrayList<>(pks.length);
        for (DynamicObject row : QueryServiceHelper.query(closeAccountEntity, "id,org,org.name as orgname",
            new QFilter[] {new QFilter("id", "in", pks)})) {
            if (!finished.contains(row.getLong("org"))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("组织%s未结束初始化或无权限，不能执行此操作。",
                    "AbstractCloseAccountList_1", "fi-arapcommon"), row.getString("orgname")));
                return;
            }
            ids.add(row.getLong("id"));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(settingFormId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(CLOSE.equals(operation)
            ? ResManager.loadKDString("关账", "AbstractCloseAccountList_2", "fi-arapcommon")
            : ResManager.loadKDString("反关账", "AbstractCloseAccountList_3", "fi-arapcommon"));
        parameter.setCustomParam("pks", ids);
        parameter.setCustomParam("operation", operation);
        parameter.setCloseCallBack(new CloseCallBack(this, operation));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object date = e.getReturnData();
        if (!CLOSE.equals(actionId) && !ANTICLOSE.equals(actionId) || date == null) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("closedate",
            date instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) date) : String.valueOf(date));
        getView().invokeOperation(actionId, option);
        getView().invokeOperation("refresh");
    }

    private Set<Long> finishedOrgIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject org : getFinishedSettingOrgs()) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
