/*
 * Runs the helper twice on one payment application through a scenario. The first call, with true,
 * joins each row's paid amount into its linked purchase-order row: the amount is converted at the
 * bill's exchange rate, less the approved amount. The second call, with false, takes it back. The
 * stored order is read between the two calls.
 */
package kd.fi.ap.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The payment application's paid amounts joined to its purchase-order rows through the supply chain's service. */
class DisPurBillHelperTest {

    @Test
    void closingJoinsTheUnapprovedPaidAmountAndReopeningTakesItBack() {
        // Steps run in order and give one result each: index 0 is the closing call and index 1 is
        // the order as stored between the calls. The reopening step's result is not read; its
        // effect is checked through the stored order afterwards.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"pm_purorderbill": [{"id": 5, "billno": "PO-5", "billentry": [{"id": 51, "joinamount": 10}, {"id": 52, "joinamount": 0}]}],
                      "ap_payapply": [{"id": 1, "billno": "PA-001", "exchangerate": 2, "entry": [
                        {"id": 11, "e_corebillid": 5, "e_corebillentryid": 51, "e_paidamt": 50, "e_approvedseleamt": 30},
                        {"id": 12, "e_corebillid": 5, "e_corebillentryid": 52, "e_paidamt": 20, "e_approvedseleamt": 40}]}]},
             "steps": [{"new": "kd.fi.ap.helper.DisPurBillHelper", "method": "disposepmByBotp", "args": [{"$ref": "ap_payapply", "id": 1}, true]},
                       {"stored": "pm_purorderbill"},
                       {"new": "kd.fi.ap.helper.DisPurBillHelper", "method": "disposepmByBotp", "args": [{"$ref": "ap_payapply", "id": 1}, false]}]}
            """);
        // The closing step must report no error before its joined amounts mean anything.
        assertNull(results.get(0).get("error"));
        // 50 paid at rate 2 less 30 approved joins 70 to row 51; row 52's 40 less 40 joins nothing.
        assertEquals("[{seq=1, id=51, joinamount=80}, {seq=2, id=52, joinamount=0}]",
            String.valueOf(((Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0)).get("billentry")));
        // This load runs after all steps, so it shows the state after reopening: row 51 is back at
        // its seeded 10, because the 70 added on closing was taken out again.
        assertEquals(10, BusinessDataServiceHelper.loadSingle(5L, "pm_purorderbill").getDynamicObjectCollection("billentry").get(0)
            .getBigDecimal("joinamount").intValue());
    }
}
