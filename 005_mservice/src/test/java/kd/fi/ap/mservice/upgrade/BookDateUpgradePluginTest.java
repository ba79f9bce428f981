/*
 * Tests the book date upgrade on the t_ap_finapbill table. First it runs the seeded "bookdate"
 * scenario and checks the upgrade result and the rows of two tables read back afterwards. Then it
 * runs a scenario with no initialised org, where the plugin reports it needs no upgrade and leaves
 * the rows as they were.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.ap.mservice.Scenarios;

class BookDateUpgradePluginTest {

    @Test
    void auditedBillsWithoutBookDateTakeTheirBusinessDate() {
        List<Map<String, Object>> results = Scenarios.run("bookdate");
        assertEquals(true, ((UpgradeResult) Scenarios.result(results, 1)).isSuccess());
        // Only fids 1 and 3 take their business date, while fid 2 keeps a null book date.
        assertEquals("[{fid=1, fbookdate=2026-01-05 00:00:00}, {fid=2, fbookdate=null}, "
            + "{fid=3, fbookdate=2026-03-31 00:00:00}]", Scenarios.result(results, 2).toString());
        assertEquals("[{fid=11, fbookdate=2026-04-01 00:00:00}, {fid=12, fbookdate=null}]",
            Scenarios.result(results, 3).toString());
    }

    @Test
    void withoutAnInitialisedOrgNothingIsUpgraded() {
        // The table is emptied and refilled with one audited bill (status 'C') that has a business
        // date. No org initialisation data is seeded, and the second step reads the table back.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "sql": ["delete from t_ap_finapbill",
                     "insert into t_ap_finapbill (fid, fbizdate, fbillstatus) values (1, '2026-01-05', 'C')"],
             "steps": [
               {"service": "BookDateUpgradePlugin", "method": "beforeExecuteSqlWithResult", "args": ["1.0", "1", "ap", "bookdate.sql"]},
               {"new": "kd.bos.db.DB", "method": "queryDataSet", "args": ["check", null, "select fid, fbookdate from t_ap_finapbill"]}]}
            """);
        assertEquals("is not need Upgrade", ((UpgradeResult) Scenarios.result(results, 1)).getInfo());
        // The bill keeps its null book date because the upgrade did nothing.
        assertEquals("[{fid=1, fbookdate=null}]", Scenarios.result(results, 2).toString());
    }
}
