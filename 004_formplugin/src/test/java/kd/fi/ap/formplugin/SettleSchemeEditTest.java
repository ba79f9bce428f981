/*
 * Builds a new settle scheme on its screen, adds a rule through the nested rule dialog, saves, and
 * then reads the stored schemes back. A third step reopens the seeded scheme 5 and picks an org
 * for its first org row through F7.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The settle scheme (form.ap_settlescheme) with its rule dialog (form.ap_settleschemerule) and its org rows. */
class SettleSchemeEditTest {

    @Test
    void ruleMadeInTheDialogIsStoredWithTheSchemeAndTheSavedSchemeRefreshes() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office", "fisbankroll": true}, {"id": 200, "number": "200", "name": "Shop"}],
               "ap_settlescheme": [{"id": 5, "number": "SS-05", "orgentry": [{"id": 51, "org": {"$ref": "bos_org", "id": 100}}]}]},
             "steps": [
              {"screen": "ap_settlescheme", "actions": [
                {"set": "number", "value": "SS-01"},
                {"click": "addrule", "toolbar": "advcontoolbarap"},
                {"open": "ap_settleschemerule", "actions": [
                  {"set": "description", "value": "same supplier"}, {"addRow": "entryentity"},
                  {"set": "mainfield", "value": "asstact", "row": 0}, {"set": "asstfield", "value": "payee", "row": 0},
                  {"click": "btnok"}]},
                {"operate": "save"}]},
              {"stored": "ap_settlescheme"},
              {"screen": "ap_settlescheme", "id": 5, "actions": [{"f7": "org", "row": 0, "value": 100}]}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // The addrule click opens the dialog, btnok hands the rule back, and the save is followed
        // by a refresh.
        assertEquals("[form: ap_settleschemerule, operation: save, operation: refresh]", String.valueOf(view.get("requests")));
        // Index 1 is the new scheme; the seeded SS-05 is at index 0.
        Map<?, ?> scheme = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(1);
        Map<?, ?> rule = (Map<?, ?>) ((List<?>) scheme.get("entryentity")).get(0);
        // Settlerelation was never set in the dialog yet is stored as appaysettle, and the match
        // fields are stored as JSON with asstfield before mainfield.
        assertEquals("SS-01 appaysettle same supplier [{\"asstfield\":\"payee\",\"mainfield\":\"asstact\"}]", scheme.get("number") + " "
            + rule.get("settlerelation") + " " + rule.get("description") + " " + rule.get("matchfieldinfo"));
        // A stored scheme's org row takes an org from the org list.
        Map<?, ?> pick = (Map<?, ?>) ((List<?>) results.get(2).get("actions")).get(0);
        // The F7 on org at row 0 picks from bos_org and accepts org 100.
        assertEquals("bos_org true", pick.get("entity") + " " + pick.get("accepted"));
    }
}
