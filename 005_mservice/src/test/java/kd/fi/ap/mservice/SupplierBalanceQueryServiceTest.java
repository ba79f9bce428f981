/*
 * Checks the supplier balance query. For each org, supplier and currency, the result is the stored
 * balance at the latest close of that org, plus the audited open payables dated after that close.
 * Each result row also carries the local-currency total of its org across all currencies.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SupplierBalanceQueryServiceTest {

    /**
     * The local total of org 100 adds up its currencies: 500 + 40 = 540 in CNY and 700 + 72 = 772
     * for USD, 1312 in all. Org 200 has 50 + 20 = 70.
     */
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

    @Test
    void aBillOnTheCloseDateIsInTheBalanceAndAnOrgNeverClosedAddsItsOpenBills() {
        // The only bill of org 100 falls on its close day. Org 200 has a close record but no
        // balance or bill, so it still yields a row of 0. Org 300 has a bill but no close record.
        List<Map<String, Object>> results = kd.bos.host.Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"},
                 {"id": 300, "number": "300", "name": "New shop"}],
               "ap_closerecord": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "closedate": "2025-10-31"},
                 {"id": 2, "org": {"$ref": "bos_org", "id": 200}, "closedate": "2025-08-31"}],
               "ap_balance": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "asstact": 7, "currency": 1, "basecurrency": 1,
                 "balancedate": "2025-10-31", "periodamt": 500, "localperiodamt": 500}],
               "ap_finapbill": [
                 {"id": 1, "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstact": 7, "currency": 1, "bizdate": "2025-10-31",
                  "unsettleamount": 60, "unsettleamountbase": 60},
                 {"id": 2, "billstatus": "C", "org": {"$ref": "bos_org", "id": 300}, "asstact": 7, "currency": 1, "bizdate": "2025-11-20",
                  "unsettleamount": 30, "unsettleamountbase": 30}]},
             "steps": [{"dispatch": "fi.ap.SupplierBalanceQueryService", "method": "queryBalance", "args": [[
               {"org": 100, "asstact": 7, "currency": 1}, {"org": 200, "asstact": 7, "currency": 1}, {"org": 300, "asstact": 7, "currency": 1}]]}]}
            """);
        // Org 100's bill of its close day 2025-10-31 is already in its balance; org 300 never closed.
        assertEquals("[{balanceamt=500, org=100, localbalanceamt=500, currency=1, asstact=7}, "
            + "{balanceamt=0, org=200, localbalanceamt=0, currency=1, asstact=7}, "
            + "{balanceamt=30, org=300, localbalanceamt=30, currency=1, asstact=7}]", String.valueOf(Scenarios.result(results, 1)));
    }
}
