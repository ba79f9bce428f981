/*
 * Runs the host on inline JSON scripts to check three groups of invoice validators. The first is a
 * hand audit of invoices, one of which is collected by a payable. The second is the submit of
 * payables against their invoices and prepayment rows. The third is invoice matching whose amounts
 * must add up to the invoice and along a chain of bills. The payable and payables helpers build
 * the submit scenario from text templates, and the adjustByInvoice flag switches one org
 * parameter. Each step result is re-read as fastjson objects, and bill status comes from storage.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The invoice validators that 001_ap registers on their own, each on the operation it checks. */
class InvoiceValidatorsTest {

    /**
     * The JSON round trip turns whatever maps and lists the runner returned into JSONObject and
     * JSONArray. Small ids then parse as Integer, which is why expected id lists are written as
     * List.of(91) and not longs.
     */
    private static JSONObject result(Map<String, Object> step) {
        assertNull(step.get("error"));
        return JSON.parseObject(JSON.toJSONString(step.get("result")));
    }

    /** The bills each message stopped, as "pk:message" lines. */
    private static String errors(JSONObject result) {
        StringBuilder text = new StringBuilder();
        // Walks the errors array in the order the runner reported it, so callers' expected strings
        // fix that order.
        for (Object error : result.getJSONArray("errors")) {
            JSONObject info = (JSONObject) error;
            text.append(info.get("pk")).append(':').append(info.getString("message")).append('\n');
        }
        return text.toString();
    }

