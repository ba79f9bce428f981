package kd.fi.ap.formplugin.botp.cv;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Pushing finance payables to payment applications (convert.ap_finapbill.ap_payapply). */
class FinAp2ApplyPayConvertPluginTest {

    @Test
    void heldSuppliersStayOutAndApplicationsGetAmountsCurrencyCoreBillAccountAndOrgs() {
        // 120 = 100 + 20; 780 = 120 × 6.5 and 650 = 100 × 6.5. "result.1" prints "null" because
        // value gives null past a list's end.
        List<Map<String, Object>> results = PushScenarios.run("push-payapply");
        // AP-002's supplier is on payment hold: only AP-001 becomes an application.
        assertEquals("AP-001 null", value(results, 1, "result.0.sourcebillno") + " " + value(results, 1, "result.1"));
        // 100 and 20 at rate 6.5.
        assertEquals("120 780 650", value(results, 1, "result.0.applyamount") + " "
            + value(results, 1, "result.0.aprseleamount") + " " + value(results, 1, "result.0.entry.0.e_approvedseleamt"));
        // The settlement currency is the org's base currency; purchase org from the applying org, no
        // paying org as it keeps no funds.
        assertEquals("1 100 null", value(results, 1, "result.0.settlecurrency") + " " + value(results, 1, "result.0.purorg")
            + " " + value(results, 1, "result.0.payorg"));
        // Settling by plan (ap_003 = 2): core bill type, project and contract from the bill's first row.
        assertEquals("pm_purorderbill 61 62", value(results, 1, "result.0.entry.1.e_corebilltype") + " "
            + value(results, 1, "result.0.entry.1.project") + " " + value(results, 1, "result.0.entry.1.e_contract"));
        // The first row's payee account and bank come out as 6222-02 and 3.
        assertEquals("6222-02 3", value(results, 1, "result.0.entry.0.e_assacct") + " " + value(results, 1, "result.0.entry.0.e_bebank"));
    }
}
