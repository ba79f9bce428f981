/*
 * Freezes rows of one audited payment application on its screen and stores it, then unfreezes a
 * row on a new screen and reads the freeze log. The org's parameter in the data makes the unfreeze
 * ask for a reason first, so the second screen answers the reason form's close before the success
 * message.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** Freezing rows of an audited payment application on its screen (form.ap_payapply). */
class ApplyPayFreezeBillEditTest {

    /**
     * Row 11 has 100 approved and 0 locked, so 100 - 0 > 0 and the row may be frozen; row 12 has
     * 50 - 50 = 0 and is refused.
     */
    @Test
    void freezesOnlyRowsWithApprovedAmountLeftAndAsksTheUnfreezeReason() {
        // The clicks go to row index 1 first and then to row index 0, so the error comes before
        // the success.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_015", "value": true}],
               "ap_payapply": [{"id": 1, "billno": "PA-001", "billstatus": "C", "freezestate": "unfreeze",
                 "settleorg": {"$ref": "bos_org", "id": 100},
                 "entry": [{"id": 11, "e_approvedamt": 100, "lockedamt": 0, "e_freezestate": "unfreeze"},
                           {"id": 12, "e_approvedamt": 50, "lockedamt": 50, "e_freezestate": "unfreeze"}]}]},
             "steps": [
               {"screen": "ap_payapply", "id": 1, "actions": [
                 {"click": "bar_freeze", "toolbar": "advcontoolbarap2", "entry": "entry", "row": 1},
                 {"click": "bar_freeze", "toolbar": "advcontoolbarap2", "entry": "entry", "row": 0}]},
               {"stored": "ap_payapply"},
               {"screen": "ap_payapply", "id": 1, "actions": [
                 {"click": "bar_unfreeze", "toolbar": "advcontoolbarap2", "entry": "entry", "row": 0},
                 {"closed": "m_unfreeze", "data": "supplier asked"}]},
               {"stored": "arap_freezelog"}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // The error names the refused row as the second row, counting from 1, while the action
        // used row index 1.
        assertEquals("[error: 分录第[2]行,明细核准金额-明细已锁定金额大于0的数据才允许行冻结！, success: 冻结成功。]",
            String.valueOf(view.get("requests")));
        Map<?, ?> bill = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        List<?> rows = (List<?>) bill.get("entry");
        // With one of the two rows frozen, the head's state becomes partfreeze.
        assertEquals("partfreeze allfreeze unfreeze", bill.get("freezestate") + " "
            + ((Map<?, ?>) rows.get(0)).get("e_freezestate") + " " + ((Map<?, ?>) rows.get(1)).get("e_freezestate"));
        // The org's parameter ap_015 asks for the reason before unfreezing; both changes are logged.
        Map<?, ?> unfrozen = (Map<?, ?>) results.get(2).get("result");
        // The reason form is requested first, and the unfreeze succeeds only after its closed
        // action hands back the reason text.
        assertEquals("[form: arap_freezereason, success: 解冻成功。]", String.valueOf(unfrozen.get("requests")));
        List<?> logs = (List<?>) results.get(3).get("result");
        // The freeze entry has an empty reason, which is why two spaces stand before the slash.
        assertEquals("freeze  / unfreeze supplier asked", ((Map<?, ?>) logs.get(0)).get("operation") + " "
            + ((Map<?, ?>) logs.get(0)).get("reason") + " / " + ((Map<?, ?>) logs.get(1)).get("operation") + " "
            + ((Map<?, ?>) logs.get(1)).get("reason"));
    }
}
