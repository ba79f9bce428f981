/*
 * Checks that licensed settlement lists are refused before they open and that parameterised lists
 * show only the rows their parameters select. Each step opens a list by its form id, some with
 * params, and its result map carries either a cancelled reason or the listed rows.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The settlement lists through the list host: import settle, settle schemes and their log, bills settled with a bill. */
class SettleListsTest {

    @Test
    void licensedListsDoNotOpenWithoutTheLicence() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "data": {"ap_settlescheme": [{"id": 5, "number": "S-5", "enable": "1"}]},
             "steps": [{"list": "ap_settleimport", "actions": [{"select": [1]}, {"click": "tblsettle"}]},
                       {"list": "ap_settlescheme"}]}
            """);
        // Both ask the licence before opening; it refuses, and its reason is what the user reads.
        assertEquals("没有许可分组PRO_ISR的许可，请联系管理员。", ((Map<?, ?>) results.get(0).get("result")).get("cancelled"));
        // The list never opened, so its select and click actions were not run.
        assertEquals("[]", String.valueOf(results.get(0).get("actions")));
        assertEquals("用户1没有应用+HKZHSKFXOX的业务对象ap_settlescheme的许可，请联系管理员。",
            ((Map<?, ?>) results.get(1).get("result")).get("cancelled"));
    }

    @Test
    void listsTheBillsSettledWithABillAndTheLogOfAScheme() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "ap_settlerecord": [{"id": 51, "settlerelation": "appaysettle", "billentity": "ap_finapbill", "mainbillid": 1,
                 "mainbillnum": "AP-001", "mainsettleamt": 100, "settledate": "2026-03-10",
                 "entry": [{"id": 511, "e_billentity": "cas_paybill", "billid": 900, "billnum": "PAY-9", "settleamt": 100}]}],
               "ap_settlelog": [{"id": 61, "schemepk": 5}, {"id": 62, "schemepk": 6}]},
             "steps": [{"list": "ap_viewsettle", "params": {"billId": 1, "billEntity": "ap_finapbill"}},
                       {"list": "ap_settlelog", "params": {"schemePk": 6}}]}
            """);
        // Record 51 settles AP-001 with PAY-9; the row shows the other side's entity, number and
        // settled amount.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) results.get(0).get("result")).get("rows")).get(0);
        assertEquals("cas_paybill PAY-9 100", row.get("billentity") + " " + row.get("billno") + " " + row.get("settleamt"));
        List<?> logs = (List<?>) ((Map<?, ?>) results.get(1).get("result")).get("rows");
        // The schemePk parameter keeps log 62 and drops log 61, which belongs to scheme 5.
        assertEquals("[{id=62, schemepk=6}]", String.valueOf(logs));
    }
}
