package kd.fi.ap.formplugin.botp.cv;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The settlement-mode check of pushes from finance payables to payment applications. */
class FinAp2ApplyPayConvertValidatorTest {

    @Test
    void aSettleOrgSettlingByMaterialRowRefusesThePush() {
        List<Map<String, Object>> results = PushScenarios.run("push-payapply");
        // The string "null" means step 1 has no error key, so its push passed the check.
        assertEquals("null", value(results, 1, "error"));
        // AP-003's org 200 settles by material row (ap_003 = 1).
        assertEquals("按物料行结算不允许下推付款申请单", value(results, 2, "error"));
    }
}
