package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.botp.cv.PushScenarios;

/** Pushing purchase inbound bills to finance payables (convert.im_purinbill.ap_finapbill). */
class FinApBillConvertPluginTest {

    /**
     * Each test runs the "push-purin" scenario afresh. Index 1 is read here as the push's result,
     * with payables for PI-001 (result.0) and PI-002 (result.1).
     */
    @Test
    void payablesGetBaseAmountsTotalsOpenAmountsBaseUnitsAndPaymentCurrency() {
        List<Map<String, Object>> results = PushScenarios.run("push-purin");
        // PI-001 at rate 7.1: 113 gives 802.3 in the base currency, unrounded.
        assertEquals("802.3", value(results, 1, "result.0.detailentry.0.e_pricetaxtotalbase"));
        // A new row's open amounts equal the whole row: 113 with tax still to settle and unlock,
        // 100 without tax still to verify, and all 5 in quantity uninvoiced.
        assertEquals("113 113 100 5", value(results, 1, "result.0.detailentry.0.unsettleamt") + " "
            + value(results, 1, "result.0.detailentry.0.unlockamt") + " "
            + value(results, 1, "result.0.detailentry.0.e_unverifyamount") + " "
            + value(results, 1, "result.0.detailentry.0.unverifyquantity"));
        // 5 boxes of 12 pieces.
        assertEquals("52 12 60", value(results, 1, "result.0.detailentry.0.e_baseunit") + " "
            + value(results, 1, "result.0.detailentry.0.e_unitconvertrate") + " "
            + value(results, 1, "result.0.detailentry.0.e_baseunitqty"));
        // The header sums both rows of PI-001's payable: 169.5 x 7.1 = 1203.45. Nothing is settled
        // yet.
        assertEquals("169.5 1203.45 unsettle", value(results, 1, "result.0.pricetaxtotal") + " "
            + value(results, 1, "result.0.pricetaxtotalbase") + " " + value(results, 1, "result.0.settlestatus"));
        // Steel Ltd pays in yuan; Bolt Ltd has no payment currency, so PI-002 pays in its own dollars.
        assertEquals("1 2", value(results, 1, "result.0.paymentcurrency") + " " + value(results, 1, "result.1.paymentcurrency"));
        // The bolt has no base unit.
        assertEquals("null", value(results, 1, "result.1.detailentry.0.e_baseunit"));
    }

    @Test
    void savedPayablesGoThroughSubmitAndAuditAndTakeAQuantityChange() {
        List<Map<String, Object>> results = PushScenarios.run("push-purin");
        // PI-002's purchase payable in dollars over a yuan base, with one plan row of its 20.
        assertEquals("81 2 1 20 20", value(results, 7, "result.1.billtypeid") + " " + value(results, 7, "result.1.currency") + " "
            + value(results, 7, "result.1.basecurrency") + " " + value(results, 7, "result.1.detailentry.0.e_uninvoicedamt") + " "
            + value(results, 7, "result.1.planentity.0.planpricetax"));
        // A successful step 9 leaves the stored bill in status C.
        assertEquals("true C", value(results, 9, "result.success") + " " + value(results, 9, "stored.0.billstatus"));
        // PI-001's payable: 4 boxes at 20 with 13% tax, at rate 7.1 in the base currency.
        assertEquals("80 10.4 90.4 641.84 73.84 119.99", value(results, 10, "result.data.detailentry.0.e_amount") + " "
            + value(results, 10, "result.data.detailentry.0.e_tax") + " " + value(results, 10, "result.data.detailentry.0.e_pricetaxtotal")
            + " " + value(results, 10, "result.data.detailentry.0.e_pricetaxtotalbase") + " "
            + value(results, 10, "result.data.detailentry.0.e_taxlocalamt") + " " + value(results, 10, "result.data.taxlocamt"));
        // With its tax in the base currency (13 at 7.1), it goes through submit and audit.
        assertEquals("92.3 true C", value(results, 12, "stored.0.detailentry.0.e_taxlocalamt") + " "
            + value(results, 12, "result.success") + " " + value(results, 12, "stored.0.billstatus"));
    }
}
