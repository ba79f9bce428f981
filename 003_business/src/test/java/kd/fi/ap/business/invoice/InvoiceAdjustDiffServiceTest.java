/*
 * Tests the service that evens out the tax difference between a payable and its invoices, first as
 * a preview and then as the change itself. scenario seeds two payables and sets ap_024 and the
 * range parameter ap022_condition. pre adds a preAdjustDiff step for one payable with an
 * InvoiceAdjustEnum constant name, and each step's result is the list of planned row changes.
 */
package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

class InvoiceAdjustDiffServiceTest {

    /** AP-1 is 0.02 short of tax against its invoice; AP-2 was adjusted by 0.02 on row 22 before. */
    private static String scenario(String range, String steps) {
        // The first argument fills ap022_condition and the second the steps array. A steps string
        // must therefore be JSON objects separated by commas.
        return """
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": "true"},
                                    {"appid": "+HKZHSKFXOX", "org": 100, "name": "ap022_condition", "value": "%s"}],
               "ap_finapbill": [
                 {"id": 1, "billno": "AP-1", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "basecurrency": {"$ref": "bd_currency", "id": 1},
                  "quotation": "0", "exchangerate": 1, "amount": 300, "tax": 38.99, "pricetaxtotal": 338.99, "amountbase": 300, "taxlocamt": 38.99,
                  "pricetaxtotalbase": 338.99, "unsettleamount": 338.99, "uninvoicedamt": 338.99,
                  "detailentry": [{"id": 11, "e_amount": 100, "e_tax": 13, "e_pricetaxtotal": 113, "e_amountbase": 100, "e_taxlocalamt": 13, "e_pricetaxtotalbase": 113},
                                  {"id": 12, "e_amount": 200, "e_tax": 25.99, "e_pricetaxtotal": 225.99, "e_amountbase": 200, "e_taxlocalamt": 25.99,
                                   "e_pricetaxtotalbase": 225.99, "lockedamt": 100, "unlockamt": 125.99}],
                  "inventry": [{"invid": 31, "i_srctype": "1", "i_amount": 300, "i_tax": 39.01, "i_pricetaxtotal": 339.01}]},
                 {"id": 2, "billno": "AP-2", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "quotation": "0", "exchangerate": 1,
                  "amount": 100, "tax": 13.02, "pricetaxtotal": 113.02,
                  "detailentry": [{"id": 21, "e_amount": 50, "e_tax": 20, "e_pricetaxtotal": 70},
                                  {"id": 22, "e_amount": 50, "e_tax": -6.98, "e_pricetaxtotal": 43.02, "e_taxdiffamt": 0.02, "e_pricetaxdiffamt": 0.02}]}]
             },
             "steps": [%s]}
            """.formatted(range, steps);
    }

    /**
     * The args are an array holding the one payable and a parameter object naming the enum
     * constant.
     */
    private static String pre(long billId, String kind) {
        return """
            {"factory": "ap_invoiceadjust", "method": "preAdjustDiff", "args": [[{"$ref": "ap_finapbill", "id": %d}], {"invoiceAdjustEnum": "%s"}]}
            """.formatted(billId, kind);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    @SuppressWarnings("unchecked")
    void invoiceDifferenceGoesToTheRowWithMostTaxAndTheBillFollows() {
        // With a range of 1, the 0.02 difference between tax 38.99 and invoice tax 39.01 is
        // allowed. Row 12 is chosen because its 25.99 tax exceeds row 11's 13, so its total
        // becomes 225.99 + 0.02 = 226.01.
        List<Map<String, Object>> results = Runner.run(scenario("1", pre(1, "ADJUST")));
        InvoiceAdjustDiffVO vo = ((List<InvoiceAdjustDiffVO>) results.get(0).get("result")).get(0);
        assertEquals(12L, vo.getDetailRow().getLong("id"));
        assertAmount("0.02", vo.getTaxDiffAmt());
        assertAmount("226.01", vo.getNewPriceTax());

        // executeAdjustDiff changes the loaded bill in place. Row 12's tax becomes 26.01 and its
        // unlocked amount 125.99 + 0.02 = 126.01, while the locked 100 stays. The header tax and
        // unsettled amount reach the invoice's 39.01 and 339.01.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        InvoiceAdjustDiffService service = ArApServiceAPIFactory.getService("ap_invoiceadjust");
        service.executeAdjustDiff(new DynamicObject[] {bill}, new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST));
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").get(1);
        assertAmount("26.01", row.getBigDecimal("e_tax"));
        assertAmount("0.02", row.getBigDecimal("e_taxdiffamt"));
        assertAmount("126.01", row.getBigDecimal("unlockamt"));
        assertAmount("39.01", bill.getBigDecimal("tax"));
        assertAmount("339.01", bill.getBigDecimal("unsettleamount"));
        // AP-1 is seeded with no planentity rows, yet the assert expects a first plan row carrying
        // the new total 339.01.
        assertAmount("339.01", bill.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planpricetax"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void differencesBeyondTheRangeStayAndARollbackUndoesTheAdjustedRow() {
        // With a range of 0.01, the 0.02 difference is left alone, so the first step returns an
        // empty list.
        List<Map<String, Object>> results = Runner.run(scenario("0.01", pre(1, "ADJUST") + "," + pre(2, "ROLLBACK")));
        assertTrue(((List<?>) results.get(0).get("result")).isEmpty());
        InvoiceAdjustDiffVO vo = ((List<InvoiceAdjustDiffVO>) results.get(1).get("result")).get(0);
        // The rollback picks row 22, which holds the earlier diff amounts, and takes the 0.02 back
        // off. Its tax becomes -6.98 - 0.02 = -7 and its total 43.02 - 0.02 = 43, with the diff
        // reset to 0.
        assertEquals(22L, vo.getDetailRow().getLong("id"));
        assertAmount("-7", vo.getNewTax());
        assertAmount("43", vo.getNewPriceTax());
        assertAmount("0", vo.getTaxDiffAmt());
    }
}
