/*
 * Runs the accrual aging group screen and AssignCheckHelper.assignCheckWithDetail through host
 * scenarios written as JSON, then checks the results Runner.run returns, one map per step in
 * order. The first test edits day ranges, saves with a bad row, and saves again after the row is
 * corrected. The other two tests seed groups with their default flags and use orgs, call the
 * assignment with group ids and target org ids, and read the stored flags back.
 */
package kd.fi.ap.formplugin.aginggroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The accrual aging group screen (form.ap_accrualaging) and the default-group rule of its assignment. */
class ApAccrualAgingEditTest {

    @Test
    void rangesJoinUpTheOpenEndedRowStaysLastAndTheGroupSaves() {
        // One screen step runs as user 1 in org 100. Its actions run in the listed order and are
        // counted from 0, so the first save is action 7, the second newentry is action 13 (issued
        // after row 2 was made open-ended), and the last save is action 14.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "data": {"bos_org": [{"id": 100, "name": "Head office"}]}, "steps": [
              {"screen": "ap_accrualaging", "actions": [
                {"set": "number", "value": "AG-3"}, {"set": "useorg", "value": 100},
                {"addRow": "entry"}, {"set": "e_endday", "value": 30, "row": 0},
                {"addRow": "entry"}, {"set": "e_startday", "value": 35, "row": 1}, {"set": "e_endday", "value": 20, "row": 1},
                {"operate": "save"},
                {"set": "e_endday", "value": 60, "row": 1}, {"set": "e_isdaymore", "value": true, "row": 0},
                {"set": "e_isdaymore", "value": false, "row": 0},
                {"operate": "newentry"}, {"set": "e_isdaymore", "value": true, "row": 2},
                {"operate": "newentry"}, {"operate": "save"}]}]}
            """);
        List<?> actions = (List<?>) results.get(0).get("actions");
        assertEquals("第2行，截止天数应大于起始天数。", ((Map<?, ?>) actions.get(7)).get("error"));
        assertEquals("打开天以上开关的行必须是最后一行。", ((Map<?, ?>) actions.get(13)).get("error"));
        // The view's requests list the errors and operations in the order the screen raised them,
        // across both saves.
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // A start of 35 after an end of 30 is put back to 31; newentry adds a row starting after the last end day; the
        // open-ended last row has no end day.
        assertEquals("[error: 第2行，本行设置的起始天数应与上一行截止天数衔接。, error: 第2行，截止天数应大于起始天数。, operation: save, "
            + "error: 打开天以上开关的行必须是最后一行。, operation: newentry, operation: newentry, operation: save]",
            String.valueOf(view.get("requests")));
        // Action 14's stored map is the group as saved. Each entry row's e_section label is its
        // range: 0-30, then 31-60 once row 1's end day is set to 60, then 61 and above for the
        // open-ended third row.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) actions.get(14)).get("stored");
        assertEquals("[0-30天, 31-60天, 61天以上]", ((List<?>) stored.get("entry")).stream()
            .map(row -> ((Map<?, ?>) row).get("e_section")).toList().toString());
    }

    @Test
    void assigningADefaultGroupClearsOnlyTheTargetOrgsDefaults() {
        // Step 1 assigns the non-default group 803 to org 100, step 2 assigns the default group
        // 801 to org 100, and step 3 reads all stored groups.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "data": {
              "bos_org": [{"id": 100, "name": "Head office"}, {"id": 200, "name": "Branch"}],
              "ap_accrualaging": [{"id": 801, "isdefault": true, "useorg": {"$ref": "bos_org", "id": 200}},
                                  {"id": 802, "isdefault": true, "useorg": {"$ref": "bos_org", "id": 100}},
                                  {"id": 803, "isdefault": false, "useorg": {"$ref": "bos_org", "id": 200}}]},
             "steps": [
              {"new": "kd.fi.ap.formplugin.aginggroup.AssignCheckHelper", "method": "assignCheckWithDetail", "args": [[803], [100]]},
              {"new": "kd.fi.ap.formplugin.aginggroup.AssignCheckHelper", "method": "assignCheckWithDetail", "args": [[801], [100]]},
              {"stored": "ap_accrualaging"}]}
            """);
        // A group that is not default changes nothing; a default one clears the target org's default, not its own.
        assertEquals("{}", String.valueOf(results.get(1).get("result")));
        // Rows are read in seeded order 801, 802, 803. Group 801 keeps its flag, 802 (the default
        // of org 100) is cleared, and 803 stays false.
        assertEquals("[true, false, false]", ((List<?>) results.get(2).get("result")).stream()
            .map(row -> ((Map<?, ?>) row).get("isdefault")).toList().toString());
    }

    @Test
    void aDefaultGroupAssignedWhereItIsAlreadyVisibleStaysDefault() {
        // The target orgs 100 and 200 include 801's own use org, 200.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "data": {
              "bos_org": [{"id": 100, "name": "Head office"}, {"id": 200, "name": "Branch"}],
              "ap_accrualaging": [{"id": 801, "isdefault": true, "useorg": {"$ref": "bos_org", "id": 200}},
                                  {"id": 802, "isdefault": true, "useorg": {"$ref": "bos_org", "id": 100}}]},
             "steps": [
              {"new": "kd.fi.ap.formplugin.aginggroup.AssignCheckHelper", "method": "assignCheckWithDetail", "args": [[801], [100, 200]]},
              {"stored": "ap_accrualaging"}]}
            """);
        // Group 801 stays default while 802, org 100's default, is cleared.
        assertEquals("[true, false]", ((List<?>) results.get(1).get("result")).stream()
            .map(row -> ((Map<?, ?>) row).get("isdefault")).toList().toString());
    }
}
