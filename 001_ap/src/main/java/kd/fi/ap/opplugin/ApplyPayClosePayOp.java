/*
 * Closes payment on payment-apply bills once ApplyPayClosePayValidator passes. At transaction end,
 * each bill with paystatus Unpaid is switched to Norequired and every bill gets billstatus D. The
 * bills are then saved directly and run through the ap_payapply save operation with
 * mutex_writeback set to false.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.ApplypaystatusEnum;
import kd.fi.ap.validator.ApplyPayClosePayValidator;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApplyPayClosePayOp extends AbstractOperationServicePlugIn {

    public void initialize(InitOperationArgs e) {
        super.initialize(e);
    }

    /**
     * Adds the amount, status and source fields to the loaded fields; paystatus and billstatus are
     * rewritten in endOperationTransaction.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("exchangerate");
        lst.add("applyamount");
        lst.add("approvalamount");
        lst.add("paystatus");
        lst.add("billstatus");
        lst.add("e_paidamt");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("e_corebillid");
        lst.add("e_corebillentryid");
        lst.add("e_approvedamt");
        lst.add("e_approvedseleamt");
        lst.add("lockedamt");
        lst.add("settleorg");

    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApplyPayClosePayValidator());
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * The status changes are made at transaction end and persisted here by explicit calls.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for(DynamicObject appBill : entities) {
            String payStatus = appBill.getString("paystatus");
            // Only Unpaid becomes Norequired; any other pay status is left as it is.
            if(ApplypaystatusEnum.Unpaid.getValue().equals(payStatus)) {
                appBill.set("paystatus", ApplypaystatusEnum.Norequired.getValue());
            }
            // Every bill is set to D whatever its pay status.
            appBill.set("billstatus", "D");
        }
        // With no bills, nothing is saved and the save operation is not run.
        if (EmptyUtils.isNotEmpty(entities)) {
            SaveServiceHelper.save(entities);
            Object[] ids = Arrays.stream(entities).map(DataEntityBase::getPkValue).toArray(Object[]::new);
            OperateOption option = OperateOption.create();
            // The option variable mutex_writeback is passed as "false" to the save operation run
            // by id.
            option.setVariableValue("mutex_writeback", "false");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_payapply", ids, option);
            // The save result is handed to OperationHelper.assertResult so its outcome is checked
            // before the transaction ends.
            OperationHelper.assertResult(saveResult);
        }

    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

}
