// Stand-in for the platform's list view: the list of one bill form, with its bill list control.
package kd.bos.mvc.list;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    public ListView(ListShowParameter parameter) {
        super(parameter, null);
        addControl("billlistap", new BillList());
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** A list runs an operation on its selected bills. */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        getRequests().add("operation: " + operationKey);
        BillList list = getControl("billlistap");
        return Operations.run(operationKey, getBillFormId(),
            Operations.load(getBillFormId(), list.getSelectedRows().getPrimaryKeyValues()), option);
    }
}
