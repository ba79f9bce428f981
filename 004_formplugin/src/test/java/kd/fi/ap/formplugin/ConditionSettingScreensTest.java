/*
 * Drives two condition-setting screens through the runner. On the match scheme screen it opens the
 * execution plan and the condition editor, deletes rows and saves, then reads the stored scheme.
 * On the settlement extension setting it picks bill fields into the settle list, filter and record
 * entries and checks the guards on number and preset rows. Both tests assert the screens'
 * requests, the forms they opened with their field trees, and the resulting data.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The match scheme (form.ap_matchscheme) and the settlement extension setting (form.arap_settleext): field trees and conditions. */
class ConditionSettingScreensTest {

    /**
     * The row deletes go to row 1, which is refused, then to row 4, which is deleted; the closed
     * data is a JSON string holding an expression and its description.
     */
    @Test
    void matchSchemeGetsItsPresetRowsAndStoresTheConditionPickedFromTheInvoiceFieldTree() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "steps": [
              {"screen": "ap_matchscheme", "actions": [
                {"click": "exceplan"},
                {"click": "applicabilitydesc"},
                {"closed": "applicabilitydesc", "data": "{\\"expression\\":\\"billno = 'X'\\",\\"exprDesc\\":\\"no X\\"}"},
                {"rowClick": "entry", "row": 1}, {"operate": "deleteentry", "entry": "entry"},
                {"rowClick": "entry", "row": 4}, {"operate": "deleteentry", "entry": "entry"},
                {"operate": "save"}]},
              {"stored": "ap_matchscheme"}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // The new scheme, key 0, gets its key for the execution plan's task.
        Map<?, ?> plan = (Map<?, ?>) ((List<?>) view.get("forms")).get(0);
        // replaceAll keeps only the digits of paramjsonstr, so the match holds only while the
        // saved id is the sole number in that string.
        assertEquals("sch_schedule " + ((Map<?, ?>) view.get("data")).get("id"), plan.get("formId") + " "
            + String.valueOf(((Map<?, ?>) plan.get("customParams")).get("paramjsonstr")).replaceAll("\\D", ""));
        Map<?, ?> form = (Map<?, ?>) ((List<?>) view.get("forms")).get(1);
        Map<?, ?> params = (Map<?, ?>) form.get("customParams");
        // The second form is the condition editor over invoice fields, and its tree names entry
        // fields by path.
        assertEquals("botp_condition ap_invoice", form.get("formId") + " " + params.get("entitynumber"));
        assertTrue(String.valueOf(params.get("treenodes")).contains("\"id\":\"entry.material\""));
        // The third row's matchfield is locked on the screen.
        assertEquals(false, ((Map<?, ?>) view.get("enabled")).get("matchfield[2]"));
        Map<?, ?> scheme = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        // The description is stored in both applicability fields, and the regex pulls the
        // expression value out of the JSON kept in applicability_tag.
        assertEquals("no X|no X|billno = 'X'", scheme.get("applicability") + "|" + scheme.get("applicabilitydesc") + "|"
            + String.valueOf(scheme.get("applicability_tag")).replaceAll(".*\"expression\":\"([^\"]*)\".*", "$1"));
        // A preset row may not be deleted; another selected row is.
        assertTrue(String.valueOf(view.get("requests")).contains("tip: 严格匹配字段不允许删除。"));
        List<?> rows = (List<?>) scheme.get("entry");
        // One of two deletes went through, so 4 rows remain from 5; the row at index 2 maps the
        // invoice entry's material to the inbound entry's material.
        assertEquals("4 entry.material>billentry.material", rows.size() + " " + ((Map<?, ?>) rows.get(2)).get("matchfield")
            + ">" + ((Map<?, ?>) rows.get(2)).get("mappingfield"));
    }

    /**
     * The first click on e_billkey comes before a number is set, and the first settle-key click
     * comes before its row's bill key; both are refused.
     */
    @Test
    void settleExtPlacesPickedFieldsInTheirEntryAndGuardsNumberAndPresetRows() {
        // The record entry needs a bill key before its settle key can be picked, which is why
        // e_record_settlekey is clicked twice.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bd_supplier": [{"id": 5, "name": "Acme"}], "ap_settlerecord": [{"id": 1, "billno": "SR-1",
               "asstact": {"$ref": "bd_supplier", "id": 5}, "settleamt": 10}]},
             "steps": [
              {"screen": "arap_settleext", "actions": [
                {"click": "e_billkey"},
                {"set": "number", "value": "ap_finapbill"},
                {"addRow": "entry_settle_list", "count": 2},
                {"click": "e_billkey", "row": 0}, {"closed": "e_billkey", "data": "material"},
                {"click": "e_billkey", "row": 1}, {"closed": "e_billkey", "data": "planpricetax"},
                {"addRow": "entry_settle_filter"}, {"set": "e_sys_preset", "value": true, "row": 0},
                {"deleteRow": "entry_settle_filter", "row": 0},
                {"addRow": "entry_settle_record"}, {"click": "e_record_settlekey", "row": 0},
                {"click": "e_record_billkey", "row": 0}, {"closed": "e_record_billkey", "data": "asstact"},
                {"click": "e_record_settlekey", "row": 0}, {"closed": "e_record_settlekey", "data": "asstact"}]}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // The requests follow the actions: the number tip, two field pickers, the preset delete
        // tip, the missing-bill-key tip, then the record bill-key and settle-key pickers.
        assertEquals("[tip: 请填写编码！, form: botp_selectfield, form: botp_selectfield, tip: 不能刪除系统预置的数据, "
            + "tip: 请先填写对应行的单据属性标识！, form: botp_selectfield, form: botp_selectfield]", String.valueOf(view.get("requests")));
        // The settle object is picked among the settle record's fields typed like the bill property.
        Map<?, ?> settleForm = (Map<?, ?>) ((List<?>) view.get("forms")).get(3);
        String nodes = String.valueOf(((Map<?, ?>) settleForm.get("customParams")).get("treenodes"));
        assertTrue(nodes.contains("\"id\":\"asstact\"") && !nodes.contains("settleamt"));
        Map<?, ?> form = (Map<?, ?>) ((List<?>) view.get("forms")).get(0);
        // The first picker's tree names plan fields by an entity path, such as
        // planentity.planpricetax.
        assertTrue(String.valueOf(((Map<?, ?>) form.get("customParams")).get("treenodes")).contains("\"id\":\"planentity.planpricetax\""));
        Map<?, ?> data = (Map<?, ?>) view.get("data");
        List<?> list = (List<?>) data.get("entry_settle_list");
        // Each picked field is stored with its entry prefix and its entry: material under
        // detailentry, and planpricetax under planentry, although the tree named it planentity.
        assertEquals("detailentry.material detailentry planentity.planpricetax planentry",
            ((Map<?, ?>) list.get(0)).get("e_billkey") + " " + ((Map<?, ?>) list.get(0)).get("e_billkey_keyplace") + " "
            + ((Map<?, ?>) list.get(1)).get("e_billkey") + " " + ((Map<?, ?>) list.get(1)).get("e_billkey_keyplace"));
        // The preset filter row survives its delete, so one row remains.
        assertEquals(1, ((List<?>) data.get("entry_settle_filter")).size());
        Map<?, ?> record = (Map<?, ?>) ((List<?>) data.get("entry_settle_record")).get(0);
        // A head field is stored with head as its key place, and the settle key takes the same
        // field name.
        assertEquals("asstact head asstact", record.get("e_record_billkey") + " " + record.get("e_record_keyplace") + " "
            + record.get("e_record_settlekey"));
    }
}
