package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.botp.cv.PushScenarios;

/** Saving and deleting invoices pushed from business payables (writeback.ap_invoice.ap_businessapbill). */
class InvoiceWriteBackPluginTest {

    @Test
    void savedInvoicesMarkTheRowsInvoicedAndDeletingThemMakesThemInvoiceableAgain() {
        List<Map<String, Object>> results = PushScenarios.run("push-businessap-invoice");
        assertEquals("0 0 2 200 0 1400", invoiced(results, 2));
        assertEquals("true", value(results, 3, "result.success"));
        // BA-001's invoice deleted: 300 invoiceable again, 2100 at rate 7; BA-002 stays invoiced.
        assertEquals("300 2100 0 0 2 0", invoiced(results, 4));
        assertEquals("3 0", value(results, 4, "result.1.entry.0.ninvqty") + " " + value(results, 4, "result.1.noninvamount"));
    }

    private static String invoiced(List<Map<String, Object>> results, int step) {
        return value(results, step, "result.0.noninvamount") + " " + value(results, step, "result.0.noninvamountbase") + " "
            + value(results, step, "result.0.entry.0.ninvqty") + " " + value(results, step, "result.0.entry.0.e_ninvamount") + " "
            + value(results, step, "result.0.entry.0.noninvqty") + " " + value(results, step, "result.0.entry.0.e_ninvamountbase");
    }
}
