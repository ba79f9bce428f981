/*
 * Extends the ap_invoice bill form with finance actions. The "bar_assign" button opens the
 * payable-bill F7 through the invoice assignment service and records the invoice id in the page
 * cache. The F7's close result goes back to that service through closedCallBack. Before
 * "pushandsave", the invoice's "updateinvstatus" operation runs. After a successful match or
 * view-record operation, the code opens the ap_matchinvoice form, list or bill; which one depends
 * on the invoice's matched flag and its linked amount.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.JsonUtils;

public class InvoiceEdit4Fin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(InvoiceEdit4Fin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey().toLowerCase();
        if ("bar_assign".equals(key)) {
            DynamicObject invoice = this.getModel().getDataEntity(false);
            // Matched invoices are refused here with a tip, and no F7 opens.
            if (invoice.getBoolean("ismatched")) {
                this.getView().showTipNotification(ResManager.loadKDString("收票单已存在匹配记录，不允许进行指定应付操作。", "InvoiceEdit4Fin_0", "fi-ap-formplugin"));
                return;
            }
            // The current invoice id is stored as a JSON set under "invPks" in the page cache
            // before the F7 opens.
            Set<Long> invPks = new HashSet<>(2);
            invPks.add(invoice.getLong("id"));
            this.getPageCache().put("invPks", JsonUtils.objToJson(invPks));
            // The service comes from ArApServiceAPIFactory under the ASSGININVOICE key and is cast
            // to InvoiceAssignService.
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            ListShowParameter lsp = assignService.showFinApF7(getView(), new DynamicObject[]{invoice});
            if (lsp != null) {
                lsp.setCustomParam("apassign", "true"); //标识当前业务场景为指定应付
                // closedCallBack below only handles this action id, so the two strings must stay
                // equal.
                lsp.setCloseCallBack(new CloseCallBack(this, "finapbillF7"));
                this.getView().showForm(lsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The action id is compared without regard to case.
        if ("finapbillF7".equalsIgnoreCase(actionId)) {
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            assignService.closedCallBack(this, actionId, e.getReturnData());
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Before a push-and-save, the invoice's status is updated through the "updateinvstatus"
        // operation on this id. If that fails, the failure is only logged and the push goes on.
        if ("pushandsave".equals(key)) {
            DynamicObject invoice = this.getModel().getDataEntity(false);
            Set<Long> invPks = new HashSet<>(2);
            invPks.add(invoice.getLong("id"));
            OperationResult result = OperationServiceHelper.executeOperate("updateinvstatus", "ap_invoice", invPks.toArray(new Object[0]), OperateOption.create());
            if (!result.isSuccess()) {
                logger.info("UpdateInvStatus failed : " + result.getMessage());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        if ("inv4matchinv".equals(operateKey) && operationResult.isSuccess()) {
            DynamicObject invoiceBill = this.getModel().getDataEntity(false);
            boolean isMatch = invoiceBill.getBoolean("ismatched");        //是否已经匹配
            // The invoice counts as related when its unrelated amount differs from its price-tax
            // total. For example, a total of 100 with 60 still unrelated means 40 is already
            // linked to a payable.
            boolean isRelated = invoiceBill.getBigDecimal("unrelatedamt")
                    .compareTo(invoiceBill.getBigDecimal("pricetaxtotal")) != 0;  //是否按关联应付
            // There are four outcomes. Related but unmatched is refused. Matched and related needs
            // nothing more. Matched only opens the match list. Unmatched and unrelated opens the
            // match form.
            if (isRelated && !isMatch) {
                this.getView().showTipNotification(ResManager.loadKDString("当前收票单已关联指定应付单，不允许进行匹配。", "InvoiceEdit4Fin_1", "fi-ap-formplugin"));
                return;
            }
            Map<String, Object> customParams = new HashMap<>(1);
            List<Object> ids = new ArrayList<>(1);
            ids.add(invoiceBill.get("id"));
            // Both views receive the invoice id as a one-item list under "invids".
            customParams.put("invids", ids);
            if (isMatch) {
                if (isRelated) {
                    this.getView().showTipNotification(ResManager.loadKDString("已匹配并确认应付，无需匹配。", "InvoiceEdit4Fin_2", "fi-ap-formplugin"));
                    return;
                }
                // An invoice that is already matched gets the ap_matchinvoice list, not a new
                // match form.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("ap_matchinvoice");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setCustomParams(customParams);
                this.getView().showForm(listShowParameter);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ap_matchinvoice");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParams(customParams);
                this.getView().showForm(formShowParameter);
            }
        } else if ("tblviewrecord".equals(operateKey) && operationResult.isSuccess()) {
            IDataModel model = this.getModel();
            // The casts expect "id" to be a Long and "ismatched" to hold a Boolean.
            Long id = (Long) model.getValue("id");
            boolean ismatched = (Boolean) model.getValue("ismatched");
            if (!ismatched) {
                this.getView().showTipNotification(ResManager.loadKDString("发票未进行发票匹配，发票匹配后在进行查询", "InvoiceEdit4Fin_3", "fi-ap-formplugin"));
                return;
            }
            // This looks up the match record that has an entry whose invoiceid equals this
            // invoice's id.
            DynamicObject matchInvoice = BusinessDataServiceHelper.loadSingleFromCache("ap_matchinvoice", "id,entry", new QFilter[]{new QFilter("entry.invoiceid", "=", id)});
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("ap_matchinvoice");
            // The match record opens read-only in a new main tab.
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            long matchId = matchInvoice.getLong("id");
            billShowParameter.setPkId(matchId);
            getView().showForm(billShowParameter);
        }
    }
}
