/*
 * Runs the ap_matchinvoice bill through Runner.run, opened for invoice 2 by its invids param, and
 * checks automatch, manual quantity edits, save, and the cfmap confirmation that makes a payable.
 * Automatch uses default scheme 9, which pairs the invoice's material with the stock rows'
 * material and fills from the older receipt first. Each invoice line holds subentry rows, one per
 * stock bill row, with quantity, amount, tax and their sum, and the bill's matched totals follow
 * those rows. Save refuses a line whose quantity is not fully matched. After cfmap, the stored
 * payable, its invoice row and the invoice's unrelated amount show what was confirmed.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The invoice match bill (form.ap_matchinvoice): an invoice's lines matched to stock bills through the match service. */
class InvoiceMatchEditTest {

    /** Invoice INV-2: 10 bolts at 10.00, 13% tax; stock receipts IN-1 (4 open, older) and IN-2 (8 open). */
    private static final String DATA = """
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [
                 {"id": 100, "number": "100", "name": "Head office"}],
               "bos_billtype": [
                 {"id": 81, "number": "ApFin_pur_BT_S", "name": "Purchase payable"}],
               "bd_currency": [
                 {"id": 1, "number": "CNY", "amtprecision": 2}],
               "ap_init": [
                 {"id": 91, "org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1},
                   "startdate": "2026-01-01", "isfinishinit": true}],
               "bd_supplier": [
                 {"id": 5, "number": "S5", "name": "Acme", "masterid": 5}],
               "bd_material": [
                 {"id": 7, "number": "M7", "name": "Bolt", "masterid": 7}],
               "bd_measureunits": [
                 {"id": 3, "number": "PCS", "precision": 2}],
               "ap_matchscheme": [
                 {"id": 9, "number": "MS1", "createorg": {"$ref": "bos_org", "id": 100}, "isdefault": true,
                   "enable": true, "timeorder": "F", "entry": [{"matchfield": "entry.material",
                   "mappingfield": "billentry.material"}]}],
               "ap_invoice": [
                 {"id": 2, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                   "pricetaxtotal": 113, "unrelatedamt": 113, "currency": {"$ref": "bd_currency", "id": 1}, "asstacttype": "bd_supplier",
                   "asstact": {"$ref": "bd_supplier", "id": 5}, "receivablessupp": {"$ref": "bd_supplier", "id": 5},
                   "biztype": "MATERIAL", "ismatched": false, "entry": [{"id": 21, "material": {"$ref": "bd_material",
                   "id": 7}, "measureunit": {"$ref": "bd_measureunits", "id": 3},
                   "e_baseunit": {"$ref": "bd_measureunits", "id": 3}, "quantity": 10, "e_baseqty": 10, "price": 10,
                   "taxrate": 13, "e_amount": 100, "e_tax": 13, "e_pricetaxtotal": 113, "e_relatedamt": 0,
                   "e_unrelatedamt": 113}]}],
               "im_purinbill": [
                 {"id": 31, "billno": "IN-1", "billstatus": "C", "biztime": "2026-01-01", "org": {"$ref": "bos_org", "id": 100},
                   "supplier": {"$ref": "bd_supplier", "id": 5}, "exchangerate": 1,
                   "settlecurrency": {"$ref": "bd_currency", "id": 1}, "billentry": [{"id": 311,
                   "material": {"$ref": "bd_material", "id": 7}, "unit": {"$ref": "bd_measureunits", "id": 3},
                   "baseunit": {"$ref": "bd_measureunits", "id": 3}, "qty": 4, "baseqty": 4,
                   "remainjoinpricebaseqty": 4, "price": 10, "taxrate": 13, "amount": 40, "taxamount": 5.2,
                   "amountandtax": 45.2}]},
                 {"id": 32, "billno": "IN-2", "billstatus": "C", "biztime": "2026-01-02", "org": {"$ref": "bos_org", "id": 100},
                   "supplier": {"$ref": "bd_supplier", "id": 5}, "exchangerate": 1,
                   "settlecurrency": {"$ref": "bd_currency", "id": 1}, "billentry": [{"id": 321,
                   "material": {"$ref": "bd_material", "id": 7}, "unit": {"$ref": "bd_measureunits", "id": 3},
                   "baseunit": {"$ref": "bd_measureunits", "id": 3}, "qty": 8, "baseqty": 8,
                   "remainjoinpricebaseqty": 8, "price": 10, "taxrate": 13, "amount": 80, "taxamount": 10.4,
                   "amountandtax": 90.4}]}]},
             "steps": [%s]}
            """;

