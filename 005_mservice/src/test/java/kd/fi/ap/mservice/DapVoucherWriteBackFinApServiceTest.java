/*
 * Drives voucher write-back to payables through the host runner. One test runs the dapvoucher
 * scenario and compares the synstatus of every invoice. The other builds an inline scenario whose
 * write-back names a payable that does not exist, and checks that neither invoices nor payables
 * changed.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.servicehelper.QueryServiceHelper;

class DapVoucherWriteBackFinApServiceTest {

    /**
     * The TreeMap keys the statuses by invoice id as Long, so it compares equal to the Long keys
     * of Map.of whatever their order.
     */
    private static Map<Object, Object> synStatus() {
        Map<Object, Object> status = new TreeMap<>();
        QueryServiceHelper.query("ap_invoice", "id,synstatus", null)
            .forEach(row -> status.put(row.getLong("id"), row.getString("synstatus")));
        return status;
    }

    @Test
    void invoicesWithASerialNumberAboveThePayablesWaitForSynchronisation() {
        List<Map<String, Object>> results = Scenarios.run("dapvoucher");
        assertNull(results.get(0).get("error"));
        // Payables 1, 2, 3 were written back by the cost application; of the invoices above them
        // only 11 and 14 carry a serial number, and 15 lies above payable 4, which is not named.
        assertEquals(Map.of(11L, "waitsynchro", 12L, "synchro", 13L, "synchro", 14L, "waitsynchro", 15L, "synchro"),
            synStatus());
        // The result of step 3 is a list whose first map carries the voucher operation recorded
        // for the payable.
        assertEquals("create", ((Map<?, ?>) ((List<?>) Scenarios.result(results, 3)).get(0)).get("voucherop"));
    }

    @Test
    void aFailedVoucherWriteBackLeavesTheInvoicesAsTheyWere() {
        // Voucher 501 is mapped to payables 1 and 99. Only payable 1 exists, so the step fails on
        // 99.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"ap_invoice": [{"id": 11, "serialno": "SN11", "synstatus": "synchro"}],
                      "ap_finapbill": [{"id": 1, "billno": "AP-001"}]},
             "links": [{"source": "ap_invoice", "sourceId": 11, "target": "ap_finapbill", "targetId": 1}],
             "steps": [{"service": "DapVoucherWriteBackFinApService", "method": "writeBackFinAp",
                        "args": [{"501": [1, 99]}, {"501": "E501"}, "Delete"]}]}
            """);
        assertEquals("财务应付单99不存在，不能回写凭证。", results.get(0).get("error"));
        assertEquals(Map.of(11L, "synchro"), synStatus());
        assertEquals("", QueryServiceHelper.queryOne("ap_finapbill", "voucherop", null).getString("voucherop"));
    }
}
