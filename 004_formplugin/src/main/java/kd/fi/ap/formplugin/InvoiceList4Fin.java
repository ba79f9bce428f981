/*
 * Drives two invoice-list workflows: assigning selected invoices through an F7 picker built by
 * InvoiceAssignService, and opening the ap_matchinvoice page after the inv4matchinv or
 * tblviewrecord operations succeed. The selection is read from the billlistap control each time
 * and reloaded from ap_invoice by id, so the checks use stored values rather than list columns.
 * The F7 close result is handed back to the same service instance that built the picker. An
 * assign, or an antiassign that succeeded, refreshes the list.
 */
package kd.fi.ap.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.arapcommon.util.JsonUtils;

public class InvoiceList4Fin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(InvoiceList4Fin.class);
    /**
     * One service instance per plugin, so the same object builds the F7 and handles its close
     * callback.
     */
    private InvoiceAssignService assignService = new InvoiceAssignService();

    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if ("tbl_assign".equals(key)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Primary keys are collected into a set, so duplicates collapse.
            Set<Object> ids = (Set)selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            this.getPageCache().put("invPks", JsonUtils.objToJson(ids));
            DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "billstatus,billno,org, asstacttype, receivablessupp, unrelatedamt,currency,invoicestatus,ismatched", new QFilter[]{new QFilter("id", "in", ids)});
            // An empty selection, or ids with no ap_invoice row, both load nothing and end with a
            // tip.
            if (invoiceBills.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceList4Fin_3", "fi-ap-formplugin", new Object[0]));
                return;
            }

            // showFinApF7 may return null, and then no form opens; otherwise apassign=true and the
            // finapbillF7 tag are added before showing it.
            ListShowParameter lsp = this.assignService.showFinApF7(this.getView(), invoiceBills);
            if (lsp != null) {
                lsp.setCustomParam("apassign", "true");
                lsp.setCloseCallBack(new CloseCallBack(this, "finapbillF7"));
                this.getView().showForm(lsp);
            }
        }

    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The tag comparison ignores case, and the tag is passed on to the service as received.
        if ("finapbillF7".equalsIgnoreCase(actionId)) {
            this.assignService.closedCallBack(this, actionId, e.getReturnData());
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Unless the key is assign, or antiassign that succeeded, control falls into the branches
        // below; those two cases refresh the list. assign refreshes even when the operation
        // failed.
        if (!"assign".equals(operateKey) && (!"antiassign".equals(operateKey) || !operationResult.isSuccess())) {
            if ("inv4matchinv".equals(operateKey) && operationResult.isSuccess()) {
                BillList billList = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Set<Object> ids = (Set)selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "id,ismatched,unrelatedamt,pricetaxtotal", new QFilter[]{new QFilter("id", "in", ids)});
                Set<Object> matchIds = new HashSet(8);
                Set<Object> relatedIds = new HashSet(8);

                for (DynamicObject invoiceBill : invoiceBills) {
                    if (invoiceBill.getBoolean("ismatched")) {
                        matchIds.add(invoiceBill.getPkValue());
                    }

                    // compareTo ignores scale, so 100.00 and 100 count as equal; any gap between
                    // unrelatedamt and pricetaxtotal marks the invoice as already related to a
                    // payable.
                    if (invoiceBill.getBigDecimal("unrelatedamt").compareTo(invoiceBill.getBigDecimal("pricetaxtotal")) != 0) {
                        relatedIds.add(invoiceBill.getPkValue());
                    }
                }

                // Matched and unmatched invoices cannot be mixed: with 3 loaded and 1 matched, 1
                // != 3 stops here, while 0 or 3 matched pass.
                if (matchIds.size() > 0 && matchIds.size() != invoiceBills.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("匹配状态不同，不允许进行匹配，请勾选匹配状态相同的数据重试。", "InvoiceList4Fin_8", "fi-ap-formplugin", new Object[0]));
                    return;
                }

                // Any related invoice blocks matching, whatever its match state.
                if (relatedIds.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在已关联指定应付单，不允许进行匹配，请勾选未关联指定应付单的数据重试。", "InvoiceList4Fin_11", "fi-ap-formplugin", new Object[0]));
                    return;
                }

                Map<String, Object> customParams = new HashMap(1);
                // invids carries the selected ids to the match page, whichever way it opens.
                customParams.put("invids", ids);
                if (matchIds.size() == invoiceBills.length) {
                    // relatedIds is empty by this point, so this equality holds only when no
                    // invoices loaded (0 == 0).
                    if (relatedIds.size() == invoiceBills.length) {
                        this.getView().showTipNotification(ResManager.loadKDString("已匹配并确认应付，无需匹配。", "InvoiceList4Fin_9", "fi-ap-formplugin", new Object[0]));
                        return;
                    }

                    // When all are matched, the match page opens as a list in a new main tab; a
                    // list plugin that reads invids, as InvoiceMatchList does, narrows it to these
                    // invoices.
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId("ap_matchinvoice");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.setCustomParams(customParams);
                    this.getView().showForm(listShowParameter);
                } else {
                    // When none are matched, ap_matchinvoice opens as a form rather than a list,
                    // also in a new main tab.
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("ap_matchinvoice");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setCustomParams(customParams);
                    this.getView().showForm(formShowParameter);
                }
            } else if ("tblviewrecord".equals(operateKey) && operationResult.isSuccess()) {
                BillList billList = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Set<Object> ids = (Set)selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "id,ismatched,unrelatedamt", new QFilter[]{new QFilter("id", "in", ids)});
                Set<Object> matchIds = new HashSet(8);

                for (DynamicObject invoiceBill : invoiceBills) {
                    if (invoiceBill.getBoolean("ismatched")) {
                        matchIds.add(invoiceBill.getPkValue());
                    }
                }

                // Viewing records requires every loaded invoice to be matched; one unmatched row
                // stops it.
                if (matchIds.size() != invoiceBills.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在未匹配数据，请勾选已匹配数据后重试。", "InvoiceList4Fin_10", "fi-ap-formplugin", new Object[0]));
                    return;
                }

                // Finds match records having any entry whose invoiceid is selected, read through
                // the cache; the map is keyed by primary key, so each record counts once.
                Map<Object, DynamicObject> matchInvIds = BusinessDataServiceHelper.loadFromCache("ap_matchinvoice", "id,entry", new QFilter[]{new QFilter("entry.invoiceid", "in", ids)});
                ListShowParameter formShowParameter;
                // Exactly one match record opens directly in view mode, while zero or several fall
                // through to a list filtered by invids.
                if (matchInvIds.size() == 1) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setFormId("ap_matchinvoice");
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    Long matchId = 0L;

                    // The map has one entry here, so the loop just takes its id.
                    for (Map.Entry<Object, DynamicObject> matchInvoice : matchInvIds.entrySet()) {
                        matchId = matchInvoice.getValue().getLong("id");
                    }

                    billShowParameter.setPkId(matchId);
                    this.getView().showForm(billShowParameter);
                } else {
                    formShowParameter = new ListShowParameter();
                    formShowParameter.setBillFormId("ap_matchinvoice");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    Map<String, Object> customParams = new HashMap(1);
                    customParams.put("invids", ids);
                    formShowParameter.setCustomParams(customParams);
                    this.getView().showForm(formShowParameter);
                }
            }
        } else {
            this.getView().invokeOperation("refresh");
        }

    }
}
