package kd.fi.ap.formplugin.botp.cv;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Pushing payment applications to payment bills (convert.ap_payapply.cas_paybill). */
class ApplyPay2PayBillConvertPluginTest {

    @Test
    void payBillsGetTheAccountsBankThePayeesNameAndOpenRows() {
        // value counts steps from 1: step 1 pushes PA-001 and PA-002 into two pay bills, step 2
        // tries PA-003.
        List<Map<String, Object>> results = PushScenarios.run("push-paybill");
        // PA-001 has no paying bank: its account's bank 3; PA-002 keeps its bank 4.
        assertEquals("3 4", value(results, 1, "result.0.payerbank") + " " + value(results, 1, "result.1.payerbank"));
        // The supplier's own name replaces the old one; the payee without a type keeps its name.
        assertEquals("{zh_CN=Steel Ltd} Walk-in payee", value(results, 1, "result.0.payeename") + " "
            + value(results, 1, "result.1.payeename"));
        // The first bill's second row carries the same 20 into its unlocked and its unsettled
        // amount.
        assertEquals("20 20", value(results, 1, "result.0.entry.1.e_unlockamt") + " "
            + value(results, 1, "result.0.entry.1.e_unsettledamt"));
        // PA-003 has a payee change bill still to be audited.
        assertEquals("请选择已审核、冻结状态=未冻结、已锁定金额未超过核准金额且下游不存在未审核的收款信息变更单的数据。",
            value(results, 2, "error"));
    }
}
