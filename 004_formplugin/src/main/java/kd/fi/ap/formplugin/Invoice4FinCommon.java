/*
 * Opens the payable-bill F7 list for one invoice on behalf of another form plugin, then hands the
 * list's close result back to the invoice assignment service. Each call creates its own service
 * instance, so no state is kept between opening the list and handling its result.
 */
package kd.fi.ap.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.ap.business.invoice.InvoiceAssignService;

@Deprecated
public class Invoice4FinCommon {


    public void showInvoiceF7(AbstractFormPlugin plugin, DynamicObject invoice, boolean isMultiSelect) {
        InvoiceAssignService assignService = new InvoiceAssignService();
        // When the service returns null, no list opens.
        ListShowParameter lsp = assignService.showFinApF7(plugin.getView(), new DynamicObject[]{invoice});
        if (lsp != null) {
            // The calling plugin's closed callback must match the action id "finapbillF7" before
            // it passes the result to closedCallBack here.
            lsp.setCloseCallBack(new CloseCallBack(plugin, "finapbillF7"));
            plugin.getView().showForm(lsp);
        }
    }

    public void closedCallBack(AbstractFormPlugin plugin, String actionId, Object returnData) {
        InvoiceAssignService assignService = new InvoiceAssignService();
        assignService.closedCallBack(plugin, actionId, returnData);
    }
}
