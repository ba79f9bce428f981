/*
 * List plugin for AP period closing that opens the close and reverse-close setting views from
 * toolbar buttons. It also lets the user delete exchange-adjustment bills for one selected row, in
 * two steps. First, itemClick finds the latest adjustment bill of the row's organization through
 * acquirePeriod, stores the organization and period ids in the page cache and shows a
 * confirmation. Then confirmCallBack reads those ids back and invokes the deleteadjexch operation,
 * passing them as option variables.
 */
package kd.fi.ap.formplugin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.form.AbstractCloseAccountList;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApCloseAccountList extends AbstractCloseAccountList {
    /**
     * Callback id that links the confirmation dialog to confirmCallBack.
     */
    private static final String deleteAdjExchCallBack = "deleteAdjExchCallBack";
    protected List<DynamicObject> finishedSettingOrgs = new LinkedList<>();

    /**
     * 获取已初始化的组织
     * @return 有权限且已初始化的组织
     */
    protected List<DynamicObject> getFinishedSettingOrgs() {
        // Loaded lazily. An empty result is reloaded on the next call because emptiness doubles as
        // the not-yet-loaded marker.
        if (finishedSettingOrgs.isEmpty()) {
            finishedSettingOrgs = OrgHelper.getAuthorizedInitializedOrgs("ap_closeaccount", "47150e89000000ac", false);
        }
        return finishedSettingOrgs;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs for every item before these keys are checked.
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "closeaccounts_btn":
                // Both buttons open the same entity and setting view and differ only in the first
                // argument.
                showCloseAccountsSettingView("closeaccount", "ap_closeaccount","ap_closeaccountsetting");
                break;
            case "anticloseaccounts_btn":
                showCloseAccountsSettingView("anticloseaccount", "ap_closeaccount","ap_closeaccountsetting");
                break;
            case "deleteadjexch_btn":
                IListView iListView = (IListView)this.getView();
                ListSelectedRowCollection selectedRowsData = iListView.getSelectedRows();

                if(EmptyUtils.isEmpty(selectedRowsData)) {
                    iListView.showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                            "ApCloseAccountList_0", "fi-ap-formplugin", new Object[0]));
                }
                // More than one selected row aborts with a business exception rather than a tip.
                if (selectedRowsData.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("请确认只选中一条数据后再取消调汇！",
                            "ApCloseAccountList_1", "fi-ap-formplugin", new Object[0]));
                }
                Map<DynamicObject, DynamicObject> initData = acquirePeriod(selectedRowsData);

                // param1: 组织，param2: 期间
                if(EmptyUtils.isEmpty(initData)) {
                    return;
                }
                // With one selected row the map holds at most one entry, so one confirmation is
                // shown. The ids are cached as strings because the answer to the dialog arrives in
                // a separate callback.
                for(Map.Entry<DynamicObject, DynamicObject> init: initData.entrySet()) {
                    Long orgId = (Long) init.getKey().getPkValue();
                    Long periodId = (Long) init.getValue().getPkValue();
                    getPageCache().put("adjexchorg", orgId.toString());
                    getPageCache().put("adjexchperiod", periodId.toString());
                    getView().showConfirm(String.format(ResManager.loadKDString("当前操作会删除%1$s组织%2$s内的调汇单，是否继续？",
                                    "ApCloseAccountList_2", "fi-ap-formplugin", new Object[0]), init.getKey().getString("name"), init.getValue().getString("name")),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deleteAdjExchCallBack));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取选中组织最新调汇单的期间
     * @param selectedRowsData 选中行
     * @return 组织与期间的映射
     */
    private Map<DynamicObject, DynamicObject> acquirePeriod(ListSelectedRowCollection selectedRowsData) {
        Map<DynamicObject, DynamicObject> closeAccountPeriodMap = new HashMap<>(16);
        for (ListSelectedRow rowData : selectedRowsData) {
            // Bills are matched by the row's main organization and by the AP business system.
            QFilter qFilter = new QFilter("org", "=", rowData.getMainOrgId()).and("bizsystem", "=", "AP");
            // 获取调汇单对应期间
            DynamicObject[] lastPeriod = BusinessDataServiceHelper.load("ap_adjexchbill", "org,period", qFilter.toArray(), "bizdate desc", 1);
            if (EmptyUtils.isEmpty(lastPeriod)) {
                // A row whose organization has no such bill stops the whole action with an
                // exception.
                throw new KDBizException(ResManager.loadKDString("当前组织没有调汇单", "ApCloseAccountList_3", "fi-ap-formplugin", new Object[]{rowData.getMainOrgId()}));
            }
            // The key is the organization object read from the bill, and the value is that bill's
            // period.
            closeAccountPeriodMap.put(lastPeriod[0].getDynamicObject("org"), lastPeriod[0].getDynamicObject("period"));
        }
        return closeAccountPeriodMap;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackID = e.getCallBackId();
        // Only the Yes answer to this dialog triggers the operation. Cancel, or any other dialog,
        // ends after the base handler.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, deleteAdjExchCallBack) && isOK) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("org", getPageCache().get("adjexchorg"));
            option.setVariableValue("period", getPageCache().get("adjexchperiod"));
            this.getView().invokeOperation("deleteadjexch", option);
        }
    }

    /**
     * Supplies the entity and permission item to the base class. The permission id is the same one
     * getFinishedSettingOrgs passes to OrgHelper.
     */
    protected String getCloseAccountEntity() {
        return "ap_closeaccount";
    }

    protected String getViewPermissionItemId() {
        return "47150e89000000ac";
    }
}
