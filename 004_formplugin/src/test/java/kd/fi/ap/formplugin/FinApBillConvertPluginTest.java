package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.formplugin.botp.cv.PushScenarios;

/** Pushing purchase inbound bills to finance payables (convert.im_purinbill.ap_finapbill). */
class FinApBillConvertPluginTest {

    @Test
    void payablesGetBaseAmountsTotalsOpenAmountsBaseUnitsAndPaymentCurrency() {
        List<Map<String, Object>> results = PushScenarios.run("push-purin");
        // PI-001 at rate 7.1: 113 gives 802.3 in the base currency, unrounded.
        assertEquals("802.3", value(results, 1, "result.0.detailentry.0.e_pricetaxtotalbase"));
        assertEquals("113 113 100 5", value(results, 1, "result.0.detailentry.0.unsettleamt") + " "
            + value(results, 1, "result.0.detailentry.0.unlockamt") + " "
            + value(results, 1, "result.0.detailentry.0.e_unverifyamount") + " "
            + value(results, 1, "result.0.detailentry.0.unverifyquantity"));
        // 5 boxes of 12 pieces.
        assertEquals("52 12 60", value(results, 1, "result.0.detailentry.0.e_baseunit") + " "
            + value(results, 1, "result.0.detailentry.0.e_unitconvertrate") + " "
            + value(results, 1, "result.0.detailentry.0.e_baseunitqty"));
        assertEquals("169.5 1203.45 unsettle", value(results, 1, "result.0.pricetaxtotal") + " "
            + value(results, 1, "result.0.pricetaxtotalbase") + " " + value(results, 1, "result.0.settlestatus"));
        // Steel Ltd pays in yuan; Bolt Ltd has no payment currency, so PI-002 pays in its own dollars.
        assertEquals("1 2", value(results, 1, "result.0.paymentcurrency") + " " + value(results, 1, "result.1.paymentcurrency"));
        // The bolt has no base unit.
        assertEquals("null", value(results, 1, "result.1.detailentry.0.e_baseunit"));
    }
}
