/*
 * List plugin for ap_settleimport records. Hyperlinks open the main bill or the clicked entry's
 * bill. The "tblsettle" button checks whether entries share the header's account and currency,
 * then runs "settle" at once or after a confirmation dialog. The confirmed path goes through
 * closedCallBack with "operationConfirm" into invokeOperation("settle"), and afterDoOperation then
 * notifies and refreshes. "tbviewrecord" gathers matching ap_settlerecord ids and opens them as a
 * filtered list. preOpenForm blocks the list without the license group, and beforeDoOperation sets
 * the batch size for operations.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;

/**
 * 引入结算单列表插件
 * */
public class ApImportSettleList extends AbstractListPlugin {

    /**
     * License group checked in preOpenForm.
     */
    private static final String groupNumber = "PRO_ISR";

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        // Loads header and entry fields for the focused row before the field name is checked, so
        // every hyperlink click costs one load.
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "ap_settleimport","id,mainbillid,billentity,entry.id,entry.billid,entry.e_billentity");
        if ("mainbillnum".equals(fieldName)) {
            args.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            param.setPkId(rowData.get("mainbillid"));
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(rowData.getString("billentity"));
            this.getView().showForm(param);
        } else if ("billnum".equals(fieldName)) {
            args.setCancel(true);
            // The entry id comes from the selected row whose row key equals the clicked row index;
            // entryKey stays 0 when no selected row has that key.
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            long entryKey = 0L;
            for(ListSelectedRow selectedRow : selectedRows){
                if(rowIndex == selectedRow.getRowKey()){
                    entryKey = (Long)selectedRow.getEntryPrimaryKeyValue();
                    break;
                }
            }
            DynamicObjectCollection entryColl = rowData.getDynamicObjectCollection("entry");
            DynamicObject entry = null;
            for(DynamicObject entryObj : entryColl){
                long entryId = (Long) entryObj.getPkValue();
                if(entryKey == entryId){
                    entry = entryObj;
                    break;
                }
            }
            // When no entry matched, nothing opens, and the default hyperlink action is already
            // cancelled.
            if(!ObjectUtils.isEmpty(entry)) {
                BillShowParameter param = new BillShowParameter();
                param.setPkId(entry.get("billid"));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId(entry.getString("e_billentity"));
                this.getView().showForm(param);
            }
            return;
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // Both buttons need at least one selected row; otherwise a tip is shown and nothing runs.
        if(pks.length == 0 && ("tblsettle".equals(key) || "tbviewrecord".equals(key))){
            String message = ResManager.loadKDString("请选择要执行的数据。", "ApImportSettleList_6", "fi-ap-formplugin");
            getView().showTipNotification(message);
            return;
        }
        if("tblsettle".equals(key)){
            List<String> billNos = new ArrayList<>(pks.length);
            // All selected import bills are loaded in one query by id.
            DynamicObject[] importBill = BusinessDataServiceHelper.load("ap_settleimport", "billno,settlerelation,mainasstactid,maincurrency,entry.asstactid,entry.currency", new QFilter[]{new QFilter("id","in",pks)});
            for(DynamicObject bill : importBill){
                String settleRelation = bill.getString("settlerelation");
                // Bills with relation "aparsettle" skip the check. For other bills, the first
                // entry whose account or currency differs from the header adds that bill number
                // once and ends its scan; e.g. header (10, 1) with entries (10, 1), (11, 1) flags
                // the bill at the second entry.
                if(!"aparsettle".equals(settleRelation)){
                    Long mainAsstactId = bill.getDynamicObject("mainasstactid").getLong("id");
                    Long mainCurrencyId = bill.getDynamicObject("maincurrency").getLong("id");
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                    for(DynamicObject row : entry){
                        Long asstactId = row.getDynamicObject("asstactid").getLong("id");
                        Long asstCurrencyId = row.getDynamicObject("currency").getLong("id");
                        if(!mainAsstactId.equals(asstactId) || !mainCurrencyId.equals(asstCurrencyId)){
                            String billNoMsg = bill.getString("billno");
                            billNos.add(ResManager.loadKDString("引入结算编号：%s", "ApImportSettleList_7", "fi-ap-formplugin", new Object[]{billNoMsg}));
                            break;
                        }
                    }
                }
            }
            // With no mismatch, settle runs immediately; otherwise the mismatched bills are listed
            // for confirmation and settle runs later from closedCallBack.
            if(billNos.size() == 0){
                getView().invokeOperation("settle");
            }else{
                String title = ResManager.loadKDString("以下引入结算单主辅方往来户、币别不完全一致，是否继续结算？", "ApImportSettleList_5", "fi-ap-formplugin");
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(getView(), this);
                operationConfirmHelper.openOperationConfirm(title, null, billNos, false);
            }
        }
        if("tbviewrecord".equals(key)){
            DynamicObject[] datas = BusinessDataServiceHelper.load("ap_settleimport", "billno,mainbillid,org,entry.billid,settleresult", new QFilter[]{new QFilter("id","in",pks)});
            // An empty result means the selected ids no longer exist.
            if (datas.length == 0) {
                String message = ResManager.loadKDString("您选择的数据不存在，可能已被删除，请检查！", "ApImportSettleList_1", "fi-ap-formplugin");
                getView().showTipNotification(message);
                return;
            } else {
                viewSettleRecord(datas);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation started from this list gets a batch size of 1000, passed as a string
        // option.
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("operationConfirm".equals(e.getActionId())) {
            // Any non-null return data counts as confirmation.
            if (e.getReturnData() != null) {
                getView().invokeOperation("settle");
            }
        }
    }

    /**
     * Gathers main bill ids, org ids, import ids and entry bill ids from all selected records into
     * sets. It then keeps the settlement records that meet all four IN filters, matching
     * settlelogentryid against the import ids, and opens them in a new tab with "checkKey" set, or
     * shows a tip when none match.
     */
    private void viewSettleRecord(DynamicObject[] datas) {
        Set<Long> mainIds = new HashSet<>(datas.length);
        Set<Long> asstIds = new HashSet<>(datas.length);
        Set<Long> orgIds = new HashSet<>(datas.length);
        Set<Long> settleRecordIds = new HashSet<>(datas.length);
        Set<Long> settleImportIds = new HashSet<>(datas.length);

        for (DynamicObject data : datas) {
            mainIds.add(data.getLong("mainbillid"));
            orgIds.add(data.getLong("org.id"));
            settleImportIds.add(data.getLong("id"));
            DynamicObjectCollection entry = data.getDynamicObjectCollection("entry");
            for(DynamicObject asst : entry){
                asstIds.add(asst.getLong("billid"));
            }
        }

        // The filters in the array are ANDed, and each is an IN over the merged sets of all
        // selected records.
        DataSet mainDataSet = QueryServiceHelper.queryDataSet("ViewSettleByAllBill", "ap_settlerecord", "id",
                new QFilter[]{new QFilter("mainbillid", "in", mainIds),
                        new QFilter("org", "in", orgIds),
                        new QFilter("entry.billid", "in", asstIds),
                        new QFilter("settlelogentryid", "in", settleImportIds)}, null);
        for (Row row : mainDataSet) {
            settleRecordIds.add(row.getLong("id"));
        }

        if (settleRecordIds.size() > 0) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ap_settlerecord");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", settleRecordIds));
            parameter.setListFilterParameter(param);
            parameter.setCustomParam("checkKey", Boolean.TRUE);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无结算记录！", "ApImportSettleList_3", "fi-ap-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The success notification needs a fully successful result, while a refresh follows
        // whenever at least one pk succeeded, so a partial success refreshes with no notification.
        if ("settle".equals(operateKey)) {
            boolean success = e.getOperationResult().isSuccess();
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            if (success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("结算成功。", "ApImportSettleList_4", "fi-ap-formplugin"));
            }
            if (successPkIds.size() > 0) {
                getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Without the license group, opening is cancelled with the check's own message.
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(groupNumber);
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }
}
