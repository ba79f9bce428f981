/*
 * Checks the payable report cards by feeding six finance payables to the host and opening the
 * aging, ranking and monthly-count screens in turn, then the ranking card once more for its
 * refresh. The bill helper writes each record as JSON, and day keeps due dates relative to today,
 * so the aging buckets hold on whatever day the test runs. Each step's controls are read back by
 * step index; chart picks one control, and series turns a chart into the list of its series' data
 * so a whole chart is checked with one string comparison.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.Series;
import kd.bos.host.Runner;

/** The report cards on the host's screens: charts filled from the org's audited, open payables. */
class ReportCardsTest {

    /**
     * ISO date this many days from today; negative values give past due dates, so bill 2 is 20
     * days overdue and bills 3 to 6 are 200 days overdue.
     */
    private static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    /**
     * Builds one ap_finapbill record; open and total are pasted unquoted, so "123456.789" reaches
     * the host as a JSON number with all its digits, and org becomes a reference to a bos_org row.
     */
    private static String bill(int id, long org, String status, String settle, String type, long asstact, String open,
        String total, String due, String bizdate) {
        return """
            {"id": %d, "org": {"$ref": "bos_org", "id": %d}, "billstatus": "%s", "settlestatus": "%s", "asstacttype": "%s",
             "asstact": %d, "unsettleamount": %s, "pricetaxtotal": %s, "duedate": "%s", "bizdate": "%s"}"""
            .formatted(id, org, status, settle, type, asstact, open, total, due, bizdate);
    }

    @Test
    void chartsCountAgeRankAndBandTheOpenAuditedPayablesOfTheOrg() {
        // Bill 4 is settled, bill 5 is in status B and bill 6 belongs to org 200; the age and
        // ranking cards leave all three out.
        String bills = String.join(",",
            bill(1, 100, "C", "unsettle", "bd_supplier", 8, "123456.789", "1200000", day(10), "2026-12-01"),
            bill(2, 100, "C", "partsettle", "bd_supplier", 9, "500000", "500000", day(-20), "2026-11-15"),
            bill(3, 100, "C", "unsettle", "bd_customer", 8, "20000", "20000", day(-200), "2026-10-15"),
            bill(4, 100, "C", "settled", "bd_supplier", 8, "0", "700000", day(-200), "2026-12-05"),
            bill(5, 100, "B", "unsettle", "bd_supplier", 9, "999", "999", day(-200), "2026-12-05"),
            bill(6, 200, "C", "unsettle", "bd_supplier", 9, "777", "777", day(-200), "2026-12-05"));
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "name": "Head office"}, {"id": 200, "name": "Branch"}],
                      "bd_supplier": [{"id": 8, "name": "Steel Limited", "simplename": "Steel"}, {"id": 9, "name": "Iron works"}],
                      "bd_customer": [{"id": 8, "name": "Buyer one"}],
                      "ap_finapbill": [%s]},
             "steps": [
               {"screen": "ap_acctageanalysis"},
               {"screen": "ap_balanceranking", "actions": [{"set": "startdate", "value": "2026-01-01"}, {"set": "enddate", "value": "2026-12-31"}]},
               {"screen": "ap_bizcountanalysis", "actions": [{"set": "startdate", "value": "2026-10-01"}, {"set": "enddate", "value": "2026-12-31"}]},
               {"screen": "ap_balanceranking", "actions": [{"set": "startdate", "value": "2026-01-01"}, {"custom": "refreshFromGridContainer"}]}]}
            """.formatted(bills));
        // Not due, 1-30 days, 31-90, 91-180, over 180: counts, then open amounts in ten thousands.
        Map<?, ?> age = chart(results, 0, "pointlinechartap");
        // Bill 1 is not yet due and has 123456.789 open, shown as 12.35; bill 2 is 20 days overdue
        // with 50.00; bill 3 is 200 days overdue with 2.00.
        assertEquals("[[1, 1, 0, 0, 1], [12.35, 50.00, 0, 0, 2.00]]", series(age));
        // Due by today: the customer's short name and the supplier's, the larger balance last.
        Map<?, ?> ranking = chart(results, 1, "barchartap");
        // Only bills 2 and 3 are due; the names shown are cut to four characters, Buyer one as
        // Buye and Iron works as Iron.
        assertEquals("[Buye, Iron]", String.valueOf(((Axis) ((List<?>) ranking.get("yAxes")).get(0)).getCategorys()));
        assertEquals("[[2.00, 50.00]]", series(ranking));
        // Per month Oct..Dec: over 1,000,000 / 500,000..1,000,000 (bounds included) / under 500,000; the average in ten thousands.
        Map<?, ?> count = chart(results, 2, "histogramchartap");
        // Series are the bands and entries the months: bill 1 (1,200,000) sits in December's top
        // band, bill 2 (500,000) in November's middle band, bill 4 (700,000, settled) in
        // December's middle band and bill 3 (20,000) in October's bottom band.
        assertEquals("[[0, 0, 1], [0, 1, 1], [1, 0, 0]]", series(count));
        // (1,200,000 + 500,000 + 20,000 + 700,000) / 4 = 605,000, shown as 60.50; bills 5 and 6
        // are left out.
        assertEquals("{text=60.50}", String.valueOf(controls(results, 2).get("average")));
        // The card's refresh takes its default dates again.
        assertNotEquals("2026-01-01 00:00:00", ((Map<?, ?>) ((Map<?, ?>) results.get(3).get("result")).get("data")).get("startdate"));
    }

    private static Map<?, ?> controls(List<Map<String, Object>> results, int step) {
        return (Map<?, ?>) ((Map<?, ?>) results.get(step).get("result")).get("controls");
    }

    private static Map<?, ?> chart(List<Map<String, Object>> results, int step, String key) {
        return (Map<?, ?>) controls(results, step).get(key);
    }

    private static String series(Map<?, ?> chart) {
        return ((List<?>) chart.get("series")).stream().map(one -> ((Series) one).getData()).toList().toString();
    }
}
