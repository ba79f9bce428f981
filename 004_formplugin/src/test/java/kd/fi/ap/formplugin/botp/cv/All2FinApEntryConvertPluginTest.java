package kd.fi.ap.formplugin.botp.cv;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Pushing estimated payables to finance payables (convert.ap_busbill.ap_finapbill). */
class All2FinApEntryConvertPluginTest {

    @Test
    void rowsStartOpenForTheirAmountAndTheirBaseAmount() {
        // Step 1 is the push; open() reads its result rows.
        List<Map<String, Object>> results = PushScenarios.run("push-busbill");
        // The open amounts follow the amount without tax (100), not the 106 with tax.
        assertEquals("100 100 100 100", open(results, "result.0.detailentry.0."));
        // BB-002 at rate 7: the open base amount is the row's 210, not its 222.6 with tax.
        assertEquals("30 30 30 210", open(results, "result.1.detailentry.0."));
    }

    @Test
    void savedPayablesCarryTheirTypeBaseCurrencyAndPlanAndTakeAQuantityChange() {
        // Step 6 holds the saved payables and step 7 the quantity change on a payable screen.
        List<Map<String, Object>> results = PushScenarios.run("push-busbill");
        // BB-001's purchase payable over a yuan base, its base tax, and one plan row of its 146 due when the estimate is.
        assertEquals("82 1 6 106 146 2026-04-02 00:00:00", value(results, 6, "result.0.billtypeid") + " "
            + value(results, 6, "result.0.basecurrency") + " " + value(results, 6, "result.0.detailentry.0.e_taxlocalamt") + " "
            + value(results, 6, "result.0.detailentry.0.e_uninvoicedamt") + " "
            + value(results, 6, "result.0.planentity.0.planpricetax") + " " + value(results, 6, "result.0.planentity.0.planduedate"));
        // 3 at 50 with 6% tax.
        assertEquals("150 9 159", value(results, 7, "result.data.detailentry.0.e_amount") + " "
            + value(results, 7, "result.data.detailentry.0.e_tax") + " " + value(results, 7, "result.data.detailentry.0.e_pricetaxtotal"));
    }

    private static String open(List<Map<String, Object>> results, String row) {
        // Joins a row's e_unverifyamount, unlockamt, unsettleamt and unsettleamtbase from step 1,
        // in that order.
        return value(results, 1, row + "e_unverifyamount") + " " + value(results, 1, row + "unlockamt") + " "
            + value(results, 1, row + "unsettleamt") + " " + value(results, 1, row + "unsettleamtbase");
    }
}
