package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PayBillWriteBackLockAmtServiceTest {

    /**
     * "planlockedamt/unplanlockamt" of the first plan row of the first stored bill, e.g.
     * "500/500".
     */
    private static String locks(Object storedBills) {
        Map<?, ?> bill = (Map<?, ?>) ((List<?>) storedBills).get(0);
        Map<?, ?> plan = (Map<?, ?>) ((List<?>) bill.get("planentity")).get(0);
        return plan.get("planlockedamt") + "/" + plan.get("unplanlockamt");
    }

    @Test
    void saveLocksOnPayablesAndReceivablesAndDeleteOrChargeBackGivesItBack() {
        List<Map<String, Object>> results = Scenarios.run("paybilllock");
        // The save locks 300 + 200 on the payable and 100 on the red receivable (negated).
        assertEquals("500/500", locks(Scenarios.result(results, 2)));
        // Receivable amounts are stored negated, so locking 100 lowers the locked amount to -100.
        assertEquals("-100/-400", locks(Scenarios.result(results, 3)));
        // Deleting the 300 and the receivable row gives them back; a charged-back ("G") save gives
        // back 150 more.
        assertEquals("50/950", locks(Scenarios.result(results, 6)));
        // Giving back the receivable's 100 moves locked from -100 to 0 and unlocked from -400 to
        // -500.
        assertEquals("0/-500", locks(Scenarios.result(results, 7)));
    }
}
