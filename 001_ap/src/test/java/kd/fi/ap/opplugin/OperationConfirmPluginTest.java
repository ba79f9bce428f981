/*
 * Drives the operation confirmation screen twice through the host runner with an inline JSON
 * script. It then checks what each run leaves behind: whether the screen closed, what it handed
 * back to its parent, control texts, metadata requests and control visibility. The first run sets
 * nexthide and confirms. The second clicks buttonap1 and then confirm.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The operation confirmation dialog (form.ap_operationconfirm) on the host's screen, as a user answers it. */
class OperationConfirmPluginTest {

    @Test
    void confirmReturnsTheNextHideChoiceToTheParentAndCancelReturnsNothing() {
        // Steps run in order and each opens the screen with its own params; the results list keeps
        // that order, indexed from 0.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "steps": [
              {"screen": "ap_operationconfirm",
               "params": {"title": "Submit 2 bills", "title2": "1 failed", "title1": "Check the amounts",
                          "errorMsg": "AP-002: no supplier", "hasMore": false, "isnexthide": true},
               "actions": [{"set": "nexthide", "value": true}, {"click": "confirm"}]},
              {"screen": "ap_operationconfirm", "params": {"title": "Submit", "title2": "", "errorMsg": ""},
               "actions": [{"click": "buttonap1"}, {"click": "confirm"}]}
            ]}
            """);
        Map<?, ?> confirmed = view(results, 0);
        // closed and returned are joined so one assertion covers both; the returned map carries
        // the nexthide value set just before confirm.
        assertEquals("true {nexthide=true}", confirmed.get("closed") + " " + confirmed.get("returned"));
        assertEquals("{text=Check the amounts}", String.valueOf(((Map<?, ?>) confirmed.get("controls")).get("ftitle1")));
        // A non-empty title1 is shown in ftitle1, and its font colour is changed through a
        // metadata request rather than a plain control update.
        assertEquals("[metadata: ftitle1 {fc=red}]", String.valueOf(confirmed.get("requests")));
        // These follow the params: hasMore false hides btnmore, and isnexthide true shows the
        // nexthide box.
        assertEquals("{btnmore=false, nexthide=true}", String.valueOf(confirmed.get("visible")));
        // Cancel closes without data; with no warning line and no error the line and the error panel hide.
        Map<?, ?> cancelled = view(results, 1);
        assertEquals("true null", cancelled.get("closed") + " " + cancelled.get("returned"));
        assertEquals("{ftitle1=false, btnmore=false, flexpanelap_content=false}", String.valueOf(cancelled.get("visible")));
        // buttonap1 has already closed the screen, so the following confirm click yields an error
        // entry instead of a result.
        assertEquals("the screen is closed", ((Map<?, ?>) ((List<?>) results.get(1).get("actions")).get(1)).get("error"));
    }

    /**
     * Casts a step's result without checks; a step that reported an error has no result, so this
     * gives null.
     */
    private static Map<?, ?> view(List<Map<String, Object>> results, int step) {
        return (Map<?, ?>) results.get(step).get("result");
    }
}
