/*
 * Tests the transfer of payable AP-1 by transfer bill 900, both as one summary payable and per
 * source bill, and the locking of the source through dispose. The shared data set is formatted
 * with the settle mode (ap_003) and the entity that gets the TR numbering rule, so one fixture
 * also covers the missing-rule case. Rows 11 and 12 move with their own quantities and amounts,
 * and plans 15 and 16 with their own plan amounts, at an indirect rate of 7.
 */
package kd.fi.ap.business.fin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PayTransferTest {

    /** Source payable AP-1 (rows 11: 2 t of steel, 12: no material; plans 15 and 16) moved to supplier 8 at 7 quoted indirectly. */
    private static final String DATA = """
        "user": 1, "org": 100,
        "data": {
          "bos_user": [{"id": 1, "number": "u1", "name": "User"}],
          "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
          "bd_taxrate": [{"id": 13, "number": "V13", "name": "13%%", "taxrate": 13}],
          "bd_measureunits": [{"id": 61, "number": "kg", "name": "kg", "precision": 0}, {"id": 62, "number": "t", "name": "t", "precision": 2}],
          "bd_material": [{"id": 71, "number": "M1", "name": "steel", "baseunit": {"$ref": "bd_measureunits", "id": 61}}],
          "bd_measureunitconv": [{"material": 71, "srcunit": 62, "desunit": 61, "numerator": 1000, "denominator": 1}],
          "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"},
                          {"id": 8, "number": "S002", "name": "Iron Ltd", "receivingsupplierid": {"$ref": "bd_supplier", "id": 7}}],
          "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_003", "value": "%s"}],
          "bos_coderule": [{"bizobject": "%s", "prefix": "TR", "serial": 0}],
          "arap_transferextfield": [{"formid": "transferpaybill", "entitykey": "planentity", "field": "planduedate"}],
          "ap_finapbill": [
            {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
             "asstact": {"$ref": "bd_supplier", "id": 7},
             "detailentry": [{"id": 11, "material": {"$ref": "bd_material", "id": 71}, "measureunit": {"$ref": "bd_measureunits", "id": 62},
                              "quantity": 2, "e_pricetaxtotal": 226, "unlockamt": 226},
                             {"id": 12, "quantity": 1, "e_pricetaxtotal": 113, "unlockamt": 113}],
             "planentity": [{"id": 15, "unplanlockamt": 100}, {"id": 16, "unplanlockamt": 239}]}],
          "ap_transferpay": [
            {"id": 900, "org": {"$ref": "bos_org", "id": 100}, "fincurrency": {"$ref": "bd_currency", "id": 1},
             "head_exchangerate": 7, "quotation": "1", "transdate": "2026-12-10", "duedate": "2027-01-10",
             "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 8},
             "entry": [{"finbillid": 1, "finentryid": 11, "transqty": 1, "transpricetaxtotal": 113, "transamount": 100, "transtax": 13,
                        "taxrateid": {"$ref": "bd_taxrate", "id": 13}},
                       {"finbillid": 1, "finentryid": 12, "transqty": 3, "transpricetaxtotal": 100, "transamount": 100, "transtax": 0}],
             "planentry": [{"p_billid": 1, "p_entryid": 15, "p_transpricetaxtotal": 150}, {"p_billid": 1, "p_entryid": 16, "p_transpricetaxtotal": 63}]}]
        },
        """;

    /**
     * DATA passes through formatted, which is why its 13% rate is written as 13%%; a single
     * percent sign would be read as a format specifier. The step builds a new PayTransfer and
     * calls the named method with bill 900.
     */
    private static List<Map<String, Object>> run(String settleMode, String ruleEntity, String method) {
        return Runner.run("{" + DATA.formatted(settleMode, ruleEntity) + """
            "steps": [{"new": "kd.fi.ap.business.fin.PayTransfer", "method": "%s", "args": [{"$ref": "ap_transferpay", "id": 900}]}]}
            """.formatted(method));
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> bill, String entry) {
        return (List<Map<String, Object>>) bill.get(entry);
    }

    @Test
    @SuppressWarnings("unchecked")
    void summaryTransferMakesOnePayableAndDisposeLocksTheSource() {
        // Summary mode: row 11 moves 1 t, and with 1 t = 1000 kg the base quantity is 1 × 1000 =
        // 1000.
        Map<String, Object> bill = (Map<String, Object>) run("1", "ap_finapbill", "transferSummly").get(0).get("result");
        assertEquals("TR000001", bill.get("billno"));
        assertEquals(8L, bill.get("asstact"));
        assertEquals(7L, bill.get("receivingsupplierid"));
        Map<String, Object> steel = rows(bill, "detailentry").get(0);
        assertAmount("1000", steel.get("e_unitconvertrate"));
        assertAmount("1000", steel.get("e_baseunitqty"));
        // Base amounts divide by the rate of 7, so 100 / 7 = 14.29. The local tax is the local
        // total minus the local amount: 113 / 7 = 16.14, less 14.29, gives 1.85, not 13 / 7 =
        // 1.86.
        assertAmount("14.29", steel.get("e_amountbase"));
        assertAmount("1.85", steel.get("e_taxlocalamt"));
        // Row 12 has no material, so its price is the amount over the quantity, 100 / 3, kept to
        // 10 decimals.
        assertAmount("33.3333333333", rows(bill, "detailentry").get(1).get("price"));
        // The bill totals 113 + 100 = 213, which is 213 / 7 = 30.43 in local currency. Summary
        // mode puts all of it in one plan row.
        assertAmount("213", bill.get("pricetaxtotal"));
        assertAmount("30.43", bill.get("pricetaxtotalbase"));
        List<Map<String, Object>> plans = rows(bill, "planentity");
        assertEquals(1, plans.size());
        assertAmount("213", plans.get(0).get("unplanlockamt"));

        // dispose locks the source for the transfer. Row 11 goes from 226 to 113 unlocked and row
        // 12 locks its 100. The 213 is taken from the source plans in order rather than by the
        // plan amounts 150 and 63: 100 from plan 15, then 113 from plan 16, leaving 239 - 113 =
        // 126.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        new PayTransfer().dispose(BusinessDataServiceHelper.loadSingle(900L, "ap_transferpay"), new DynamicObject[] {source});
        assertAmount("113", source.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unlockamt"));
        assertAmount("100", source.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("lockedamt"));
        assertAmount("0", source.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplanlockamt"));
        assertAmount("126", source.getDynamicObjectCollection("planentity").get(1).getBigDecimal("unplanlockamt"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void planSettlementTakesTheTransferPlanRowsPerSourceBill() {
        // Plan mode copies the transfer's plan rows, 150 and 63, per source bill. Both come from
        // AP-1, so one payable is made, and 150 / 7 = 21.43 in local currency.
        List<Map<String, Object>> bills = (List<Map<String, Object>>) run("2", "ap_finapbill", "transferDispersedly").get(0).get("result");
        assertEquals(1, bills.size());
        Map<String, Object> steel = rows(bills.get(0), "detailentry").get(0);
        assertEquals(71L, steel.get("material"));
        assertAmount("1000", steel.get("e_baseunitqty"));
        List<Map<String, Object>> plans = rows(bills.get(0), "planentity");
        assertEquals(2, plans.size());
        assertAmount("21.43", plans.get(0).get("planpricetaxloc"));
        assertAmount("63", plans.get(1).get("unplanlockamt"));
        assertEquals(16L, plans.get(1).get("p_sourcebillentryid"));
        // The expected due date matches the transfer bill's duedate, and planduedate is the field
        // the data lists as a transfer extension field of planentity.
        assertEquals("2027-01-10 00:00:00", plans.get(1).get("planduedate"));
    }

    @Test
    void aPayableWithoutNumberingRuleIsNotTransferred() {
        // The TR rule is seeded for ap_invoice, so the payable has none. The step gives no result
        // and carries the error text instead.
        Map<String, Object> step = run("1", "ap_invoice", "transferSummly").get(0);
        assertNull(step.get("result"));
        assertEquals("财务应付单没有编码规则，不允许转付。", step.get("error"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRowTransferredWithoutQuantityGetsNoUnitPrice() {
        // Setting row 12's quantity to 0 checks that its price is left at 0 instead of dividing by
        // zero, while the bill total stays 213.
        Map<String, Object> bill = (Map<String, Object>) Runner.run("{" + DATA.formatted("1", "ap_finapbill").replace("\"transqty\": 3", "\"transqty\": 0") + """
            "steps": [{"new": "kd.fi.ap.business.fin.PayTransfer", "method": "transferSummly", "args": [{"$ref": "ap_transferpay", "id": 900}]}]}
            """).get(0).get("result");
        assertAmount("0", rows(bill, "detailentry").get(1).get("price"));
        assertAmount("213", bill.get("pricetaxtotal"));
    }
}
