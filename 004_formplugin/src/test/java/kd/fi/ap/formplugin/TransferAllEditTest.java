/*
 * Runs the whole-bill transfer of the audited finance payable AP-1 from supplier 7 to supplier 8
 * and checks the transfer screen, the parent bill screen and the stored bills. The bill screen's
 * transferall opens ap_transferall as its second action, whose own actions set the payee, amounts
 * and date and run the transfer; the last step returns every stored ap_finapbill. The map and list
 * helpers only cast the untyped results, and amounts are compared through assertAmount.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The whole-bill transfer screen (form.ap_transferall) as the finance payable AP-1's screen shows it after its transferall. */
class TransferAllEditTest {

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
     * Compares with BigDecimal.compareTo, so 226 and 226.00 count as equal; actual must be a
     * BigDecimal or the cast fails.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void wholeBillTransferRefusesAWrongSignThenMakesThePayeesPayableAndLocksTheSource() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_user": [{"id": 1, "number": "u1", "name": "User"}],
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "bd_exratetable": [{"id": 5, "number": "ER", "name": "Rates"}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd", "bizfunction": "1,2"},
                               {"id": 8, "number": "S002", "name": "Iron Ltd", "bizfunction": "1,2",
                                "entry_bank": [{"id": 81, "bankaccount": "6222-8", "isdefault_bank": true}]}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_003", "value": "1"}],
               "bos_coderule": [{"bizobject": "ap_finapbill", "prefix": "TR", "serial": 0}],
               "ap_init": [{"id": 3, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01",
                            "exratetable": {"$ref": "bd_exratetable", "id": 5}}],
               "ap_finapbill": [
                 {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-11-01",
                  "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 7}, "pricetaxtotal": 339,
                  "currency": {"$ref": "bd_currency", "id": 1}, "basecurrency": {"$ref": "bd_currency", "id": 1},
                  "exratetable": {"$ref": "bd_exratetable", "id": 5}, "exratedate": "2026-11-01", "exchangerate": 1,
                  "detailentry": [{"id": 11, "seq": 1, "quantity": 2, "e_pricetaxtotal": 226, "unlockamt": 226},
                                  {"id": 12, "seq": 2, "quantity": 1, "e_pricetaxtotal": 113, "unlockamt": 0, "lockedamt": 113}],
                  "planentity": [{"id": 15, "seq": 1, "planpricetax": 339, "unplanlockamt": 226, "planlockedamt": 113}]}]
             },
             "steps": [
               {"screen": "ap_finapbill", "id": 1, "actions": [{"operate": "transferall"}, {"open": "ap_transferall", "actions": [
                 {"set": "t_asstact", "value": 8, "row": 0},
                 {"set": "transamount", "value": -5, "row": 0},
                 {"set": "transamount", "value": 100, "row": 0},
                 {"set": "transpricetaxtotal", "value": 100, "row": 0},
                 {"set": "transdate", "value": "2026-12-10"},
                 {"operate": "transferall"}]}]},
               {"stored": "ap_finapbill"}]}
            """);
        // Action 1 of the bill screen is the opening of the transfer screen.
        Map<String, Object> transfer = map(list(results.get(0).get("actions")).get(1).get("result"));
        Map<String, Object> view = map(transfer.get("view"));
        Map<String, Object> data = map(view.get("data"));
        assertEquals(1L, list(data.get("entryentity")).get(0).get("id"));
        // 226 is row 11's unlocked amount; row 12 has nothing unlocked.
        assertAmount("226", data.get("transferamount"));
        // Setting t_asstact to supplier 8 fills the payee account from its default bank row.
        assertEquals("6222-8", list(data.get("tagentry")).get(0).get("t_payeebanknum"));
        // Action 1 is the -5 amount, refused with the error read next.
        assertEquals(false, list(transfer.get("actions")).get(1).get("accepted"));
        assertEquals("error: 转付金额/转付税额必须大于0。", ((List<?>) view.get("requests")).get(0));
        // The transfer of 100 succeeded and closed the screen.
        assertEquals(true, view.get("closed"));
        assertTrue(((List<?>) map(results.get(0).get("result")).get("requests")).contains("success: 财务应付单转付成功!"));

        List<Map<String, Object>> stored = list(results.get(1).get("result"));
        // Row 11's unlocked amount drops by the transferred 100: 226 - 100 = 126.
        assertAmount("126", list(stored.get(0).get("detailentry")).get(0).get("unlockamt"));
        Map<String, Object> made = stored.get(1);
        // The coding rule has prefix TR and serial 0, so the first new bill is TR000001.
        assertEquals("TR000001", made.get("billno"));
        assertEquals(8L, made.get("asstact"));
        assertAmount("100", made.get("pricetaxtotal"));
    }
}
