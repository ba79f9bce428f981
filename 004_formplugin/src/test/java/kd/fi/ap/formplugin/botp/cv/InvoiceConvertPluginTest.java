package kd.fi.ap.formplugin.botp.cv;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Pushing finance payables to received invoices (convert.ap_finapbill.ap_invoice). */
class InvoiceConvertPluginTest {

    @Test
    void invoicesGetBaseAmountsTotalsBuyerSellerDeductionAndAccount() {
        // The bill's 23.07 adds the rounded rows, 15.38 + 7.69. Converting the 150 at once would
        // give 23.08.
        List<Map<String, Object>> results = PushScenarios.run("push-invoice");
        // AP-001 is quoted indirectly at 6.5: 100 / 6.5 = 15.38 and 50 / 6.5 = 7.69 per row.
        assertEquals("15.38 23.07 169.5", value(results, 1, "result.0.entry.0.e_amountbase") + " "
            + value(results, 1, "result.0.amountbase") + " " + value(results, 1, "result.0.unmatchamt"));
        assertEquals("Head Office Trading Co. Steel Ltd 91STEEL", value(results, 1, "result.0.buyername") + " "
            + value(results, 1, "result.0.asstactname") + " " + value(results, 1, "result.0.sellertin"));
        // A special invoice (SP) is deductible, an ordinary one (PT) is not.
        assertEquals("true false", value(results, 1, "result.0.istaxdeduction") + " "
            + value(results, 1, "result.1.istaxdeduction"));
        // The collecting supplier's default account of two.
        assertEquals("6222-02", value(results, 1, "result.0.receivablesacct"));
        // The second invoice has a different seller, so it gets its own tax number.
        assertEquals("92BOLT", value(results, 1, "result.1.sellertin"));
        // Step 2's rate comes out below 0, so its push is refused.
        assertEquals("转换生成的单据汇率不能小于0，请检查转换规则的汇率取值。", value(results, 2, "error"));
    }
}
