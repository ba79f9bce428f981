package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SupplierBalanceQueryServiceTest {

    @Test
    void balanceAtTheLatestCloseDatePlusOpenAuditedBillsDatedAfterIt() {
        List<Map<String, Object>> results = Scenarios.run("supplierbalance");
        // Org 100 closed last on 2025-10-31: balance 500 (CNY) and 100 (USD, 700 local), plus the
        // bills of 40 and 10 (72 local); its bill of 2025-10-15 is already in the balance. Org 200:
        // 50 plus the bill of 20 after its close on 2025-08-31; nothing in EUR.
        assertEquals("[{balanceamt=540, org=100, localbalanceamt=1312, currency=1, asstact=7}, "
            + "{balanceamt=110, org=100, localbalanceamt=1312, currency=2, asstact=7}, "
            + "{balanceamt=70, org=200, localbalanceamt=70, currency=1, asstact=7}, "
            + "{balanceamt=0, org=200, localbalanceamt=70, currency=3, asstact=7}]",
            Scenarios.result(results, 1).toString());
    }
}
