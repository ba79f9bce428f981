package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The liquidation's submit and audit, and their undoing from the list, as registered for "ap_liquidation" (liquidation-operations). */
class LiquidationOpTest {

    @Test
    void submitLocksTheSourceAmountsAndAuditSettlesWithThem() {
        // Steps are counted from 1 by successIds and errors but from 0 by results.get, so
        // results.get(2) is step 3.
        List<Map<String, Object>> results = OperateScenarios.run("liquidation-operations");
        // Step 1 submits; only QS-004 gets through, because QS-005 has no rows and QS-006's row
        // was not picked from a source bill.
        assertEquals("[4]", successIds(results, 1));
        assertEquals("[{pk=5, message=QS-005：没有明细，请先选择源单。}, {pk=6, message=QS-006：第1行不是从源单选取的，请从源单选取。}]",
            errors(results, 1));
        assertNotNull(liquidation(4).getDate("liquidationdate"));
        DynamicObject sourceRow = payable(1).getDynamicObjectCollection("detailentry").get(0);
        // After QS-004's submit, AP-001's first row holds 200 locked and 139 still unlocked.
        assertEquals(200, sourceRow.getBigDecimal("lockedamt").intValue());
        assertEquals(139, sourceRow.getBigDecimal("unlockamt").intValue());
        // The receivable made from AP-001 gets its own liquidation, once, marked as started by the system.
        DynamicObject[] arLiquidations = BusinessDataServiceHelper.load("ar_liquidation", null, null);
        assertEquals(1, arLiquidations.length);
        assertTrue(arLiquidations[0].getBoolean("isauto"));
        // The AR liquidation's first row is expected to carry source bill id 30.
        assertEquals(30, arLiquidations[0].getDynamicObjectCollection("entryentity").get(0).getLong("sourcebillid"));

        assertEquals("[7]", successIds(results, 2));
        // QS-006, not submitted, is stopped by its status before anything settles it.
        assertEquals("[{pk=6, message=bill QS-006 is in status A, not B}, {pk=8, message=QS-008：清算单已结算，不能再次结算。}]",
            errors(results, 2));
        // QS-006 was refused at audit, so its row still has 50 unsettled.
        assertEquals(50, liquidation(6).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("unsettleamt").intValue());
        DynamicObject settled = liquidation(7);
        assertEquals("C", settled.getString("billstatus"));
        assertTrue(settled.getBoolean("issettled"));
        // signum is used rather than equals so the check holds whatever the scale, such as 0.00.
        assertEquals(0, settled.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("unsettleamt").signum());
        assertEquals(0, payable(2).getBigDecimal("unsettleamount").signum());
        // Where every bill fails validation the settlement does not run.
        assertEquals("[{pk=8, message=QS-008：清算单已结算，不能再次结算。}] null", errors(results, 3) + " "
            + ((Map<?, ?>) results.get(2).get("result")).get("message"));
        // From the list QS-007 is unaudited (its settlement undone), unsubmitted (AP-002 unlocked), then submitted
        // and settled again as above, leaving only the new settle record.
        assertEquals("[true, true, true, true]", String.valueOf(((List<?>) results.get(3).get("actions")).stream().skip(1)
            .map(action -> ((Map<?, ?>) ((Map<?, ?>) action).get("result")).get("success")).toList()));
        // Step 5's result holds one record, so the unaudit removed the earlier settle record and
        // only the resettlement remains.
        assertEquals(1, ((List<?>) results.get(4).get("result")).size());
    }

    /**
     * Loads a liquidation by its primary key.
     */
    private static DynamicObject liquidation(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_liquidation");
    }

    /**
     * Loads a financial payable by its primary key.
     */
    private static DynamicObject payable(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_finapbill");
    }
}
