/*
 * Opens the settle log and RPA settle scheme screens with seeded orgs, records and app parameters,
 * and checks which records a log row opens and which settle model an org row receives. Results are
 * read per step from their forms, data and stored records, and the offset-date screen is checked
 * for its fixed tip text.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The settle log (form.ap_settlelog) and the RPA settle scheme (form.ap_rpa_settlescheme) screens; the offset-date tips. */
class SettleScreensTest {

    @Test
    void settleLogRowOpensOnlyItsOwnOrgsRecordsAndEmptyRowsOpenNothing() {
        // A log opens before any data has made its rows known: the form declares its grid.
        assertEquals(null, Runner.run("""
            {"user": 1, "org": 100, "steps": [{"screen": "ap_settlelog"}]}
            """).get(0).get("error"));
        // Row 0 is entry 11 with a count of 1; row 1 is entry 12 with a count of 0.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "ap_settlelog": [{"id": 1, "billno": "SL-1", "entryentity": [
                 {"id": 11, "settlerecordcount": 1, "org": {"$ref": "bos_org", "id": 100}},
                 {"id": 12, "settlerecordcount": 0, "org": {"$ref": "bos_org", "id": 100}}]}],
               "ap_settlerecord": [{"id": 5, "settlelogentryid": 11, "org": {"$ref": "bos_org", "id": 100}},
                                   {"id": 6, "settlelogentryid": 11, "org": {"$ref": "bos_org", "id": 200}},
                                   {"id": 7, "settlelogentryid": 12, "org": {"$ref": "bos_org", "id": 100}}]},
             "steps": [{"screen": "ap_settlelog", "id": 1, "status": "VIEW",
                        "actions": [{"click": "settlerecordcount", "row": 1}, {"click": "settlerecordcount", "row": 0}]}]}
            """);
        List<?> forms = (List<?>) ((Map<?, ?>) results.get(0).get("result")).get("forms");
        // Clicking row 1 opens nothing because its count is 0, so the single form comes from row
        // 0.
        assertEquals(1, forms.size());
        // Record 6 also points at entry 11 but its org is 200, and record 7 belongs to entry 12,
        // so only record 5 is listed.
        assertEquals("ap_settlerecord [id in [5]]", ((Map<?, ?>) forms.get(0)).get("billFormId") + " " + ((Map<?, ?>) forms.get(0)).get("filters"));
    }

    @Test
    void rpaSchemeRowTakesTheOrgsSettleModelAndLosesItWithTheOrg() {
        // Parameter ap_003 is 2 for org 100 and 1 for org 200.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_003", "value": 2},
                                    {"appid": "+HKZHSKFXOX", "org": 200, "name": "ap_003", "value": 1}],
               "ap_rpa_settlescheme": [{"id": 5, "number": "R-05", "orgentry": [{"id": 51, "org": {"$ref": "bos_org", "id": 200}}]}]},
             "steps": [
               {"screen": "ap_rpa_settlescheme", "id": 5, "actions": [{"operate": "save"}]}, {"stored": "ap_rpa_settlescheme"},
               {"screen": "ap_rpa_settlescheme", "actions": [
                 {"addRow": "orgentry"}, {"set": "org", "value": 100, "row": 0},
                 {"addRow": "orgentry"}, {"set": "org", "value": 200, "row": 1}, {"set": "org", "value": null, "row": 1}]},
               {"screen": "ap_offset_date"}]}
            """);
        // Step 2 is the new scheme: row 0 set to org 100 takes 2, while row 1, first set to org
        // 200 and then cleared, ends with null.
        List<?> rows = (List<?>) ((Map<?, ?>) ((Map<?, ?>) results.get(2).get("result")).get("data")).get("orgentry");
        assertEquals("2 null", ((Map<?, ?>) rows.get(0)).get("settlemodel") + " " + ((Map<?, ?>) rows.get(1)).get("settlemodel"));
        Map<?, ?> tips = (Map<?, ?>) ((Map<?, ?>) results.get(3).get("result")).get("data");
        assertEquals("示例：", tips.get("tips5"));
        // A stored scheme's row keeps the settle model its org gave it.
        Map<?, ?> stored = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0)).get("orgentry")).get(0);
        // Scheme 5's row is org 200, so saving it stores that org's value 1.
        assertEquals("1", stored.get("settlemodel"));
    }
}
