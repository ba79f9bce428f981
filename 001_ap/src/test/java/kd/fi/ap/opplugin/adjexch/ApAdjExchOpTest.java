package kd.fi.ap.opplugin.adjexch;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.opplugin.OperateScenarios;

/** The period-end exchange adjustment as registered for "ap_closeaccount" (closeaccount-adjexch). */
class ApAdjExchOpTest {

    @Test
    void aClosingDateNotAfterTheCurrentPeriodStartStopsTheWholeAdjustment() {
        // Step 1 runs the adjustment for one set of bills and step 2 for the branch's bills.
        List<Map<String, Object>> results = OperateScenarios.run("closeaccount-adjexch");
        // The new branch has not finished its initialisation, so its earlier date is not checked.
        assertEquals("[1, 3]", successIds(results, 1));
        assertEquals("[]", errors(results, 1));
        // The branch closes on the first day of its current period.
        assertEquals("[]", successIds(results, 2));
        // One branch's closing date refuses every bill in the step, so no id succeeds.
        assertEquals("[{pk=1, message=当前组织:Branch,关账日期小于调汇期间的开始日期！}, "
            + "{pk=2, message=当前组织:Branch,关账日期小于调汇期间的开始日期！}]", errors(results, 2));
    }
}
