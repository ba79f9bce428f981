/*
 * Runs the push-purin scenario through PushScenarios and reads the purchase inbound bills' priced
 * quantities at chosen steps. priced joins five values: the quantity and base quantity of rows 0
 * and 1 of the first bill, then the quantity of row 0 of the second bill. The first test follows
 * the save and then the delete. The second test reads the step after a second save.
 */
package kd.fi.ap.formplugin.writeback;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.botp.cv.PushScenarios;

/** Saving and deleting payables pushed from purchase inbound bills (writeback.ap_finapbill.im_purinbill). */
class PurInWriteBackByFinApPluginTest {

    @Test
    void savedPayablesCountAsPricedAndDeletingThemTakesItBackWithoutGoingBelowZero() {
        List<Map<String, Object>> results = PushScenarios.run("push-purin");
        // After the save, row 0 shows quantity 5 with base 60, row 1 shows 3 with 48, and the
        // second bill's row shows 2.
        assertEquals("5 60 3 48 2", priced(results, 2));
        assertEquals("true", value(results, 5, "result.success"));
        // Row 12 started at -1: taken back it would be -1 again, which is less than the 4 taken, so 0.
        assertEquals("0 0 0 0 0", priced(results, 6));
    }

    @Test
    void savingAPayableAgainDoesNotCountItTwice() {
        List<Map<String, Object>> results = PushScenarios.run("push-purin");
        assertEquals("true", value(results, 3, "result.success"));
        // Saving the same payables again leaves the same five values as the first save.
        assertEquals("5 60 3 48 2", priced(results, 4));
    }

    /**
     * Paths count from 0: result.0.billentry.1 is the second row of the first bill.
     */
    private static String priced(List<Map<String, Object>> results, int step) {
        return value(results, step, "result.0.billentry.0.joinpriceqty") + " "
            + value(results, step, "result.0.billentry.0.joinpricebaseqty") + " "
            + value(results, step, "result.0.billentry.1.joinpriceqty") + " "
            + value(results, step, "result.0.billentry.1.joinpricebaseqty") + " "
            + value(results, step, "result.1.billentry.0.joinpriceqty");
    }
}
