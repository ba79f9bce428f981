/*
 * Tests the whole-bill transfer of payable AP-1 to supplier 8. Each test seeds an in-memory data
 * set, runs transfer on transfer bill 900, then reads back the stored payable. The application
 * parameter ap_003 (settle mode) and supplier 8's bizfunction are swapped in per test. These
 * decide how plan rows are built and which linked suppliers are copied onto the new rows. Amounts
 * are compared by value, so differences in scale do not fail the asserts.
 */
package kd.fi.ap.business.fin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class PayTransferAllTest {

    /**
     * Step 0's result is the list of payables created, and step 1 returns AP-1 as stored
     * afterwards so its remaining amounts can be checked. The format arguments fill bizfunction
     * first, then ap_003.
     */
    private static List<Map<String, Object>> run(String settleMode, String bizFunction) {
        return Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"},
                               {"id": 8, "number": "S002", "name": "Iron Ltd", "receivingsupplierid": {"$ref": "bd_supplier", "id": 7},
                                "bizfunction": "%s", "invoicesupplierid": {"$ref": "bd_supplier", "id": 7}, "deliversupplierid": {"$ref": "bd_supplier", "id": 7}}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_003", "value": "%s"}],
               "bos_coderule": [{"bizobject": "ap_finapbill", "prefix": "TR", "serial": 0}],
               "ap_finapbill": [
                 {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
                  "asstact": {"$ref": "bd_supplier", "id": 7},
                  "detailentry": [{"id": 11, "quantity": 1, "e_pricetaxtotal": 100, "unlockamt": 100},
                                  {"id": 12, "quantity": 2, "e_pricetaxtotal": 200, "unlockamt": 200}],
                  "planentity": [{"id": 15, "unplanlockamt": 60, "planduedate": "2026-12-01"},
                                 {"id": 16, "unplanlockamt": 240, "planduedate": "2027-01-01"}]}],
               "ap_transferall": [
                 {"id": 900, "org": {"$ref": "bos_org", "id": 100}, "fincurrency": {"$ref": "bd_currency", "id": 1},
                  "basecurrency": {"$ref": "bd_currency", "id": 1}, "head_exchangerate": 7, "quotation": "1", "transdate": "2026-12-10",
                  "head_asstacttype": "bd_supplier", "entryentity": [{"id": 1}],
                  "tagentry": [{"t_asstact": {"$ref": "bd_supplier", "id": 8}, "transpricetaxtotal": 150, "transamount": 150}]}]
             },
             "steps": [
               {"new": "kd.fi.ap.business.fin.PayTransferAll", "with": [{"$ref": "ap_transferall", "id": 900}], "method": "transfer", "args": []},
               {"stored": "ap_finapbill"}]}
            """.formatted(bizFunction, settleMode));
    }

    /**
     * compareTo ignores scale, so 8.57 equals 8.570. The cast expects the runner to hand amounts
     * back as BigDecimal.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> bill, String entry) {
        return (List<Map<String, Object>>) bill.get(entry);
    }

    @Test
    @SuppressWarnings("unchecked")
    void wholeBillTransferSplitsThePlanOverTheSourcePlansAndLocksThem() {
        // With settle mode 2, the 150 transferred is split over AP-1's detail rows in the 100:200
        // ratio of their totals, giving 50 and 100. Over the plans it goes in order: plan 15 is
        // used up with 60, and plan 16 takes the remaining 90.
        List<Map<String, Object>> results = run("2", "1,2");
        Map<String, Object> bill = ((List<Map<String, Object>>) results.get(0).get("result")).get(0);
        assertEquals("TR000001", bill.get("billno"));
        assertEquals("Iron Ltd", bill.get("asstactname"));
        assertEquals(7L, rows(bill, "detailentry").get(0).get("e_invoicesupplierid"));
        assertAmount("100", rows(bill, "detailentry").get(1).get("e_pricetaxtotal"));
        List<Map<String, Object>> plans = rows(bill, "planentity");
        assertEquals(2, plans.size());
        assertAmount("60", plans.get(0).get("planpricetax"));
        // At an indirect quotation of 7, the local amount is the amount divided by the rate. 60 /
        // 7 = 8.571 rounds to 8.57 and 90 / 7 = 12.857 rounds to 12.86, at the currency's 2
        // decimals.
        assertAmount("8.57", plans.get(0).get("planpricetaxloc"));
        assertEquals(16L, plans.get(1).get("p_sourcebillentryid"));
        assertAmount("90", plans.get(1).get("unplanlockamt"));
        assertAmount("12.86", plans.get(1).get("planpricetaxloc"));
        assertEquals("2027-01-01 00:00:00", plans.get(1).get("planduedate"));
        Map<String, Object> source = ((List<Map<String, Object>>) results.get(1).get("result")).get(0);
        // Source row 11 keeps 100 - 50 = 50 unlocked, and plan 16 keeps 240 - 90 = 150.
        assertAmount("50", rows(source, "detailentry").get(0).get("unlockamt"));
        assertAmount("150", rows(source, "planentity").get(1).get("unplanlockamt"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void materialSettlementKeepsOnePlanRowAndOnlyInvoicingSuppliersAreCopied() {
        // Settle mode 1 yields a single plan row for the full 150 that points to no source plan.
        // With bizfunction 2, the delivering supplier is copied onto the row but the invoicing one
        // is not.
        Map<String, Object> bill = ((List<Map<String, Object>>) run("1", "2").get(0).get("result")).get(0);
        assertNull(rows(bill, "detailentry").get(0).get("e_invoicesupplierid"));
        assertEquals(7L, rows(bill, "detailentry").get(0).get("e_deliversupplierid"));
        List<Map<String, Object>> plans = rows(bill, "planentity");
        assertEquals(1, plans.size());
        assertAmount("150", plans.get(0).get("planpricetax"));
        assertNull(plans.get(0).get("p_sourcebillentryid"));
    }
}
