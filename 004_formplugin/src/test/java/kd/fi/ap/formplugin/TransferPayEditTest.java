/*
 * Runs the row-by-row transfer of the finance payable AP-1 and checks the transfer screen, the
 * parent bill screen and the stored bills. DATA is one script template whose placeholder takes the
 * transfer screen's actions; run fills it, and each test reads the transfer screen from action 1
 * of the bill screen through transferScreen. The bill screen's third action, viewver, runs after
 * the transfer screen has closed, and the last step returns every stored ap_finapbill.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The transfer-by-row screen (form.transferpaybill) as the finance payable AP-1's screen shows it after its transpay. */
class TransferPayEditTest {

    /** AP-1 of supplier 7: row 11 has 226 unlocked, row 12 nothing; its plan row 15 has 226 unlocked. */
    private static final String DATA = """
        {"user": 1, "org": 100,
         "data": {
           "bos_user": [{"id": 1, "number": "u1", "name": "User"}],
           "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
           "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
           "bd_exratetable": [{"id": 5, "number": "ER", "name": "Rates"}],
           "bd_taxrate": [{"id": 13, "number": "V13", "name": "13%%", "taxrate": 13.00}],
           "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd", "bizfunction": "1,2"},
                           {"id": 8, "number": "S002", "name": "Iron Ltd", "bizfunction": "1,2",
                            "entry_bank": [{"id": 81, "bankaccount": "6222-8", "isdefault_bank": true}]}],
           "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_003", "value": "1"}],
           "arap_transferextfield": [{"formid": "transferpaybill", "entitykey": "planentity", "field": "unplanlockamt"}],
           "bos_coderule": [{"bizobject": "ap_finapbill", "prefix": "TR", "serial": 0}],
           "ap_init": [{"id": 3, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01",
                        "exratetable": {"$ref": "bd_exratetable", "id": 5}}],
           "ap_finapbill": [
             {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-11-01",
              "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 7},
              "currency": {"$ref": "bd_currency", "id": 1}, "basecurrency": {"$ref": "bd_currency", "id": 1},
              "exratetable": {"$ref": "bd_exratetable", "id": 5}, "exratedate": "2026-11-01", "exchangerate": 1,
              "detailentry": [{"id": 11, "seq": 1, "quantity": 2, "taxrateid": {"$ref": "bd_taxrate", "id": 13},
                               "e_pricetaxtotal": 226, "unlockamt": 226},
                              {"id": 12, "seq": 2, "quantity": 1, "e_pricetaxtotal": 113, "unlockamt": 0, "lockedamt": 113}],
              "planentity": [{"id": 15, "seq": 1, "planpricetax": 339, "unplanlockamt": 226, "planlockedamt": 113}]}]
         },
         "steps": [
           {"screen": "ap_finapbill", "id": 1, "actions": [{"operate": "transpay"}, {"open": "transferpaybill", "actions": %s}, {"click": "viewver"}]},
           {"stored": "ap_finapbill"}]}
        """;

    /** The bill screen's view and the transfer screen's actions and view. */
    private static List<Map<String, Object>> run(String actions) {
        // DATA is a format string, so its 13%% becomes 13% and the actions JSON replaces the
        // placeholder; actions must be a JSON array.
        return Runner.run(DATA.formatted(actions));
    }

    /**
     * Action 1 of the bill screen opens transferpaybill; its result holds that screen's actions
     * and view.
     */
    private static Map<String, Object> transferScreen(List<Map<String, Object>> results) {
        return map(list(results.get(0).get("actions")).get(1).get("result"));
    }

