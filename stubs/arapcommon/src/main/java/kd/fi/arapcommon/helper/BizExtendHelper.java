// Stand-in for the AR/AP module's extension points for customer code; the project registers no extension, so a hook runs only the standard step it wraps, if any.
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;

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

    /**
     * Hook around the plan row split of a payable screen: with no extension registered the
     * standard split runs on the view.
     */
    public static void invokePlanRowSplitApExt(PlanRowSplitService service, IFormView view) {
        service.splitPlanRow(view);
    }

    /**
     * Hook after a payable was imported on its screen: with no extension registered the import's
     * own after-import step (the given import helper) runs on the model.
     */
    public static void afterImportDataApExt(ImportDataEventArgs e, IAfterImportDataExt importHelper, IDataModel model) {
        importHelper.afterImportData(e, model);
    }

    /**
     * Extra filter on the payment (cas_paybill) or paid (ap_paidbill) bills a payable screen warns
     * about for prepayments; with no extension registered there is none (null).
     */
    public static QFilter addFinapPaySettleWarnFilter(IDataModel model, String entity) {
        return null;
    }

    /**
     * Hook on the filter of a counterparty's bank account list opened from a screen: with no
     * extension registered the filter is left as it is.
     */
    public static void payeeBankInfoFilter(ListFilterParameter filter, IFormView view) {
    }
}
