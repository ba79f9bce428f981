/*
 * List plugin for payable finance bills that adds invoice assignment and invoice viewing. A
 * toolbar click stores the selected primary keys in the page cache and, for the assign button,
 * opens an invoice picker from the assign service for exactly one bill. Closing that picker hands
 * the returned data back to the same service. The toviewinvoice operation is cancelled unless
 * exactly one bill with at least one invoice entry row is selected; once it succeeds, the invoice
 * page opens for the first successful key.
 */
package kd.fi.ap.formplugin;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

public class FinApBillList4Inv extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent e){
        super.itemClick(e);
        String key = e.getItemKey();
        BillList billList = (BillList)this.getControl("billlistap"); // 从页面获取列表id为billlistap
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();  // 获取列表中已选的行
        ListView listView = (ListView)this.getView();
        String entityTypeId = listView.getEntityTypeId();
        // Keys are collected into a set, so duplicate rows count once in the size checks below.
        Set<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        // This is cached as JSON on every toolbar click, before the button key is checked, so the
        // cached value always reflects the latest selection.
        this.getPageCache().put("finPks", JsonUtils.objToJson(ids));
        if("bar_assign".equals(key)){
            if (EmptyUtils.isEmpty(ids)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "FinApBillList4Inv_2", "fi-ap-formplugin"));
                return;
            }
            if(ids.size() > 1){
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择单条数据！", "FinApBillList4Inv_0", "fi-ap-formplugin"));
                return;
            }
            // Safe after the checks above, which ensure the set holds exactly one key.
            Object pk = selectedRows.get(0).getPrimaryKeyValue();
            // Only the listed fields are loaded, so the bill handed to showInvoiceF7 carries no
            // other properties.
            DynamicObject finbill = BusinessDataServiceHelper.loadSingle(pk, entityTypeId,
                    "org, asstacttype, asstact, sourcebilltype, uninvoicedamt,billstatus,isinvoicematch,billno,currency");
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            ListShowParameter lsp = assignService.showInvoiceF7(this.getView(), new DynamicObject[]{finbill});
            // A null parameter means no picker is shown and nothing else happens.
            if (lsp != null) {
                lsp.setCustomParam("apassign","true");
                // The action id invoiceF7 ties the picker's close to the branch in closedCallBack.
                lsp.setCloseCallBack(new CloseCallBack(this, "invoiceF7"));
                this.getView().showForm(lsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // This compares case-insensitively, so the id must match the one set in itemClick apart
        // from case.
        if ("invoiceF7".equalsIgnoreCase(actionId)) {
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            assignService.closedCallBack(this, actionId, e.getReturnData());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each check below calls setCancel, so the operation never runs for an invalid selection.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("toviewinvoice".equals(operateKey)) {
            // 获取选中的单据Id列表
            BillList billList = this.getControl("billlistap");

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();  // 获取列表中已选的行
            Set<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (billIds.isEmpty()) {
                // 请选择要执行的数据！
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "InvoiceList_10", "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }
            if (billIds.size()!=1) {
                // 请选择一条单据查看！
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条单据查看！", "InvoiceList_11", "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }
            Object finApBillId = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject finApBill =
                    BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill", "inventry.id");
            // This also cancels when the bill no longer exists.
            if (finApBill == null || finApBill.getDynamicObjectCollection("inventry").isEmpty()) {
                // 未找到关联发票。
                this.getView().showTipNotification(
                        ResManager.loadKDString("未找到关联发票。", "FinApBillEdit4Inv_2", "fi-ap-formplugin"));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Because && binds tighter than ||, assign refreshes whatever its result, while antiassign
        // refreshes only on success.
        if ("assign".equals(operateKey) || "antiassign".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        if("toviewinvoice".equals(operateKey)&&operationResult.isSuccess()){
            List<Object> successIds = operationResult.getSuccessPkIds();
            // The first success key is converted through its string form to a long;
            // beforeDoOperation has already limited the selection to one bill.
            ShowInvoiceCloudPageUtil.viewInvoice(this.getView(),Long.parseLong(String.valueOf(successIds.get(0))));
        }
    }
}
