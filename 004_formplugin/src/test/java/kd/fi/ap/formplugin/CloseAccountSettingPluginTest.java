/*
 * Opens the close-account date dialog three times over two orgs' close-account records: a close
 * for one org with confirm, a reopen for both, and a dialog for one org given no operation. The
 * assertions read the returned date, the dialog data and the bounds of the closedate control.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The close-account date dialog (form.ap_closeaccountsetting) over the chosen orgs' close-account records. */
class CloseAccountSettingPluginTest {

    @Test
    void closeDefaultsToMonthEndAndReopenToTheDayBeforeTheEarliestCurrentMonth() {
        // Org 200 starts later and has a later current date than org 100, so for two orgs the
        // earliest current date and the latest start are in different records.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "ap_closeaccount": [
                 {"id": 1, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01", "currentdate": "2026-03-15"},
                 {"id": 2, "org": {"$ref": "bos_org", "id": 200}, "startdate": "2026-02-01", "currentdate": "2026-05-10"}]},
             "steps": [
               {"screen": "ap_closeaccountsetting", "params": {"pks": [1], "operation": "closeaccount"}, "actions": [{"click": "confirm"}]},
               {"screen": "ap_closeaccountsetting", "params": {"pks": [1, 2], "operation": "anticloseaccount"}},
               {"screen": "ap_closeaccountsetting", "params": {"pks": [1]}}]}
            """);
        Map<?, ?> close = view(results, 0);
        // Confirm closes the dialog and returns the month end of the org's current date.
        assertEquals("true 2026-03-31 00:00:00", close.get("closed") + " " + close.get("returned"));
        // Closing may not go below the org's current date, so minDate equals it.
        assertEquals("2026-03-15 00:00:00", date(close).get("minDate"));
        // Reopening two orgs: the earliest current date 03-15 gives 02-28 (not before the latest start 02-01).
        assertEquals("[100, 200] 2026-02-28 00:00:00", data(view(results, 1)).get("org") + " " + data(view(results, 1)).get("closedate"));
        // One org: the date is bounded by the day before its start and the day before its current date.
        Map<?, ?> reopen = view(results, 2);
        // Both bounds are a day before their source dates: the start gives the prior day and the
        // current date the day before it.
        assertEquals("2025-12-31 00:00:00 2026-03-14 00:00:00", date(reopen).get("minDate") + " " + date(reopen).get("maxDate"));
    }

    /**
     * Returns the given step's result, the view of that screen.
     */
    private static Map<?, ?> view(List<Map<String, Object>> results, int step) {
        return (Map<?, ?>) results.get(step).get("result");
    }

    /**
     * Returns the view's field values.
     */
    private static Map<?, ?> data(Map<?, ?> view) {
        return (Map<?, ?>) view.get("data");
    }

    /**
     * Returns the closedate control's properties, where the min and max dates appear.
     */
    private static Map<?, ?> date(Map<?, ?> view) {
        return (Map<?, ?>) ((Map<?, ?>) view.get("controls")).get("closedate");
    }
}