    /**
     * Automatch takes all 4 of IN-1, then 6 of the 8 on IN-2, to reach the invoice's 10. At 10.00
     * plus 13% each unit is 11.30, giving 45.2 and 67.8, which sum to 113.
     */
    @Test
    void automatchFillsTheStockRowsOldestFirstAndSaveStoresThem() {
        List<Map<String, Object>> results = Runner.run(DATA.formatted("""
            {"screen": "ap_matchinvoice", "params": {"invids": [2]}, "actions": [{"operate": "automatch"}, {"operate": "save"}]},
            {"stored": "ap_matchinvoice"}"""));
        List<?> stored = (List<?>) results.get(1).get("result");
        assertEquals(1, stored.size());
        Map<?, ?> bill = (Map<?, ?>) stored.get(0);
        // The stored bill carries the default scheme, the invoice's supplier and the matched
        // totals 10 and 113.
        assertEquals("9 5 10 113", bill.get("matchscheme") + " " + bill.get("asstact") + " " + bill.get("matchedqty") + " "
            + bill.get("matchedtaxandamt"));
        Map<?, ?> line = (Map<?, ?>) ((List<?>) bill.get("entry")).get(0);
        assertEquals("[IN-1 4 45.2, IN-2 6 67.8]", rows(line));
        // The stock and invoice sides agree exactly, so both differences are 0.
        assertEquals("0 0", line.get("amountdiff") + " " + line.get("pricetaxtotaldiff"));
    }

    /**
     * Row 1 under parent row 0 is IN-2's stock row, which automatch left at 6 before the edits.
     */
    @Test
    void aStockRowsQuantityIsCheckedAndRecomputedAndAnUnbalancedLineIsNotSaved() {
        List<Map<String, Object>> results = Runner.run(DATA.formatted("""
            {"screen": "ap_matchinvoice", "params": {"invids": [2]}, "actions": [{"operate": "automatch"},
              {"set": "curqty", "value": 9, "row": 1, "parentRow": 0},
              {"set": "curqty", "value": 5, "row": 1, "parentRow": 0},
              {"operate": "save"}]},
            {"stored": "ap_matchinvoice"}"""));
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        Map<?, ?> data = (Map<?, ?>) view.get("data");
        Map<?, ?> line = (Map<?, ?>) ((List<?>) data.get("entry")).get(0);
        // 9 is more than IN-2's 8 open: refused; 5 is taken with its amount and tax, and the totals follow.
        assertEquals("[IN-1 4 45.2, IN-2 5 56.5]", rows(line));
        Map<?, ?> subRow = (Map<?, ?>) ((List<?>) line.get("subentry")).get(1);
        // 5 at 10.00 gives amount 50 and tax 6.5 at 13%, and matchedqty becomes 4 + 5 = 9.
        assertEquals("50 6.5 9", subRow.get("curamt") + " " + subRow.get("curtax") + " " + data.get("matchedqty"));
        // 9 of the invoice's 10 matched: the save is refused and nothing is stored.
        List<?> requests = (List<?>) view.get("requests");
        assertEquals("tip: 数量没有完全匹配，不允许保存。", requests.get(requests.size() - 1));
        // The refused save leaves the stored list empty.
        assertEquals(List.of(), results.get(1).get("result"));
    }

