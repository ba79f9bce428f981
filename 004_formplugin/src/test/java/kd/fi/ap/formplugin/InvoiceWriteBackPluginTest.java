/*
 * Checks the invoice writeback to business payables through PushScenarios fixtures, reading
 * results by dotted paths such as "result.0.entry.0.ninvqty". The invoiced helper joins the first
 * payable's head amounts and its first row's invoiced and non-invoiced figures. The second test
 * runs one push-and-save scenario twice as separate sessions on the same row.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.ap.formplugin.botp.cv.PushScenarios;

/** Saving and deleting invoices pushed from business payables (writeback.ap_invoice.ap_businessapbill). */
class InvoiceWriteBackPluginTest {

    @Test
    void savedInvoicesMarkTheRowsInvoicedAndDeletingThemMakesThemInvoiceableAgain() {
        // The steps used are 2 after the invoices are saved, 3 the delete, and 4 the payables
        // after the delete.
        List<Map<String, Object>> results = PushScenarios.run("push-businessap-invoice");
        // After saving, BA-001 has nothing left to invoice: 2 units and 200 are invoiced, and its
        // base amount 1400 is 200 × 7.
        assertEquals("0 0 2 200 0 1400", invoiced(results, 2));
        assertEquals("true", value(results, 3, "result.success"));
        // BA-001's invoice deleted: 300 invoiceable again, 2100 at rate 7; BA-002 stays invoiced.
        assertEquals("300 2100 0 0 2 0", invoiced(results, 4));
        // BA-002 at result.1 still shows its 3 units invoiced and 0 left to invoice.
        assertEquals("3 0", value(results, 4, "result.1.entry.0.ninvqty") + " " + value(results, 4, "result.1.noninvamount"));
    }

    /**
     * The order is head noninvamount, head base, row ninvqty, row e_ninvamount, row noninvqty, row
     * e_ninvamountbase.
     */
    private static String invoiced(List<Map<String, Object>> results, int step) {
        return value(results, step, "result.0.noninvamount") + " " + value(results, step, "result.0.noninvamountbase") + " "
            + value(results, step, "result.0.entry.0.ninvqty") + " " + value(results, step, "result.0.entry.0.e_ninvamount") + " "
            + value(results, step, "result.0.entry.0.noninvqty") + " " + value(results, step, "result.0.entry.0.e_ninvamountbase");
    }

    @Test
    void aLaterSessionsFirstInvoiceOnTheSameRowIsTakenFromTheBillsRemainder() {
        // BA-002 has 45 and 3 units left to invoice on its one row; the scenario pushes it to an
        // invoice, saves it, and reads the stored payable.
        String scenario = """
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
               "ap_businessapbill": [{"id": 2, "billno": "BA-002", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 7}, "exchangerate": 1, "noninvamount": 45,
                 "entry": [{"id": 21, "quantity": 3, "e_pricetaxtotal": 45, "noninvqty": 3, "e_noninvamount": 45}]}]},
             "steps": [{"push": "ap_businessapbill", "target": "ap_invoice", "ids": [2], "save": true}, {"stored": "ap_businessapbill"}]}
            """;
        Runner.run(scenario);
        // The first run's results are discarded. The second run's stored payable shows 0 left, so
        // its invoice took the whole remaining 45.
        assertEquals("0", value(Runner.run(scenario), 2, "result.0.noninvamount"));
    }
}
