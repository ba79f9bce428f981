package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The settle rule dialog (form.ap_settleschemerule): field choices per relation, required match fields, the rule returned. */
class SettleSchemeRulePluginTest {

    @Test
    void modifiedRuleNeedsBothMatchFieldsAndReturnsTheRule() {
        // The first screen edits an existing rule given through its params; the second opens a new
        // rule with its relation cleared.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "steps": [
              {"screen": "ap_settleschemerule", "params": {"oper": "modify", "settlerelation": "appaysettle", "description": "by supplier",
                "timeorder": "1", "matchfieldinfo": "[{\\"mainfield\\": \\"asstact\\", \\"asstfield\\": \\"\\"}]"},
               "actions": [{"click": "btnok"}, {"set": "asstfield", "value": "payee", "row": 0}, {"click": "btnok"}]},
              {"screen": "ap_settleschemerule", "actions": [{"set": "settlerelation", "value": null}, {"click": "btnok"}]}]}
            """);
        Map<?, ?> rule = (Map<?, ?>) results.get(0).get("result");
        // The first OK is refused because the passed match row has an empty asstfield; the second
        // OK, after payee is set, returns the rule, so only one tip appears.
        assertEquals("[tip: 主方匹配字段和辅方匹配字段不能为空！]", String.valueOf(rule.get("requests")));
        Map<?, ?> returned = (Map<?, ?>) rule.get("returned");
        assertEquals("appaysettle by supplier [{\"asstfield\":\"payee\",\"mainfield\":\"asstact\"}]",
            returned.get("settlerelation") + " " + returned.get("description") + " " + returned.get("matchfieldinfo"));
        // The main side offers the payable's fields (entry rows by their full name).
        String mainFields = String.valueOf(((Map<?, ?>) rule.get("controls")).get("mainfield"));
        // Header fields show as key=key, and entry fields are prefixed by their entry name.
        assertTrue(mainFields.contains("pricetaxtotal=pricetaxtotal") && mainFields.contains("detailentry.e_pricetaxtotal="), mainFields);
        // A new rule without a relation is refused and stays open.
        Map<?, ?> empty = (Map<?, ?>) results.get(1).get("result");
        assertEquals("[tip: 结算关系不能为空！] null", empty.get("requests") + " " + empty.get("closed"));
    }
}
