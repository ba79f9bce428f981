/*
 * Runs the "autoverify" scenario and checks that payable rows verify against purchase-in rows. It
 * checks the in rows' remaining quantities (6 and 0), the payable's unverified amount and status,
 * and the two verify records: row 11 verifies 4 and row 12 verifies 5.
 */
package kd.fi.ap.mservice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.mservice.Scenarios;

class ApPurAutoVerifyServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void payableRowsVerifyWithTheirSourceRowOrTheRowOfTheirCoreBill() {
        List<Map<String, Object>> results = Scenarios.run("autoverify");
        assertEquals(null, results.get(0).get("error"));
        // The result is a list of bills, and the first bill's "billentry" rows are the in rows.
        List<Map<String, Object>> inRows = (List<Map<String, Object>>) ((List<Map<String, Object>>) Scenarios.result(results, 2)).get(0).get("billentry");
        assertEquals("6 0", inRows.get(0).get("unverifyqty") + " " + inRows.get(1).get("unverifyqty"));
        Map<String, Object> ap = ((List<Map<String, Object>>) Scenarios.result(results, 3)).get(0);
        assertEquals("0 30", ap.get("unverifyamount") + " " + ap.get("verifystatus"));
        List<Map<String, Object>> records = (List<Map<String, Object>>) Scenarios.result(results, 4);
        assertEquals("11:4 12:5", records.get(0).get("billentryid") + ":" + records.get(0).get("verifyqty") + " "
            + records.get(1).get("billentryid") + ":" + records.get(1).get("verifyqty"));
    }
}
