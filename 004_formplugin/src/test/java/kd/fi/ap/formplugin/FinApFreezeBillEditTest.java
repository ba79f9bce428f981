/*
 * Freezes and unfreezes the plan rows of an audited payable from its own screen, one row per
 * toolbar click, and then reads back the bill and the freeze log. The screen step reports each
 * click's outcome in "requests", and the later "stored" steps show the row states and log records
 * that the clicks persisted.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** Freezing plan rows of an audited payable bill on its screen (form.ap_finapbill, FinApFreezeBillEdit). */
class FinApFreezeBillEditTest {

    @Test
    void freezesOnlyPlanRowsWithAmountLeftAndUnfreezesOnlyFrozenRows() {
        // Row 0 has 100 payable and nothing locked; row 1 has 50 payable and 50 locked, so it has
        // nothing left to freeze.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_finapbill": [{"id": 1, "billno": "AP-001", "billstatus": "C", "freezestate": "unfreeze",
                 "org": {"$ref": "bos_org", "id": 100},
                 "detailentry": [{"id": 21, "ispresent": false, "e_farmproducts": false}],
                 "planentity": [{"id": 11, "planpricetax": 100, "planlockedamt": 0, "e_freezestate": "unfreeze"},
                                {"id": 12, "planpricetax": 50, "planlockedamt": 50, "e_freezestate": "unfreeze"}]}]},
             "steps": [
               {"screen": "ap_finapbill", "id": 1, "actions": [
                 {"click": "bar_freeze", "toolbar": "advcontoolbarap1", "entry": "planentity", "row": 1},
                 {"click": "bar_freeze", "toolbar": "advcontoolbarap1", "entry": "planentity", "row": 0},
                 {"click": "bar_unfreeze", "toolbar": "advcontoolbarap1", "entry": "planentity", "row": 1}]},
               {"stored": "ap_finapbill"},
               {"stored": "arap_freezelog"}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // Both errors report row index 1 as row [2]: its 50 − 50 = 0 blocks the freeze, and the
        // row is still unfrozen when the unfreeze is clicked.
        assertEquals("[error: 分录第[2]行,应付金额-已锁定金额不等于0的数据才允许行冻结！, success: 冻结成功。, "
            + "error: 分录第[2]行,已冻结的数据才允许解冻！]", String.valueOf(view.get("requests")));
        Map<?, ?> bill = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        List<?> rows = (List<?>) bill.get("planentity");
        // With one of its two plan rows frozen, the header becomes partfreeze.
        assertEquals("partfreeze allfreeze unfreeze", bill.get("freezestate") + " "
            + ((Map<?, ?>) rows.get(0)).get("e_freezestate") + " " + ((Map<?, ?>) rows.get(1)).get("e_freezestate"));
        Map<?, ?> log = (Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0);
        // The one freeze that succeeded writes a log record naming the entity, plan row 11 and the
        // operation.
        assertEquals("ap_finapbill 11 freeze", log.get("billentity") + " " + log.get("entryid") + " " + log.get("operation"));
    }
}
