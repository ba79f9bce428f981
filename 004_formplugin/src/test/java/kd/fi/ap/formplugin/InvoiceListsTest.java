/*
 * Runs the payable list, the invoice list and the match list through the host's list steps. It
 * checks the requests each list sends, the forms it opens and the records stored afterwards. A
 * scenario's steps run in order on one shared data set, so a "stored" step reads what the list
 * actions before it wrote. Toolbar clicks and operations act on the rows selected last. In the
 * assign flow, the picker's "closed" event with invoice ids must come before the assign operation
 * runs. The cloud sync test also reads the invoices held by InvoiceCloudServer after the run.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Runner;
import kd.fi.arapcommon.invcloud.InvoiceCloudServer;

/** Invoice assignment from the payable list (FinApBillList4Inv), the invoice list and the match lists through the list host. */
class InvoiceListsTest {

    @Test
    void assignsInvoicesToOneBillAndListsInvoicesAndMatches() {
        // Three steps share one data set: the payable list, the invoice list, and the match list
        // opened with invoice 41 as its parameter. The first assign click, with two bills
        // selected, only gets a tip. The second, with bill 1 alone, opens the picker, and closing
        // the picker with invoice 41 starts the assign.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_supplier": [{"id": 301, "number": "S1", "name": "Supplier"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": false}],
               "ap_finapbill": [{"id": 1, "billno": "AP-001", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                   "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 301}, "uninvoicedamt": 100},
                 {"id": 2, "billno": "AP-002", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}}],
               "ap_invoice": [{"id": 41, "billno": "INV-1", "org": {"$ref": "bos_org", "id": 100}, "invoicetype": "VAT"},
                 {"id": 42, "billno": "INV-2", "org": {"$ref": "bos_org", "id": 100}, "invoicetype": "OTHER"}],
               "ap_matchinvoice": [{"id": 71, "entry": [{"id": 711, "invoiceid": 41}]}, {"id": 72, "entry": [{"id": 721, "invoiceid": 42}]}]},
             "steps": [
               {"list": "ap_finapbill", "actions": [{"select": [1, 2]}, {"click": "bar_assign"}, {"select": [1]}, {"click": "bar_assign"}, {"closed": "invoiceF7", "data": [41]}]},
               {"list": "ap_invoice", "actions": [{"show": 41}]},
               {"list": "ap_matchinvoice", "params": {"invids": [41]}}]}
            """);
        Map<?, ?> payables = (Map<?, ?>) results.get(0).get("result");
        // The invoices picked run the bill's assign operation, then the list refreshes.
        assertEquals("[tip: 请选择单条数据！, form: bos_listf7, operation: assign, operation: refresh]", String.valueOf(payables.get("requests")));
        // Only the second assign click opens a form, so forms holds one entry, the picker.
        Map<?, ?> picker = (Map<?, ?>) ((List<?>) payables.get("forms")).get(0);
        assertEquals("ap_invoice {apassign=true}", picker.get("billFormId") + " " + picker.get("customParams"));
        // Invoices of other kinds stay out; a double click does not open the invoice.
        Map<?, ?> invoices = (Map<?, ?>) results.get(1).get("result");
        // Invoices 41 (VAT) and 42 (OTHER) both belong to org 100, yet one row is left, so the
        // kind alone decides.
        assertEquals(1, ((List<?>) invoices.get("rows")).size());
        // The "show" of invoice 41 is action 0; its cancelled flag records that the open was
        // stopped.
        assertEquals(true, ((Map<?, ?>) ((List<?>) results.get(1).get("actions")).get(0)).get("cancelled"));
        List<?> matches = (List<?>) ((Map<?, ?>) results.get(2).get("result")).get("rows");
        // This proves both that the first match is 71 and that there is only one: 71 + 1 - 1 = 71,
        // while a second row would give 72.
        assertEquals(71L, ((Number) ((Map<?, ?>) matches.get(0)).get("id")).longValue() + matches.size() - 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theInvoicePickedOnThePayableListIsUsedUpAndThePayableAdjustedToIt() {
        // ap_024 is on and ap022_condition is 5. The payable holds tax 13 on 100 while the invoice
        // holds 14, so the two differ by 1 in both tax and total. The two stored steps read both
        // bills after the assign.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_supplier": [{"id": 301, "number": "S1", "name": "Supplier"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": true},
                 {"appid": "+HKZHSKFXOX", "org": 100, "name": "ap022_condition", "value": 5}],
               "ap_finapbill": [{"id": 1, "billno": "AP-001", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100},
                   "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 301}, "exchangerate": 1,
                   "amount": 100, "tax": 13, "pricetaxtotal": 113, "uninvoicedamt": 113,
                   "detailentry": [{"id": 11, "e_amount": 100, "e_tax": 13, "e_pricetaxtotal": 113, "e_uninvoicedamt": 113}]}],
               "ap_invoice": [{"id": 61, "billno": "INV-61", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                   "amount": 100, "tax": 14, "pricetaxtotal": 114, "unrelatedamt": 114, "istaxdeduction": true,
                   "entry": [{"id": 611, "e_pricetaxtotal": 114, "e_unrelatedamt": 114}]}]},
             "steps": [
               {"list": "ap_finapbill", "actions": [{"select": [1]}, {"click": "bar_assign"}, {"closed": "invoiceF7", "data": [61]}]},
               {"stored": "ap_finapbill"}, {"stored": "ap_invoice"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // Here the assign also sends a success message, placed between the operation and the
        // refresh.
        assertEquals("[form: bos_listf7, operation: assign, success: 已根据组织的纳税资质和发票类别更新发票的可抵扣标识，请注意。, operation: refresh]",
            String.valueOf(list.get("requests")));
        // The payable takes the invoice's tax (adjusted by 1), then uses the whole invoice.
        Map<String, Object> payable = ((List<Map<String, Object>>) results.get(1).get("result")).get(0);
        // The total goes from 113 to 114, and all 114 is used, so 114 - 114 leaves nothing
        // uninvoiced.
        assertEquals("114 0", payable.get("pricetaxtotal") + " " + payable.get("uninvoicedamt"));
        Map<?, ?> row = ((List<Map<?, ?>>) payable.get("inventry")).get(0);
        // The payable's new invoice row carries the invoice id and number, source type 3 and the
        // full 114 as used.
        assertEquals("61 INV-61 3 114", row.get("invid") + " " + row.get("i_billno") + " " + row.get("i_srctype") + " " + row.get("i_usedamt"));
        Map<String, Object> invoice = ((List<Map<String, Object>>) results.get(2).get("result")).get(0);
        // The invoice is fully related (114 - 114 = 0 unrelated), and its deduction flag, true
        // before, is now false.
        assertEquals("0 false", invoice.get("unrelatedamt") + " " + invoice.get("istaxdeduction"));
        // The invoice row's related amount matches the 114 the payable used.
        assertEquals("114", String.valueOf(((List<Map<?, ?>>) invoice.get("entry")).get(0).get("e_relatedamt")));
    }

    @Test
    void invoiceListMovesThePullImageSettingAndCollectsForTheSelectedOrg() {
        // Orgs 100 and 200 are both in the list filter. Invoice 41 belongs to org 200 with status
        // C; invoice 42 to org 100 with status A, the status the collect in the next test accepts.
        // The first collect is refused on status and the second because two rows are selected.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "ap_stdconfig": [{"id": 1, "key": "pullImage", "value": "true"}],
               "ap_invoice": [{"id": 41, "billno": "INV-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 200}, "invoicestatus": "0"},
                 {"id": 42, "billno": "INV-2", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}}]},
             "steps": [
               {"list": "ap_invoice", "actions": [{"filter": {"org.id": [100, 200]}}, {"select": [41]}, {"click": "tbldownload"}, {"click": "tblcollect"},
                 {"select": [41, 42]}, {"click": "tblcollect"}]},
               {"stored": "ap_stdconfig"},
               {"stored": "bos_appparameter"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // Three requests for three clicks: the download form, then one tip for each refused
        // collect.
        assertEquals("[form: ap_invdownload, tip: 只有暂存且发票状态异常的，才允许采集！, tip: 请选择单条数据！]", String.valueOf(list.get("requests")));
        // The download is for the first org chosen in the list's org filter, whatever the row selected.
        assertEquals("{orgPk=100}", String.valueOf(((Map<?, ?>) ((List<?>) list.get("forms")).get(0)).get("customParams")));
        // The standard setting becomes the org's parameter ap_018 and is removed.
        assertEquals("[]", String.valueOf(results.get(1).get("result")));
        // The only stored parameter is the one made from the removed setting, and its string
        // "true" is stored as 1.
        Map<?, ?> parameter = (Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0);
        assertEquals("ap_018 1", parameter.get("name") + " " + parameter.get("value"));
    }

    @Test
    void collectOfOneSavedInvoiceWithAbnormalStatusOpensTheCollectDialog() {
        // Invoice 43 is the only row, with status A and invoice status 4, so collect passes both
        // checks.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_invoice": [{"id": 43, "billno": "INV-3", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "invoicestatus": "4"}]},
             "steps": [{"list": "ap_invoice", "actions": [{"select": [43]}, {"click": "tblcollect"}]}]}
            """);
        // Only the form request is sent, with no tip.
        assertEquals("[form: ap_invcollect]", String.valueOf(((Map<?, ?>) results.get(0).get("result")).get("requests")));
    }

    @Test
    void synchroCloudSendsTheInvoicesWaitingWithTheirDeductionFlagAndMarksThemSynchronised() {
        // Invoice 41 is waiting to sync and is deductible; invoice 42 is already synchronised and
        // has no deduction flag. The first operate acts on 42 alone, the second on both.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "er_bd_kdinvoicecloudcfg": [{"org": {"$ref": "bos_org", "id": 100}, "taxregnum": "TAX100", "firmname": "Head office",
                 "clientid": "c1", "clientsecret": "s1"}],
               "ap_invoice": [{"id": 41, "billno": "INV-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "serialno": "SN-1",
                   "buyertin": "TAX100", "istaxdeduction": true, "synstatus": "waitsynchro", "changesynstatustime": "2026-11-20"},
                 {"id": 42, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "serialno": "SN-2",
                   "buyertin": "TAX100", "synstatus": "hassynchro", "changesynstatustime": "2026-11-20"}]},
             "invoices": [{"serialNo": "SN-1", "buyerTaxNo": "TAX100"}, {"serialNo": "SN-2", "buyerTaxNo": "TAX100"}],
             "steps": [
               {"list": "ap_invoice", "actions": [{"select": [42]}, {"operate": "synchrocloud"}, {"select": [41, 42]}, {"operate": "synchrocloud"}]},
               {"stored": "ap_invoice"}]}
            """);
        List<?> requests = (List<?>) ((Map<?, ?>) results.get(0).get("result")).get("requests");
        // Index 1 is the refusal for invoice 42 alone, whose status is already synchronised.
        assertEquals("tip: 同步状态为无需同步或已同步，以及非发票采集或下载发票生成的收票单无需同步全票池。", requests.get(1));
        // Index 4 is the success of the second run, over both rows.
        assertEquals("success: 同步全票池成功。", requests.get(4));
        // The first stored invoice, 41, has moved from waiting to synchronised.
        assertEquals("hassynchro", ((Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0)).get("synstatus"));
        JSONArray cloud = InvoiceCloudServer.invoices();
        // The first cloud invoice carries flag 1 and an expense id made of the entity name and id
        // 41; the second cloud invoice has no flag.
        assertEquals("1 ap_invoice_41 null", cloud.getJSONObject(0).getString("deductionFlag") + " "
            + cloud.getJSONObject(0).getString("voucherExpenseId") + " " + cloud.getJSONObject(1).getString("deductionFlag"));
    }
}
