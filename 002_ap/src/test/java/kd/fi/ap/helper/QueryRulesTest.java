/*
 * Checks how the query service reads filters, selected fields and ordering, using three payable
 * bills seeded before each test. The tests cover dotted paths into a referenced org, entry fields
 * that give one result row per entry row, in and not in, the grouping of chained and/or filters,
 * constant conditions and column aliases. Every expected list depends on the seeded statuses, orgs
 * and rows.
 */
package kd.fi.ap.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The query rules that the jobs rest on, on bills seeded as a scenario seeds them. */
class QueryRulesTest {

    @BeforeEach
    void seed() {
        // A1 belongs to org 100 with status C and two rows (steel 100, bolts 5). A2 belongs to org
        // 200 with status A and one steel row of 40. A3 belongs to org 100 with status B and has
        // no rows.
        Runner.run("{\"data\":{"
            + "\"bos_org\":[{\"id\":100,\"name\":\"Head\"},{\"id\":200,\"name\":\"Branch\"}],"
            + "\"ap_finapbill\":["
            + "{\"id\":1,\"billno\":\"A1\",\"billstatus\":\"C\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
            + "\"detailentry\":[{\"e_material\":\"steel\",\"e_amount\":100},{\"e_material\":\"bolts\",\"e_amount\":5}]},"
            + "{\"id\":2,\"billno\":\"A2\",\"billstatus\":\"A\",\"org\":{\"$ref\":\"bos_org\",\"id\":200},"
            + "\"detailentry\":[{\"e_material\":\"steel\",\"e_amount\":40}]},"
            + "{\"id\":3,\"billno\":\"A3\",\"billstatus\":\"B\",\"org\":{\"$ref\":\"bos_org\",\"id\":100}}]}}");
    }

    /**
     * Collects one field as strings in row order, so list comparisons also check the order.
     */
    private static List<String> numbers(DynamicObjectCollection rows, String field) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : rows) {
            numbers.add(row.getString(field));
        }
        return numbers;
    }

    @Test
    void dottedPathsReadTheReferencedObject() {
        // The filter goes through the org reference by its name. Selecting "org" alone returns the
        // referenced id, read here as a long.
        DynamicObjectCollection rows = QueryServiceHelper.query("ap_finapbill", "billno,org.name,org",
            new QFilter[] {new QFilter("org.name", "=", "Branch")});
        assertEquals(1, rows.size());
        assertEquals("Branch", rows.get(0).getString("org.name"));
        assertEquals(200L, rows.get(0).getLong("org"));
        assertEquals(Arrays.asList("A1", "A3"),
            numbers(QueryServiceHelper.query("ap_finapbill", "billno", new QFilter[] {new QFilter("org", "=", 100L)}), "billno"));
    }

    @Test
    void entryFieldsGiveARowPerEntryRow() {
        // The filter names the entry field without its entry prefix and still matches rows. The
        // bolts row is left out, and A1's 100 sorts before A2's 40.
        DynamicObjectCollection rows = QueryServiceHelper.query("ap_finapbill", "billno,detailentry.e_amount",
            new QFilter[] {new QFilter("e_material", "=", "steel")}, "detailentry.e_amount desc");
        assertEquals(Arrays.asList("A1", "A2"), numbers(rows, "billno"));
        assertEquals(Arrays.asList("100", "40"), numbers(rows, "detailentry.e_amount"));
        // A1 gives two rows and A2 one, while A3, which has no entry rows, still gives one row,
        // for 4 in all.
        assertEquals(4, QueryServiceHelper.query("ap_finapbill", "id,detailentry.id", null).size());
    }

    @Test
    void inAndNotIn() {
        // "in" takes a String array and "not in" takes a List; excluding ids 1 and 3 leaves only
        // A2.
        assertEquals(Arrays.asList("A1", "A3"), numbers(QueryServiceHelper.query("ap_finapbill", "billno",
            new QFilter[] {new QFilter("billstatus", "in", new String[] {"B", "C"})}), "billno"));
        assertEquals(Arrays.asList("A2"), numbers(QueryServiceHelper.query("ap_finapbill", "billno",
            new QFilter[] {new QFilter("id", "not in", Arrays.asList(1L, 3L))}), "billno"));
    }

    @Test
    void andBindsTighterThanOr() {
        // Read as (status A and org 100) or A3: A2 has status A but belongs to org 200, so only A3
        // matches. Grouped as status A and (org 100 or A3), nothing would match.
        QFilter filter = new QFilter("billstatus", "=", "A").and(new QFilter("org", "=", 100L))
            .or(new QFilter("billno", "=", "A3"));
        assertEquals(Arrays.asList("A3"), numbers(QueryServiceHelper.query("ap_finapbill", "billno", filter.toArray()), "billno"));
        // Filters passed as separate array items are joined by and, so only A1 (org 100, status C)
        // matches.
        assertEquals(Arrays.asList("A1"), numbers(QueryServiceHelper.query("ap_finapbill", "billno",
            new QFilter[] {new QFilter("org", "=", 100L), new QFilter("billstatus", "=", "C")}), "billno"));
    }

    @Test
    void constantConditionsMatchEveryBillOrNone() {
        assertEquals(0, QueryServiceHelper.query("ap_finapbill", "id", new QFilter("1", "!=", "1").toArray()).size());
        assertEquals(3, QueryServiceHelper.query("ap_finapbill", "id", new QFilter("1", "=", "1").toArray()).size());
    }

    @Test
    void aliasesNameTheColumns() {
        // A column can be renamed either with "as" or with just a space.
        DynamicObject row = QueryServiceHelper.queryOne("ap_finapbill", "billno as number, org.name orgname",
            new QFilter[] {new QFilter("id", "=", 2L)});
        assertEquals("A2", row.getString("number"));
        assertEquals("Branch", row.getString("orgname"));
    }
}
