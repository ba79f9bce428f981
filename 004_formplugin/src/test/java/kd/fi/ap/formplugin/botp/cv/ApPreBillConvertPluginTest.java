package kd.fi.ap.formplugin.botp.cv;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The payment plan of payables pushed from purchase orders (convert.pm_purorderbill.ap_finapbill). */
class ApPreBillConvertPluginTest {

    @Test
    void eachPayableGetsOneOpenPlanRowFromItsHead() {
        List<Map<String, Object>> results = PushScenarios.run("push-purorder");
        // Step 1 holds the payables pushed from the purchase orders.
        assertEquals("2026-04-30 00:00:00 71 90.4", value(results, 1, "result.0.planentity.0.planduedate") + " "
            + value(results, 1, "result.0.planentity.0.plansettletype") + " " + value(results, 1, "result.0.planentity.0.planpricetax"));
        // A null second plan row shows there is exactly one; it starts fully open at 90.4 with 0
        // settled.
        assertEquals("90.4 0 90.4 null", value(results, 1, "result.0.planentity.0.unplanlockamt") + " "
            + value(results, 1, "result.0.planentity.0.plansettledamt") + " "
            + value(results, 1, "result.0.planentity.0.unplansettlelocamt") + " " + value(results, 1, "result.0.planentity.1"));
        // PO-002 is free of charge: one plan row of nothing, due on its own delivery date.
        assertEquals("2026-05-31 00:00:00 0", value(results, 1, "result.1.planentity.0.planduedate") + " "
            + value(results, 1, "result.1.planentity.0.unplansettleamt"));
    }

    @Test
    void payablesTakeTheSettlementCurrencyAndTheirTaxRateOnAQuantityChange() {
        // Step 9 is the quantity change after the push again: 4 × 10 = 40, 13% of 40 = 5.2, and 40
        // + 5.2 = 45.2, which the plan row follows.
        List<Map<String, Object>> results = PushScenarios.run("push-purorder");
        // PO-002 settles in dollars over its yuan base.
        assertEquals("2 1", value(results, 1, "result.1.currency") + " " + value(results, 1, "result.1.basecurrency"));
        // PO-001 pushed again after its payable's unaudit: 4 boxes at 10 with 13% tax, and a plan of 45.2.
        assertEquals("40 5.2 5.2 45.2 45.2", value(results, 9, "result.data.detailentry.0.e_amount") + " "
            + value(results, 9, "result.data.detailentry.0.e_tax") + " " + value(results, 9, "result.data.detailentry.0.e_taxlocalamt")
            + " " + value(results, 9, "result.data.pricetaxtotal") + " " + value(results, 9, "result.data.planentity.0.planpricetax"));
    }
}
