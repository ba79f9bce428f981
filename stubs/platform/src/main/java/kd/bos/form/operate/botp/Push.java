// Stand-in for the platform's push operation of a screen, and its ways of showing what a push made: the target bill,
// several target bills, or the push's report.
package kd.bos.form.operate.botp;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.host.ScreenHost;

public class Push extends AbstractOperate {

    public Push(String operateKey) {
        super(operateKey);
    }

    /** Shows the push's one target bill: the saved one by its id, else the unsaved one as a new bill. */
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        showMultiTargetBills(view, args, result, inCurrentForm);
    }

    /** Shows each target bill of the push, as showTargetBill shows one. */
    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result,
        boolean inCurrentForm) {
        for (Object id : result.getTargetBillIds()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(args.getTargetEntityNumber());
            parameter.setPkId(id);
            parameter.setStatus(OperationStatus.EDIT);
            view.showForm(parameter);
        }
        for (Map.Entry<String, DynamicObject> cached : result.cachedBills().entrySet()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(args.getTargetEntityNumber());
            parameter.setStatus(OperationStatus.ADDNEW);
            ScreenHost.cache(parameter, cached.getValue());
            view.showForm(parameter);
        }
    }

    /** Shows the push's report: why it made no bill. */
    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_report");
        parameter.setCustomParam("message", result.getMessage());
        view.showForm(parameter);
    }
}
