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
        List<Map<String, Object>> results = PushScenarios.run("push-busbill");
        // The open amounts follow the amount without tax (100), not the 106 with tax.
        assertEquals("100 100 100 100", open(results, "result.0.detailentry.0."));
        // BB-002 at rate 7: the open base amount is the row's 210, not its 222.6 with tax.
        assertEquals("30 30 30 210", open(results, "result.1.detailentry.0."));
    }

    private static String open(List<Map<String, Object>> results, String row) {
        return value(results, 1, row + "e_unverifyamount") + " " + value(results, 1, row + "unlockamt") + " "
            + value(results, 1, row + "unsettleamt") + " " + value(results, 1, row + "unsettleamtbase");
    }
}
