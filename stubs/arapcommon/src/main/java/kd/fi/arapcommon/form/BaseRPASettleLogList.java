// Stand-in for the AR/AP module's base of the smart-settlement (RPA) log lists: its panels (finance bills, cashier bills, settled bills: number and amount, and refresh) call click, and a panel opens the settle records that the selected logs' runs made, those records naming the log in "settlelogentryid".
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class BaseRPASettleLogList extends AbstractListPlugin {

    /**
     * The entities of the application's side: "rpaSttleLogEntity" (the log), "finBillEntity",
     * "casBillEntity", "schemeBillEntity" and "settleRecord".
     */
    protected abstract Map<String, String> rpaSttleEntityMap();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("finnum_panel", "finamt_panel", "casnum_panel", "casamt_panel", "settlenum_panel",
            "settleamt_panel", "font_refresh");
    }

    /**
     * Opens the list of the settle records (entity settleRecordEntity) made by the runs of the
     * selected logs, limited to the comma-separated settle relations unless they are empty.
     */
    protected void openSettleRecordList(String settleRelations, String settleRecordEntity) {
        Object[] pks = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BaseRPASettleLogList_0",
                "fi-arapcommon"));
            return;
        }
        Set<Object> logIds = new LinkedHashSet<>();
        for (DynamicObject log : QueryServiceHelper.query(rpaSttleEntityMap().get("rpaSttleLogEntity"), "id",
            new QFilter[] {new QFilter("id", "in", pks)})) {
            logIds.add(log.getLong("id"));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("settlelogentryid", "in", logIds));
        if (settleRelations != null && !settleRelations.trim().isEmpty()) {
            filters.add(new QFilter("settlerelation", "in", Arrays.asList(settleRelations.trim().split("\\s*,\\s*"))));
        }
        Set<Long> recordIds = new LinkedHashSet<>();
        for (DynamicObject record : QueryServiceHelper.query(settleRecordEntity, "id", filters.toArray(new QFilter[0]))) {
            recordIds.add(record.getLong("id"));
        }
        if (recordIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无结算记录！", "BaseRPASettleLogList_1",
                "fi-arapcommon"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(settleRecordEntity);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", recordIds));
        parameter.setListFilterParameter(filter);
        parameter.setCustomParam("checkKey", Boolean.TRUE);
        getView().showForm(parameter);
    }
}