    private static String status(String entity, long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "billstatus", new QFilter[] {new QFilter("id", "=", id)});
        // Gives null when no bill with this id is stored, instead of failing on the missing row.
        return row == null ? null : row.getString("billstatus");
    }

    @Test
    void anInvoiceCollectedByAPayableIsNotAuditedByHand() {
        // Only INV-92 is flagged isreffin, and AP-9's invoice row points to it. So the expected
        // message names AP-9, found through that row's invid 92.
        List<Map<String, Object>> steps = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_invoice": [{"id": 91, "billno": "INV-91", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}},
                              {"id": 92, "billno": "INV-92", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}, "isreffin": true}],
               "ap_finapbill": [{"id": 9, "billno": "AP-9", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                                 "inventry": [{"invid": 92, "i_srctype": "7"}]}]
             },
             "steps": [{"operate": "audit", "entity": "ap_invoice", "ids": [91, 92]}]}
            """);
        JSONObject result = result(steps.get(0));
        assertEquals(List.of(91), result.getJSONArray("successPkIds"));
        // The message embeds the operation key "audit" as it stands.
        assertEquals("92:应付单AP-9供应商协同生成的收票单，不允许手工audit！\n", errors(result));
        assertEquals("C", status("ap_invoice", 91));
        assertEquals("B", status("ap_invoice", 92));
    }

    /**
     * A saved payable of 300 plus tax, one row, with an invoice row ("1": collected) of 300 plus
     * invoiceTax; its open amounts are whole.
     */
    private static String payable(long id, String tax, long invoiceId, String invoiceTax, String more) {
        // For example, tax "38.99" gives a total of 338.99, and invoiceTax "39.01" gives an
        // invoice total of 339.01; these fill the bill's and the invoice row's price-tax totals.
        BigDecimal total = new BigDecimal("300").add(new BigDecimal(tax));
        BigDecimal invoiceTotal = new BigDecimal("300").add(new BigDecimal(invoiceTax));
        // Indexed arguments: 1 id, 2 tax, 3 total, 4 invoice id, 5 invoice tax, 6 invoice total,
        // and 7 extra fields. The extra text is appended right after inventry inside the bill
        // object, so it must be empty or begin with a comma. All open amounts (unsettled,
        // uninvoiced, unlocked) equal the total.
        return """
            {"id": %1$d, "billno": "AP-%1$d", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100},
             "billtypeid": {"$ref": "bos_billtype", "id": 1}, "bizdate": "2026-11-30", "asstacttype": "bd_supplier",
             "asstact": {"$ref": "bd_supplier", "id": 7}, "currency": {"$ref": "bd_currency", "id": 1},
             "basecurrency": {"$ref": "bd_currency", "id": 1}, "quotation": "0", "exchangerate": 1,
             "amount": 300, "amountbase": 300, "unverifyamount": 300, "tax": %2$s, "taxlocamt": %2$s,
             "pricetaxtotal": %3$s, "pricetaxtotalbase": %3$s, "unsettleamount": %3$s, "unsettleamountbase": %3$s, "uninvoicedamt": %3$s,
             "detailentry": [{"quantity": 1, "unverifyquantity": 1, "e_amount": 300, "e_amountbase": 300, "e_unverifyamount": 300,
                              "e_tax": %2$s, "e_taxlocalamt": %2$s, "e_pricetaxtotal": %3$s, "e_pricetaxtotalbase": %3$s,
                              "e_uninvoicedamt": %3$s, "unsettleamt": %3$s, "unsettleamtbase": %3$s, "unlockamt": %3$s}],
             "inventry": [{"invid": %4$d, "i_billno": "INV-%4$d", "i_srctype": "1", "i_amount": 300, "i_tax": %5$s, "i_pricetaxtotal": %6$s}]%7$s}
            """.formatted(id, tax, total, invoiceId, invoiceTax, invoiceTotal, more);
    }

    /**
     * AP-1 is 0.02 short of tax against its invoice and AP-3 0.02 over, which the org lets the
     * invoice adjust (ap_024) when it says so; AP-2's invoice is partly taken by another payable
     * already; AP-3's prepayment row settles more than the bill will come to once adjusted.
     */
    private static String payables(boolean adjustByInvoice) {
        // The first %s sets ap_024 from adjustByInvoice. INV-32 has only 40 of 339.01 unrelated,
        // which is how AP-2's invoice is partly taken. AP-3's bill total of 339.01 would adjust to
        // its invoice's 338.99, below the 339.00 its prepayment row settles against PAY-5.
        return """
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
               "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
               "bos_billtype": [{"id": 1, "number": "ApFin_pur_BT_S", "name": "Purchase payable"}],
               "arap_stdconfig": [{"key": "forceValidateAmt", "value": "false"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_021", "value": "true"},
                                    {"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": "%s"},
                                    {"appid": "+HKZHSKFXOX", "org": 100, "name": "ap022_condition", "value": "0.05"},
                                    {"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_016", "value": "true"}],
               "ap_invoice": [{"id": 31, "billno": "INV-31", "pricetaxtotal": 339.01, "unrelatedamt": 339.01},
                              {"id": 32, "billno": "INV-32", "pricetaxtotal": 339.01, "unrelatedamt": 40},
                              {"id": 33, "billno": "INV-33", "pricetaxtotal": 338.99, "unrelatedamt": 338.99}],
               "cas_paybill": [{"id": 5, "billno": "PAY-5", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                                "entry": [{"e_unsettledamt": 500}]}],
               "ap_finapbill": [%s, %s, %s]
             },
             "steps": [{"operate": "submit", "entity": "ap_finapbill", "ids": [1, 2, 3]}]}
            """.formatted(adjustByInvoice, payable(1, "38.99", 31, "39.01", ""), payable(2, "39.01", 32, "39.01", ""),
                payable(3, "39.01", 33, "38.99", """
                    , "preentry": [{"y_settleamt": 339.00, "y_billid": 5, "y_billtype": "cas_paybill"}]"""));
    }

    @Test
    void aPayableIsSubmittedOnlyWithItsInvoicesWholeAndItsSettlementWithinTheAdjustedAmount() {
        // With adjustment by invoice on, AP-1 (338.99 against an invoice of 339.01) goes through.
        // AP-2 is stopped by its partly used invoice, and AP-3 by its settlement exceeding the
        // adjusted 338.99.
        JSONObject result = result(Runner.run(payables(true)).get(0));
        assertEquals(List.of(1), result.getJSONArray("successPkIds"));
        assertEquals("2:本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。\n"
            + "3:单据将根据发票调差，调差后的可结算金额（应付金额）将小于预付行的本次结算金额，提交失败。\n", errors(result));
        assertEquals("B", status("ap_finapbill", 1));
        // Stopped bills stay in status A, unsubmitted.
        assertEquals("A", status("ap_finapbill", 2));
        assertEquals("A", status("ap_finapbill", 3));
    }

    @Test
    void withoutAdjustmentByInvoiceAPayableThatDiffersFromItsInvoiceIsNotSubmitted() {
        // With ap_024 false, even AP-1's 0.02 tax difference blocks the submit.
        JSONObject result = result(Runner.run(payables(false)).get(0));
        assertEquals(List.of(), result.getJSONArray("successPkIds"));
        String differs = "本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。\n";
        // All three get the same message; the expected order lists AP-2 first, as the validator
        // reports them.
        assertEquals("2:" + differs + "1:" + differs + "3:" + differs, errors(result));
    }

    @Test
    void matchedAmountsMustAddUpToTheInvoiceAndAlongTheChain() {
        // Match 1001 splits invoice 81's 100 into 60 plus 40 on order rows, which adds up. Match
        // 1002 puts only 60 against 100. Match 1003 matches quantity 5 on order row 4, but the
        // receipt row traced to it by rs_upentrypk gives 3. The pagechaindata option lists the
        // chain order, order and then receipt, with each bill's entry prefix.
        List<Map<String, Object>> steps = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "ap_invoicematch": [
                 {"id": 1001, "matchtype": "AMT", "entry": [{"invpk": 81, "unmatchamt": 100, "invmatchrule": "ORDER"}],
                  "resultentry": [{"rs_invpk": 81, "rs_entity": "pm_purorderbill", "rs_entryid": 1, "rs_amt": 60, "rs_seq": 1},
                                  {"rs_invpk": 81, "rs_entity": "pm_purorderbill", "rs_entryid": 2, "rs_amt": 40, "rs_seq": 2}]},
                 {"id": 1002, "matchtype": "AMT", "entry": [{"invpk": 82, "unmatchamt": 100, "invmatchrule": "ORDER"}],
                  "resultentry": [{"rs_invpk": 82, "rs_entity": "pm_purorderbill", "rs_entryid": 3, "rs_amt": 60, "rs_seq": 1}]},
                 {"id": 1003, "matchtype": "QTY", "entry": [{"invpk": 83, "unmatchqty": 0, "invmatchrule": "RECEIPT"}],
                  "resultentry": [{"rs_invpk": 83, "rs_entity": "pm_purorderbill", "rs_entryid": 4, "rs_qty": 5, "rs_seq": 1},
                                  {"rs_invpk": 83, "rs_entity": "im_purreceivebill", "rs_entryid": 41, "rs_upentrypk": 4, "rs_qty": 3}]}]
             },
             "steps": [{"operate": "match", "entity": "ap_invoicematch", "ids": [1001, 1002, 1003],
                        "option": {"pagechaindata": {
                          "chains": [{"billEntity": "pm_purorderbill", "entryIdentifyPrefix": "po"},
                                     {"billEntity": "im_purreceivebill", "entryIdentifyPrefix": "rec"}],
                          "chainMap": {"order": {"billEntity": "pm_purorderbill", "entryIdentifyPrefix": "po"},
                                       "receipt": {"billEntity": "im_purreceivebill", "entryIdentifyPrefix": "rec"}}}}}]}
            """);
        JSONObject result = result(steps.get(0));
        assertEquals(List.of(1001), result.getJSONArray("successPkIds"));
        // Each message names the two sides that disagree: the invoice against the first bill, or
        // one chain bill against the next.
        assertEquals("1002:收票单第1行匹配数值与pm_purorderbill匹配数值之和不相等！\n"
            + "1003:pm_purorderbill第1行匹配数值与im_purreceivebill匹配数值之和不相等！\n", errors(result));
    }
}