    /**
     * cfmap runs after save, then bar_viewap, and the stored payable and invoice are read in steps
     * 1 and 2.
     */
    @Test
    void confirmingTheMatchMakesThePayableFromTheStockRowsWithTheInvoiceAndViewApListsIt() {
        List<Map<String, Object>> results = Runner.run(DATA.formatted("""
            {"screen": "ap_matchinvoice", "params": {"invids": [2]}, "actions": [{"operate": "automatch"}, {"operate": "save"},
              {"operate": "cfmap"}, {"click": "bar_viewap"}]},
            {"stored": "ap_finapbill"}, {"stored": "ap_invoice"}"""));
        Map<?, ?> payable = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        assertEquals("5 113", payable.get("asstact") + " " + payable.get("pricetaxtotal"));
        // There is one payable detail row per matched stock row, keyed by the receipt id and
        // carrying that row's matched quantity and amount with tax.
        assertEquals("[31 4 45.2, 32 6 67.8]", ((List<?>) payable.get("detailentry")).stream().map(row -> (Map<?, ?>) row)
            .map(row -> row.get("e_sourcebillid") + " " + row.get("quantity") + " " + row.get("e_pricetaxtotal")).toList().toString());
        Map<?, ?> invRow = (Map<?, ?>) ((List<?>) payable.get("inventry")).get(0);
        // The invoice row uses all 113 with i_srctype 5, unlike the 2 that pushandsave writes and
        // the 4 from the list's assign.
        assertEquals("2 5 113", invRow.get("invid") + " " + invRow.get("i_srctype") + " " + invRow.get("i_usedamt"));
        Map<?, ?> invoice = (Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0);
        // After confirming, no unrelated amount is left on the invoice and it is marked matched.
        assertEquals("0 true", invoice.get("unrelatedamt") + " " + invoice.get("ismatched"));
        // The payable's id is on the matched stock rows, and the view lists it.
        Map<?, ?> shown = (Map<?, ?>) ((List<?>) ((Map<?, ?>) results.get(0).get("result")).get("forms")).get(0);
        // bar_viewap opens ap_finapbill filtered to the confirmed payable's id.
        assertEquals("ap_finapbill [id in [" + payable.get("id") + "]]", shown.get("billFormId") + " " + shown.get("filters"));
    }

    /**
     * The confirmed payable is then put through the submit and audit operations by id, as separate
     * steps outside the screen.
     */
    @Test
    void theConfirmedPayableIsSubmittedAndAudited() {
        List<Map<String, Object>> results = Runner.run(DATA.formatted("""
            {"screen": "ap_matchinvoice", "params": {"invids": [2]}, "actions": [{"operate": "automatch"}, {"operate": "save"},
              {"operate": "cfmap"}]},
            {"operate": "submit", "entity": "ap_finapbill", "ids": [100000007]},
            {"operate": "audit", "entity": "ap_finapbill", "ids": [100000007]}"""));
        // The payable that IN-1 and IN-2 push, with the 4 and 6 matched on them.
        assertEquals("true true C 81 4 6", value(results, 2, "result.success") + " " + value(results, 3, "result.success") + " "
            + value(results, 3, "stored.0.billstatus") + " " + value(results, 3, "stored.0.billtypeid") + " "
            + value(results, 3, "stored.0.detailentry.0.quantity") + " " + value(results, 3, "stored.0.detailentry.1.quantity"));
    }

    /**
     * Formats each subentry row as stock bill, matched quantity and amount with tax, in row order,
     * so a line's matches compare as one string.
     */
    private static String rows(Map<?, ?> line) {
        return ((List<?>) line.get("subentry")).stream().map(row -> (Map<?, ?>) row)
            .map(row -> row.get("stockbill") + " " + row.get("curqty") + " " + row.get("curamtandtax")).toList().toString();
    }
}
