/*
 * Drives three lists through the host Runner: payment applications, opening paid bills and
 * liquidations. Every test puts its own steps into the shared DATA template through String.format
 * and runs it. It then reads the list result's requests, rows and opened forms.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The payment application, paid bill and liquidation lists through the list host. */
class PayListsTest {

    /**
     * Supplier 301 is on payment hold and 302 is not. PA-001 and PA-003 are audited (C), PA-002 is
     * still A, and PA-008 and PA-009 are D with pay statuses Norequired and Inpayment. Paid bills
     * 5 and 6 belong to orgs 100 and 200, and settle record 51 points at paid bill 5. The template
     * goes through String.format, so any percent sign added to it must be written as %%.
     */
    private static final String DATA = """
        {"user": 1, "org": 100,
         "data": {
           "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
           "bd_supplier": [{"id": 301, "number": "S1", "name": "Held supplier", "payhold": true},
                           {"id": 302, "number": "S2", "name": "Paid supplier", "payhold": null}],
           "ap_payapply": [{"id": 1, "billno": "PA-001", "billstatus": "C", "settleorg": {"$ref": "bos_org", "id": 100},
               "entry": [{"id": 11, "e_asstacttype": "bd_supplier", "e_asstact": {"$ref": "bd_supplier", "id": 301}}]},
             {"id": 2, "billno": "PA-002", "billstatus": "A", "settleorg": {"$ref": "bos_org", "id": 100},
               "entry": [{"id": 21, "e_asstacttype": "bd_supplier", "e_asstact": {"$ref": "bd_supplier", "id": 301}}]},
             {"id": 3, "billno": "PA-003", "billstatus": "C", "payorg": {"$ref": "bos_org", "id": 100},
               "entry": [{"id": 31, "e_asstacttype": "bd_supplier", "e_asstact": {"$ref": "bd_supplier", "id": 302}, "e_approvedamt": 50}]},
             {"id": 8, "billno": "PA-008", "billstatus": "D", "paystatus": "Norequired", "settleorg": {"$ref": "bos_org", "id": 100}},
             {"id": 9, "billno": "PA-009", "billstatus": "D", "paystatus": "Inpayment", "settleorg": {"$ref": "bos_org", "id": 100}}],
           "ap_paidbill": [{"id": 5, "billno": "PD-5", "org": {"$ref": "bos_org", "id": 100}},
                           {"id": 6, "billno": "PD-6", "org": {"$ref": "bos_org", "id": 200}}],
           "ap_liquidation": [{"id": 7, "billno": "LQ-7", "org": {"$ref": "bos_org", "id": 100}}],
           "ap_settlerecord": [{"id": 51, "org": {"$ref": "bos_org", "id": 100}, "mainbillid": 5, "billentity": "ap_paidbill"}]},
         "steps": %s}
        """;

    @Test
    void refusesToPayHeldSuppliersPaysOthersAndSubmitsThroughTheOperation() {
        Map<?, ?> list = (Map<?, ?>) Runner.run(String.format(DATA, """
            [{"list": "ap_payapply", "actions": [{"select": [1]}, {"operate": "pay"}, {"select": [2]}, {"click": "tblsubmit"},
              {"select": [3]}, {"operate": "pay"}]}]
            """)).get(0).get("result");
        List<?> requests = (List<?>) list.get("requests");
        // The second request answers the pay on PA-001: its supplier 301 is held, so the push to a
        // payment bill is refused with an error naming the bill, row 1 and the supplier.
        assertEquals("error: 单据编号PA-001：第1行，收款供应商“Held supplier”已付款冻结，不允许下推付款单。", requests.get(1));
        // Without a balance control the submit runs at once; the submit's own checks then speak.
        assertEquals("operation: submit", requests.get(2));
        // Paying an application (its supplier's payhold holds nothing: false, as the platform stores it) shows the new payment bill.
        Map<?, ?> pay = (Map<?, ?>) ((List<?>) list.get("forms")).get(0);
        // The payment bill opened for PA-003 carries org 100, supplier 302 as payee and the row's
        // approved amount 50 as its payable amount.
        assertEquals("cas_paybill 100 bd_supplier 302 50", pay.get("formId") + " " + ((Map<?, ?>) pay.get("data")).get("org") + " "
            + ((Map<?, ?>) pay.get("data")).get("payeetype") + " " + ((Map<?, ?>) pay.get("data")).get("payee") + " "
            + ((Map<?, ?>) ((List<?>) ((Map<?, ?>) pay.get("data")).get("entry")).get(0)).get("e_payableamt"));
    }

    @Test
    void reopensClosedApplicationsAsUnpaidWhereClosingMadeThemNotPayable() {
        // Selects PA-001, PA-008 and PA-009, runs unclosepay on them, then reads every stored
        // application in the order 1, 2, 3, 8, 9.
        List<Map<String, Object>> results = Runner.run(String.format(DATA, """
            [{"list": "ap_payapply", "actions": [{"select": [1, 8, 9]}, {"operate": "unclosepay"}]}, {"stored": "ap_payapply"}]
            """));
        // PA-001 and PA-002 keep their state. The D bills return to C: PA-008's Norequired becomes
        // Unpaid, while PA-009 keeps Inpayment.
        assertEquals("[C null, A null, C null, C Unpaid, C Inpayment]", ((List<?>) results.get(1).get("result")).stream()
            .map(row -> ((Map<?, ?>) row).get("billstatus") + " " + ((Map<?, ?>) row).get("paystatus")).toList().toString());
    }

    @Test
    void paidBillAndLiquidationListsShowTheSettleRecordsOfTheSelectedBills() {
        // The paid-bill list asks for settle records first with nothing selected and then with
        // bill 5; the liquidation list asks for bill 7's.
        List<Map<String, Object>> results = Runner.run(String.format(DATA, """
            [{"list": "ap_paidbill", "params": {"initOrg": 100}, "actions": [{"click": "viewsettle"}, {"select": [5]}, {"click": "viewsettle"}]},
             {"list": "ap_liquidation", "actions": [{"select": [7]}, {"click": "looksettle"}]}]
            """));
        Map<?, ?> paid = (Map<?, ?>) results.get(0).get("result");
        // The caller's org is the org filter's default.
        assertEquals("[5]", String.valueOf(((List<?>) paid.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList()));
        assertEquals("tip: 请选择要执行的数据！", ((List<?>) paid.get("requests")).get(0));
        Map<?, ?> shown = (Map<?, ?>) ((List<?>) paid.get("forms")).get(0);
        // Bill 5's settle view opens ap_settlerecord filtered to record 51, whose mainbillid is 5
        // and whose billentity is ap_paidbill.
        assertEquals("ap_settlerecord id in [51]", shown.get("billFormId") + " " + shown.get("filter"));
        // No settle record names liquidation 7, so looksettle opens no form.
        assertEquals(0, ((List<?>) ((Map<?, ?>) results.get(1).get("result")).get("forms")).size());
    }
}
