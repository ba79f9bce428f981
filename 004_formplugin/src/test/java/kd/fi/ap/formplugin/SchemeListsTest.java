/*
 * Drives the scheme and base-data lists through the list host with seeded records and checks what
 * each list action does. Each test passes one script to Runner.run and reads the returned list:
 * per step, a result map of forms, requests and rows, and per action an entry that may carry an
 * error or acceptance. Stored steps return the records as saved, which is how the effects of the
 * disable and upgrade actions are checked after the lists have run.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The base-data and scheme lists through the list host: payment properties, aging groups, tolerance schemes and services. */
class SchemeListsTest {

    @Test
    void schemeListsCheckTheSelectionAndOpenEnabledDataForViewing() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "ap_payproperty": [{"id": 1, "number": "P1", "enable": 1}, {"id": 2, "number": "P2", "enable": 0}],
               "ap_accrualaging": [{"id": 11, "number": "G1", "enable": "1"}, {"id": 12, "number": "G2", "enable": "1"}],
               "ap_tolerance_scheme": [{"id": 21, "number": "T1"}],
               "ap_tolerance_service": [{"id": 31}, {"id": 32}]},
             "steps": [
               {"list": "ap_payproperty", "actions": [{"show": 1}, {"show": 2}, {"show": null}]},
               {"list": "ap_accrualaging", "filterColumns": ["useorg.name"], "actions": [{"select": [11, 12]}, {"operate": "disable"},
                 {"select": [12]}, {"operate": "disable"}]},
               {"stored": "ap_accrualaging"},
               {"list": "ap_tolerance_scheme", "actions": [{"click": "assignschemes"}, {"select": [21]}, {"click": "assignschemes"}]},
               {"list": "ap_tolerance_service", "actions": [{"select": [31, 32]}, {"click": "tblmodify", "operate": "modify"},
                 {"click": "tblrefresh"}]}]}
            """);
        // An enabled payment property opens for viewing, a disabled one for editing, a new one as new.
        List<?> forms = (List<?>) ((Map<?, ?>) results.get(0).get("result")).get("forms");
        // Show 1 has enable 1, show 2 has enable 0 and show null asks for no record, giving the
        // three statuses in this order.
        assertEquals("[VIEW, EDIT, ADDNEW]", String.valueOf(forms.stream().map(form -> ((Map<?, ?>) form).get("status")).toList()));
        // Aging groups are disabled one at a time.
        assertEquals("账龄分组不支持批量操作！", ((Map<?, ?>) ((List<?>) results.get(1).get("actions")).get(1)).get("error"));
        // G1 stays enabled because the two-row disable was refused; only G2, disabled alone, ends
        // at 0.
        List<?> groups = (List<?>) results.get(2).get("result");
        assertEquals("1 0", ((Map<?, ?>) groups.get(0)).get("enable") + " " + ((Map<?, ?>) groups.get(1)).get("enable"));
        // Tolerance schemes are assigned from a selection; services are modified one at a time.
        assertEquals("[tip: 请选择要分配的容差方案, form: ap_scheme_assign]",
            String.valueOf(((Map<?, ?>) results.get(3).get("result")).get("requests")));
        // Action 1 is the modify with both services selected; the refresh at action 2 then runs
        // without an error.
        assertEquals("请选择单条数据！", ((Map<?, ?>) ((List<?>) results.get(4).get("actions")).get(1)).get("error"));
        // An item without an operation passes an empty operation key.
        assertEquals(null, ((Map<?, ?>) ((List<?>) results.get(4).get("actions")).get(2)).get("error"));
    }

    @Test
    void smartSettleSchemesOfPermittedOrgsLeadToTheirLogsAndSettleRecords() {
        // The host_permdenied row takes org 200 from user 1 on the RPA settle scheme list, so
        // scheme 6, whose org row is org 200, is not listed.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "host_permdenied": [{"user": 1, "org": 200, "entity": "ap_rpa_settlescheme", "permitem": "47150e89000000ac"}],
               "ap_rpa_settlescheme": [{"id": 5, "enable": "1", "orgentry": [{"id": 51, "org": {"$ref": "bos_org", "id": 100}}]},
                 {"id": 6, "enable": "1", "orgentry": [{"id": 61, "org": {"$ref": "bos_org", "id": 200}}]}],
               "ap_rpa_settlelog": [{"id": 71, "scheme": 5}],
               "ap_settlerecord": [{"id": 81, "settlelogentryid": 71, "settlerelation": "appaysettle"},
                 {"id": 82, "settlelogentryid": 71, "settlerelation": "payself"}]},
             "steps": [
               {"list": "ap_rpa_settlescheme", "actions": [{"select": [5]}, {"click": "viewlog"}, {"operate": "disable"}]},
               {"list": "ap_rpa_settlelog", "actions": [{"select": [71]}, {"click": "finnum_panel"}]}]}
            """);
        Map<?, ?> schemes = (Map<?, ?>) results.get(0).get("result");
        // Only schemes of orgs the user may see.
        assertEquals(1, ((List<?>) schemes.get("rows")).size());
        // The requests follow the action order: the viewlog form request, the disable of the
        // selected scheme 5 with its success message, then a refresh of the list.
        assertEquals("[form: null, operation: disable, success: 禁用成功。, operation: refresh]", String.valueOf(schemes.get("requests")));
        // The log list opened by viewlog is filtered to the selected scheme's id.
        assertEquals("scheme = 5", ((Map<?, ?>) ((List<?>) schemes.get("forms")).get(0)).get("filter"));
        // The finance-bill panel opens the records of finance-bill relations only.
        Map<?, ?> records = (Map<?, ?>) ((List<?>) ((Map<?, ?>) results.get(1).get("result")).get("forms")).get(0);
        // Log 71 has records 81 and 82; only 81, with relation appaysettle, passes the filter,
        // while 82 with payself is left out.
        assertEquals("ap_settlerecord id in [81]", records.get("billFormId") + " " + records.get("filter"));
    }

    @Test
    void matchSchemesLeadToTheirRecordsAndTheJournalListUpgradesDescriptions() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "ap_matchscheme": [{"id": 61, "number": "M1"}, {"id": 62, "number": "M2"}],
               "ap_finapbill": [{"id": 1, "billno": "AP-001", "remark": " Goods of March "}],
               "ap_journal": [{"id": 91, "sourcebilltype": "ap_finapbill", "sourcebillid": 1}]},
             "steps": [
               {"list": "ap_matchscheme", "actions": [{"operate": "querymatchrecord"}, {"select": [62]}, {"operate": "querymatchrecord"}]},
               {"list": "ap_journal", "actions": [{"click": "upgrade"}]},
               {"stored": "ap_journal"}]}
            """);
        // The first querymatchrecord runs with nothing selected, and its tip is the second
        // request.
        Map<?, ?> schemes = (Map<?, ?>) results.get(0).get("result");
        assertEquals("tip: 请选择要执行的数据！", ((List<?>) schemes.get("requests")).get(1));
        Map<?, ?> records = (Map<?, ?>) ((List<?>) schemes.get("forms")).get(0);
        // With M2 selected the match records open in ap_matchinvoice under a filter on
        // matchscheme.
        assertEquals("ap_matchinvoice true", records.get("billFormId") + " "
            + String.valueOf(records.get("filter")).startsWith("matchscheme in"));
        assertEquals("[success: 业务描述升级成功，共升级1条流水。]", String.valueOf(((Map<?, ?>) results.get(1).get("result")).get("requests")));
        // Journal 91 takes its description from its source bill's remark with the outer spaces
        // removed.
        assertEquals("Goods of March", ((Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0)).get("bizdescription"));
    }
}
