/*
 * Runs the manual verification page through the Runner with two finance payables of one supplier
 * and material: AP-1 with 10 open and AP-2 with -4. The actions set apfinself and a start date,
 * query, pick a row on each side, and press verify three times. The first press is refused, the
 * second succeeds after the quantity is lowered, and the third fails for lack of an opposite pick.
 * The stored ap_verifyrecord and the re-queried grids are then checked.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** Manual verification (form.ap_manualverify with its query plug-in): query a supplier's bills, pick rows, verify. */
class ManualVerifyPluginTest {

    @Test
    void quantitiesMustMatchPerMaterialThenTheVerificationIsRecordedAndTheGridsQueriedAgain() {
        // The bill helper's output fills the two ap_finapbill slots, giving AP-1 and AP-2 with
        // entry ids 11 and 21.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "name": "Head office"}],
               "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01", "standardcurrency": {"$ref": "bd_currency", "id": 1}}],
               "bd_supplier": [{"id": 8, "masterid": 8, "name": "Steel"}],
               "bd_material": [{"id": 70, "masterid": 70, "name": "Bolt"}],
               "bd_measureunits": [{"id": 5, "number": "PCS", "precision": 2, "precisionaccount": "1"}],
               "bos_billtype": [{"id": 600, "number": "ApFin_pur_BT_S"}],
               "ap_finapbill": [%s, %s]},
             "steps": [
               {"screen": "ap_manualverify", "actions": [
                 {"set": "verifyrelation", "value": "apfinself"}, {"set": "startdate", "value": "2026-12-01"}, {"click": "btnquery"},
                 {"rowClick": "mainbill", "row": 0}, {"rowClick": "asstbill", "row": 0}, {"click": "bar_verify", "toolbar": "toolbarap"},
                 {"set": "main_curverifyqty", "value": 4, "row": 0}, {"click": "bar_verify", "toolbar": "toolbarap"},
                 {"set": "allverify", "value": true}, {"rowClick": "mainbill", "row": 0}, {"click": "bar_verify", "toolbar": "toolbarap"}]},
               {"stored": "ap_verifyrecord"}]}
            """.formatted(bill(1, "AP-1", 10), bill(2, "AP-2", -4)));
        // The view is the state after the last action, so its grids reflect the query run after
        // the successful verification.
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        List<?> requests = (List<?>) view.get("requests");
        // 10 against -4 of the same material is refused; 4 against -4 is verified.
        assertEquals("message: 存在主方辅方本次核销基本数量合计不一致的物料（物料版本+辅助属性+配置号+跟踪号），请重新选择！ 物料  “Bolt” 所选主方辅方本次核销基本数量不一致，请重新选择！\n",
            requests.get(2));
        // This success follows setting main_curverifyqty to 4 against AP-2's -4 and reports one
        // verification record.
        assertEquals("success: 本次核销完成，共生成1条核销记录", requests.get(requests.size() - 2));
        // The row picked on the other side went with the query; a full verification then asks for one.
        assertEquals("error: 请选择辅方需要执行的数据！", requests.get(requests.size() - 1));
        Map<?, ?> record = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        Map<?, ?> other = (Map<?, ?>) ((List<?>) record.get("entry")).get(0);
        // The record's head carries the main bill AP-1 with 4, and its entry carries the opposite
        // bill AP-2 with -4.
        assertEquals("AP-1 4 AP-2 -4", record.get("billno") + " " + record.get("verifyqty") + " " + other.get("e_billno") + " " + other.get("e_verifyqty"));
        // Queried again: AP-1 has 6 left, AP-2 none.
        Map<?, ?> data = (Map<?, ?>) view.get("data");
        // Each main grid row becomes billno mapped to unverified quantity, 10 - 4 = 6. The empty
        // asstbill grid shows AP-2 is fully verified.
        assertEquals("[{AP-1=6}] []", ((List<?>) data.get("mainbill")).stream().map(row -> Map.of(((Map<?, ?>) row).get("main_billno"),
            ((Map<?, ?>) row).get("main_unverifyqty"))).toList() + " " + data.get("asstbill"));
    }

    /**
     * The bizdate day and the entry id both follow the id (id 2 gives entry 21). The row amount is
     * quantity × 10, matching actprice 10, so -4 gives -40.
     */
    private static String bill(long id, String billno, int quantity) {
        return """
            {"id": %d, "billno": "%s", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "billtypeid": {"$ref": "bos_billtype", "id": 600},
             "currency": {"$ref": "bd_currency", "id": 1}, "verifystatus": "10", "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 8},
             "bizdate": "2026-12-0%d", "detailentry": [{"id": %d, "material": {"$ref": "bd_material", "id": 70}, "unverifyquantity": %d,
             "e_unverifyamount": %d, "e_unitconvertrate": 1, "actprice": 10, "e_baseunit": {"$ref": "bd_measureunits", "id": 5}}]}"""
            .formatted(id, billno, id, id * 10 + 1, quantity, quantity * 10);
    }
}
