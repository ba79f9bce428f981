package kd.fi.ap.formplugin.writeback;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.botp.cv.PushScenarios;

/** Auditing and unauditing payables pushed from purchase orders (writeback.ap_finapbill.pm_purorderbill). */
class PurOrder2FinApBillWriteBackPluginTest {

    @Test
    void auditedPayablesTakeTheRemainingQuantityAndItsBaseQuantityFollowsByUnitConversion() {
        List<Map<String, Object>> results = PushScenarios.run("push-purorder");
        // Saved but not audited: nothing taken yet.
        assertEquals("8 2.66 3 1", remaining(results, 2));
        // Step 4 audits the payables; afterwards both orders have nothing left to take.
        assertEquals("true", value(results, 4, "result.success"));
        assertEquals("0 0 0 0", remaining(results, 5));
        // PO-001's payable unaudited: 8 boxes are 8/3 crates, rounded down to 2.66 as the crate says.
        assertEquals("8 2.66 0 0", remaining(results, 7));
    }

    /**
     * Reads four values: remaining quantity and base quantity of row 0 on each of the two purchase
     * orders.
     */
    private static String remaining(List<Map<String, Object>> results, int step) {
        return value(results, step, "result.0.billentry.0.joinpayablepriceqty") + " "
            + value(results, step, "result.0.billentry.0.joinpayablebaseqty") + " "
            + value(results, step, "result.1.billentry.0.joinpayablepriceqty") + " "
            + value(results, step, "result.1.billentry.0.joinpayablebaseqty");
    }
}
