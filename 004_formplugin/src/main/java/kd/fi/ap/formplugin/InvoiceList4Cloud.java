/*
 * Handles three toolbar buttons on an invoice list: opening a modal dialog to collect invoices,
 * opening a modal dialog to download them, and clearing ConfigCache. Both dialogs receive an
 * orgPk. It comes from the first selected main org, or from the request's org when none is
 * selected. When the collect dialog closes with data, closedCallBack parses it and refreshes the
 * list. It then names any invoices whose serial numbers the result reports as already existing.
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.JsonUtils;

public class InvoiceList4Cloud extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(InvoiceList4Cloud.class);

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The key is lower-cased before comparing, and all three constants are lower case, so the
        // button keys match regardless of their case.
        String key = evt.getItemKey().toLowerCase();
        if ("tblcollect".equals(key)) {
            this.collect();
        } else if ("tbldownload".equals(key)) {
            this.download();
        } else if ("tblclearcache".equals(key)) {
            // ConfigCache.clear() is a static call, not tied to this list's org or selection, and
            // success is shown without checking any result.
            ConfigCache.clear();
            this.getView().showSuccessNotification("Success");
        }

    }

    /**
     * Opens ap_invdownload modally with orgPk, tagging its close callback as invDownload.
     */
    private void download() {
        long orgPk = RequestContext.get().getOrgId();
        IListView listView = (IListView)this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        // orgPk defaults to the current request org; when main orgs are selected, the first one
        // wins, e.g. selected [101, 205] gives 101.
        if (!selectedMainOrgIds.isEmpty()) {
            orgPk = selectedMainOrgIds.get(0);
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ap_invdownload");
        parameter.setCloseCallBack(new CloseCallBack(this, "invDownload"));
        parameter.getCustomParams().put("orgPk", orgPk);
        this.getView().showForm(parameter);
    }

    /**
     * With no rows selected, opens the collect dialog. With several rows selected, it refuses.
     * With exactly one row, it checks that the invoice is saved with invoice status "4" and
     * otherwise warns; when the check passes, it opens the collect dialog.
     */
    private void collect() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.showInvCollect();
        } else if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据！", "InvoiceList4Cloud_0", "fi-ap-formplugin", new Object[0]));
        } else {
            Object pk = selectedRows.get(0).getPrimaryKeyValue();
            // Only the listed fields are loaded; billstatus and invoicestatus are the two the
            // check below reads.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pk, "ap_invoice", "org, billstatus, biztype, invoicestatus, serialno");
            if (!BillStatusEnum.SAVE.getValue().equals(invoice.getString("billstatus")) || !"4".equals(invoice.getString("invoicestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只有暂存且发票状态异常的，才允许采集！", "InvoiceList4Cloud_1", "fi-ap-formplugin", new Object[0]));
            } else {
                this.showInvCollect();
            }
        }

    }

    /**
     * Resolves orgPk the same way as download, but opens ap_invcollect with the invCollect tag
     * that closedCallBack acts on.
     */
    private void showInvCollect() {
        long orgPk = RequestContext.get().getOrgId();
        IListView listView = (IListView)this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        if (!selectedMainOrgIds.isEmpty()) {
            orgPk = selectedMainOrgIds.get(0);
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("orgPk", orgPk);
        parameter.setFormId("ap_invcollect");
        parameter.setCloseCallBack(new CloseCallBack(this, "invCollect"));
        this.getView().showForm(parameter);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the collect dialog closing with non-empty return data is handled; that data is
        // parsed from JSON into CloudInvoiceResultVO.
        if ("invCollect".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            CloudInvoiceResultVO resultVO = JsonUtils.jsonToObj(String.valueOf(returnData), CloudInvoiceResultVO.class);
            // A null or empty result is only logged as a failure, with no refresh or message.
            if (resultVO != null && !resultVO.isEmpty()) {
                logger.info("---success---导入发票成功！");
                IListView listView = (IListView)this.getView();
                // The refresh comes before the duplicate check, so newly collected invoices show
                // even when some were rejected.
                listView.refresh();
                List<String> hasExistInvoices = resultVO.getHasExistInvoices();
                if (ObjectUtils.isEmpty(hasExistInvoices)) {
                    return;
                }

                // hasExistInvoices holds serial numbers, which are matched against serialno to
                // fetch each invoice's number and code for the message.
                DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "invoicecode,invoiceno", new QFilter[]{new QFilter("serialno", "in", hasExistInvoices)});
                StringBuilder builder = new StringBuilder();

                for (DynamicObject invoice : invoices) {
                    // Adds one line per existing invoice, with %1$s as the invoice number and %2$s
                    // as the invoice code; the lines are joined by newlines into one error
                    // notification.
                    builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：发票已存在，不允许采集。", "InvoiceList4Cloud_2", "fi-ap-formplugin", new Object[0]), invoice.getString("invoiceno"), invoice.getString("invoicecode")));
                    builder.append('\n');
                }

                // If the query found none of the serial numbers, no error is shown.
                if (builder.length() > 0) {
                    this.getView().showErrorNotification(String.valueOf(builder));
                }
            } else {
                logger.info("---failure---导入发票失败！");
            }
        }

    }
}
