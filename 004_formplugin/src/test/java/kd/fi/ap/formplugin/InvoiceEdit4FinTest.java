/*
 * Opens saved invoices on the ap_invoice screen and runs their finance-side buttons and operations
 * through Runner.run, reading each step's view by position through view. The assign button and the
 * inv4matchinv operation depend on the invoice's ismatched flag and on how much of its total is
 * still unrelated, and they open either a payable picker or a match bill form. pushandsave instead
 * builds and stores a payable from the invoice and then refreshes the screen.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The invoice's finance-side buttons (form.ap_invoice): assign a payable, match, push and save a payable. */
class InvoiceEdit4FinTest {

    /**
     * INV-1 is matched. INV-2 is unmatched with its whole 100 unrelated. INV-3 is unmatched but
     * has only 40 of its 100 unrelated.
     */
    @Test
    void assignAndMatchFollowTheInvoicesMatchedAndRelatedState() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_supplier": [{"id": 5, "number": "S5", "name": "Acme"}],
               "ap_invoice": [
                 {"id": 1, "billno": "INV-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "ismatched": true,
                  "pricetaxtotal": 100, "unrelatedamt": 100},
                 {"id": 2, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "ismatched": false,
                  "pricetaxtotal": 100, "unrelatedamt": 100, "invoicestatus": "0", "asstacttype": "bd_supplier",
                  "asstact": {"$ref": "bd_supplier", "id": 5}, "receivablessupp": {"$ref": "bd_supplier", "id": 5}},
                 {"id": 3, "billno": "INV-3", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "ismatched": false,
                  "pricetaxtotal": 100, "unrelatedamt": 40}]},
             "steps": [
               {"screen": "ap_invoice", "id": 1, "actions": [{"click": "bar_assign"}]},
               {"screen": "ap_invoice", "id": 2, "actions": [{"click": "bar_assign"}, {"operate": "inv4matchinv"}]},
               {"screen": "ap_invoice", "id": 3, "actions": [{"operate": "inv4matchinv"}]}]}
            """);
        // INV-1's matched flag stops assign with a tip before any picker opens.
        assertEquals("[tip: 收票单已存在匹配记录，不允许进行指定应付操作。]", String.valueOf(view(results, 0).get("requests")));
        Map<?, ?> open = view(results, 1);
        List<?> forms = (List<?>) open.get("forms");
        // The payable picker closes back to finapbillF7 and is flagged apassign, while the invoice
        // id is kept in the page cache under invPks as the text "[2]".
        Map<?, ?> picker = (Map<?, ?>) forms.get(0);
        assertEquals("ap_finapbill finapbillF7 true", picker.get("billFormId") + " " + picker.get("closeCallBack") + " "
            + ((Map<?, ?>) picker.get("customParams")).get("apassign"));
        assertEquals("[2]", ((Map<?, ?>) open.get("pageCache")).get("invPks"));
        // Neither matched nor related: a new match form for this invoice.
        Map<?, ?> match = (Map<?, ?>) forms.get(1);
        assertEquals("ap_matchinvoice {invids=[2]}", match.get("formId") + " " + match.get("customParams"));
        // Part of its amount already related to a payable: no match.
        assertEquals("tip: 当前收票单已关联指定应付单，不允许进行匹配。", ((List<?>) view(results, 2).get("requests")).get(1));
    }

    /**
     * One audited invoice with one line (2 at 50, 13% tax, 113 in all), in an org with an init
     * record and a purchase payable bill type.
     */
    @Test
    void pushAndSaveStoresAPayableMadeFromTheInvoice() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bos_billtype": [{"id": 81, "number": "ApFin_pur_BT_S", "name": "Purchase payable"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1}, "startdate": "2026-01-01"}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
               "ap_invoice": [{"id": 1, "billno": "INV-001", "invoiceno": "0001", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "bizdate": "2026-03-02", "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 7},
                 "currency": {"$ref": "bd_currency", "id": 1}, "exchangerate": 1, "pricetaxtotal": 113,
                 "entry": [{"id": 11, "quantity": 2, "price": 50, "pricetax": 56.5, "taxrate": 13, "e_amount": 100, "e_tax": 13,
                   "e_pricetaxtotal": 113}]}]},
             "steps": [{"screen": "ap_invoice", "id": 1, "actions": [{"operate": "pushandsave"}]}, {"stored": "ap_finapbill"}]}
            """);
        // The payable is stored, linked to the invoice row, and the invoice screen refreshes.
        Map<?, ?> payable = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        // The payable's detail row links back to invoice id 1 through detailentry_lk, its source
        // bill number is INV-001, and it starts at status A with the invoice's 113.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) payable.get("detailentry")).get(0);
        assertEquals("A 113 INV-001 1", payable.get("billstatus") + " " + payable.get("pricetaxtotal") + " " + payable.get("sourcebillno")
            + " " + ((Map<?, ?>) ((List<?>) row.get("detailentry_lk")).get(0)).get("detailentry_lk_sbillid"));
        // Its invoice row is pushed from the invoice (2), not an assignment.
        assertEquals("1 2", ((Map<?, ?>) ((List<?>) payable.get("inventry")).get(0)).get("invid") + " "
            + ((Map<?, ?>) ((List<?>) payable.get("inventry")).get(0)).get("i_srctype"));
        // The requests show pushandsave followed by refresh, in that order.
        assertEquals("[operation: pushandsave, operation: refresh]", String.valueOf(view(results, 0).get("requests")));
    }

    /**
     * Returns the result map of the given step, which for a screen step is its view.
     */
    private static Map<?, ?> view(List<Map<String, Object>> results, int step) {
        return (Map<?, ?>) results.get(step).get("result");
    }
}