    /**
     * Unchecked cast of a result node; a node of another type fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return (List<Map<String, Object>>) value;
    }

    /**
     * Compares with BigDecimal.compareTo, so 113 and 113.00 count as equal; actual must be a
     * BigDecimal or the cast fails.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void transferByRowMakesTheNewPayableLocksTheSourceAndTellsTheParent() {
        List<Map<String, Object>> results = run("""
            [{"set": "asstact", "value": 8},
             {"set": "transamount", "value": 100, "row": 0},
             {"set": "transtax", "value": 13, "row": 0},
             {"set": "transqty", "value": 1, "row": 0},
             {"set": "transdate", "value": "2026-12-10"},
             {"operate": "transpay"}]""");
        Map<String, Object> view = map(transferScreen(results).get("view"));
        Map<String, Object> row = list(map(view.get("data")).get("entry")).get(0);
        // Only row 11 has an unlocked amount; amount and tax set give the total.
        assertEquals(1, list(map(view.get("data")).get("entry")).size());
        // The payee set to supplier 8 fills the account from its default bank row.
        assertEquals("6222-8", map(view.get("data")).get("payeebanknum"));
        // Amount 100 plus tax 13 gives the total of 113.
        assertAmount("113", row.get("transpricetaxtotal"));
        assertEquals(true, view.get("closed"));
        assertTrue(((List<?>) map(results.get(0).get("result")).get("requests")).contains("success: 财务应付单转付成功!"));
        // The click opens one transfer screen, and view verify without records gives one tip.
        assertEquals(1, list(map(results.get(0).get("result")).get("forms")).stream().filter(form -> "transferpaybill".equals(form.get("formId"))).count());
        // Splitting with limit -1 keeps trailing empty parts, so n occurrences give n + 1 parts;
        // the tip must appear exactly once.
        assertEquals(1, map(results.get(0).get("result")).get("requests").toString().split("暂无核销记录", -1).length - 1);

        List<Map<String, Object>> stored = list(results.get(1).get("result"));
        Map<String, Object> source = stored.get(0);
        // Row 11 and plan row 15 each go from 226 unlocked to 113 after 113 is transferred.
        assertAmount("113", list(source.get("detailentry")).get(0).get("unlockamt"));
        assertAmount("113", list(source.get("planentity")).get(0).get("unplanlockamt"));
        Map<String, Object> made = stored.get(1);
        // The coding rule's TR prefix and serial 0 give TR000001 as the first number.
        assertEquals("TR000001", made.get("billno"));
        assertEquals(8L, made.get("asstact"));
        assertAmount("113", made.get("pricetaxtotal"));
    }

    @Test
    void aPlanRowsAmountIsSplitOverItsBillsRowsWithTheTaxTakenOut() {
        // Setting 113 on plan row 15 places it on bill row 11 at its 13% tax rate: 113 / 1.13 =
        // 100 amount and 13 tax.
        Map<String, Object> row = list(map(map(transferScreen(run("""
            [{"set": "p_transpricetaxtotal", "value": 113, "row": 0}]""")).get("view")).get("data")).get("entry")).get(0);
        assertAmount("113", row.get("transpricetaxtotal"));
        assertAmount("13", row.get("transtax"));
        assertAmount("100", row.get("transamount"));
    }

    @Test
    void amountsAgainstTheRowsSignAndBalanceAreRefused() {
        // Each value breaks one rule: quantity 0, a negative amount, 300 above row 11's balance of
        // 226, and 250 above plan row 15's unlocked 226.
        List<Map<String, Object>> results = run("""
            [{"set": "transqty", "value": 0, "row": 0},
             {"set": "transamount", "value": -5, "row": 0},
             {"set": "transamount", "value": 300, "row": 0},
             {"set": "p_transpricetaxtotal", "value": 250, "row": 0}]""");
        // Every one of the four edits must be refused, not merely reported.
        for (Map<String, Object> action : list(transferScreen(results).get("actions"))) {
            assertEquals(false, action.get("accepted"), String.valueOf(action));
        }
        List<?> requests = (List<?>) map(transferScreen(results).get("view")).get("requests");
        // The four refused edits yield these three messages, checked by containment, so their
        // order and any repeats do not matter.
        assertTrue(requests.containsAll(List.of("error: 转付数量不允许为0。", "error: 转付数量/转付金额/转付税额必须大于0。",
            "error: 转付应付金额不能大于本行分录应付余额。")), String.valueOf(requests));
    }
}
