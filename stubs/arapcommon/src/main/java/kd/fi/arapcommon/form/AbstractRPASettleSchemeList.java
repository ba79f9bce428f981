// Stand-in for the AR/AP module's base of the smart-settlement (RPA) scheme lists: the "viewlog" button lists the logs ("scheme" naming the scheme) of the one selected scheme, and an enable or disable that changed schemes is announced and the list refreshed.
package kd.fi.arapcommon.form;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public abstract class AbstractRPASettleSchemeList extends AbstractListPlugin {

    /** The scheme entity of the application's side. */
    protected abstract String settleSchemeEntity();

    /** The log entity of the application's side. */
    protected abstract String settleLogEntity();

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!"viewlog".equals(evt.getItemKey())) {
            return;
        }
        Object[] pks = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if (pks.length != 1) {
            getView().showTipNotification(pks.length == 0
                ? ResManager.loadKDString("请选择要执行的数据。", "AbstractRPASettleSchemeList_0", "fi-arapcommon")
                : ResManager.loadKDString("请选择单条数据联查！", "AbstractRPASettleSchemeList_1", "fi-arapcommon"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(settleLogEntity());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("scheme", "=", pks[0]));
        parameter.setListFilterParameter(filter);
        getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        if (!"enable".equals(key) && !"disable".equals(key) || result == null || result.getSuccessPkIds().isEmpty()) {
            return;
        }
        getView().showSuccessNotification("enable".equals(key)
            ? ResManager.loadKDString("启用成功。", "AbstractRPASettleSchemeList_2", "fi-arapcommon")
            : ResManager.loadKDString("禁用成功。", "AbstractRPASettleSchemeList_3", "fi-arapcommon"));
        getView().invokeOperation("refresh");
    }
}
