// Stand-in for the AR/AP module's extension points for customer code; the project registers no extension, so a hook has nothing to call.
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

public class BizExtendHelper {

    /**
     * Hook after invoices downloaded from the invoice cloud were turned into receipt bills. With
     * no extension registered the invoices and bills are left as they are.
     */
    public static void afterImportInvoice(List<InvoiceVO> invoices, List<DynamicObject> bills) {
    }

    /**
     * Hook after a business step (named by bizKey, for example "finap_collect_invoice") finished
     * on a screen. With no extension registered the view is left as it is.
     */
    public static void afterBizProcess(IFormView view, String bizKey) {
    }
}
