/*
 * Deprecated helper that opens the invoice selection list for a single payable bill through
 * InvoiceAssignService. It then passes the list's close result back to the same service.
 */
package kd.fi.ap.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.ap.business.invoice.InvoiceAssignService;

@Deprecated
public class FinApBill4InvCommon {
    
    /**
     * 显示发票F7弹窗
     */
    public void showInvoiceF7(AbstractFormPlugin plugin, DynamicObject finbill){
        InvoiceAssignService assignService = new InvoiceAssignService();
        // A null parameter means the service offers no list to show, so no form is opened.
        ListShowParameter lsp = assignService.showInvoiceF7(plugin.getView(),new DynamicObject[]{finbill});
        if(lsp != null){
            // The action id "invoiceF7" is returned to the plugin's own closed callback, which
            // must forward it to closedCallBack below.
            lsp.setCloseCallBack(new CloseCallBack(plugin, "invoiceF7"));
            plugin.getView().showForm(lsp);
        }
    }
    
    /**
     * 处理发票F7关闭回调
     */
    public void closedCallBack(AbstractFormPlugin plugin, String actionId, Object returnData){
        InvoiceAssignService assignService = new InvoiceAssignService();
         assignService.closedCallBack(plugin,actionId,returnData);
    }
}
