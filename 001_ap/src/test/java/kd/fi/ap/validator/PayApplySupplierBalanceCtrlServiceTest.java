package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.OperateScenarios;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;

/** The supplier balance control of payment applications, run as the application list runs it. */
class PayApplySupplierBalanceCtrlServiceTest {

    @Test
    void submittedAmountsPlusOtherUnpaidApplicationsMayNotExceedTheSupplierBalance() {
        // Seeds the data the control reads; only the org, suppliers and amounts named below matter
        // to the expected message.
        OperateScenarios.run("payapply-supplierbalance");
        // Only application 1 is loaded, yet PA-002's unpaid 350 still counts, so the control finds
        // the supplier's other applications itself.
        DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply",
            "id,billno,settleorg,settlecurrency,entry.e_paymenttype,entry.e_asstacttype,entry.e_asstact,entry.e_approvedamt,entry.e_paidamt",
            new QFilter[] {new QFilter("id", "in", new Long[] {1L})});
        Object result = ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0080", null, (Object[]) applyBills);
        // Steel Ltd: 300 (the 900 of payment type 202 left out) plus PA-002's unpaid 350 against
        // 500 + the open payable of 100. Bolt Ltd: 600 against 1000.
        assertEquals("[组织：Head office，供应商：Steel Ltd，将超额 50]", String.valueOf(result));
    }
}
