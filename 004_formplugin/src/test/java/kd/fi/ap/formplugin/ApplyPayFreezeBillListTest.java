/*
 * Freezes and unfreezes payment applications from their list by selecting a bill and clicking each
 * button, then reads the freeze log. PA-002 is never frozen, so its unfreeze is refused. PA-001's
 * unfreeze must pass through the reason form before the operation runs.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** Freezing and unfreezing payment applications from their list (list.ap_payapply: ApplyPayFreezeBillList). */
class ApplyPayFreezeBillListTest {

    @Test
    void freezesTheSelectedApplicationAndUnfreezesOnlyFrozenOnesWithTheReason() {
        // The actions run in order: select 1 and freeze, select 2 and unfreeze, select 1 and
        // unfreeze, then close the reason form with the text.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_015", "value": true}],
               "ap_payapply": [{"id": 1, "billno": "PA-001", "billstatus": "C", "freezestate": "unfreeze",
                   "settleorg": {"$ref": "bos_org", "id": 100}, "entry": [{"id": 11, "e_approvedamt": 100, "e_freezestate": "unfreeze"}]},
                 {"id": 2, "billno": "PA-002", "billstatus": "C", "freezestate": "unfreeze",
                   "settleorg": {"$ref": "bos_org", "id": 100}, "entry": [{"id": 21, "e_approvedamt": 100, "e_freezestate": "unfreeze"}]}]},
             "steps": [
               {"list": "ap_payapply", "actions": [{"select": [1]}, {"click": "bar_freeze"},
                 {"select": [2]}, {"click": "bar_unfreeze"}, {"select": [1]}, {"click": "bar_unfreeze"},
                 {"closed": "unfreeze", "data": "supplier asked"}]},
               {"stored": "arap_freezelog"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // Each operation that goes through is followed by a refresh request; the refused PA-002
        // gets only a tip, with no operation and no refresh.
        assertEquals("[operation: freeze, success: 冻结成功。, operation: refresh, tip: 单据PA-002未冻结，已冻结的单据才允许解冻。, "
            + "form: arap_freezereason, operation: unfreeze, success: 解冻成功。, operation: refresh]",
            String.valueOf(list.get("requests")));
        // Each change is logged on the bill's row, the unfreeze with the reason the org's parameter ap_015 asks for.
        List<?> logs = (List<?>) results.get(1).get("result");
        // Both entries carry row id 11 of PA-001; the freeze has an empty reason, hence the double
        // space before the slash.
        assertEquals("11 freeze  / 11 unfreeze supplier asked", log(logs, 0) + " / " + log(logs, 1));
    }

    /**
     * Joins a log row's entry id, operation and reason with single spaces; a key missing from the
     * map prints as null through string concatenation.
     */
    private static String log(List<?> logs, int index) {
        Map<?, ?> log = (Map<?, ?>) logs.get(index);
        return log.get("entryid") + " " + log.get("operation") + " " + log.get("reason");
    }
}
