/*
 * Runs the purchase invoice's operations, save, submit, unsubmit, unaudit, delete and
 * updateinvstatus, together with one collection through the ap_finapcollect factory. Each is run
 * by handing Runner.run a JSON scenario of seeded rows, cloud invoices and steps, and the test
 * then inspects each step's map. Scenarios are concatenated from the ORGS, CLOUD_CONFIG and
 * UNAUDIT fragments and the test's own text, so each fragment ends with a comma or closes exactly
 * where the next piece continues. result checks that a step threw nothing and turns its result
 * into JSON for successIds and errors. stored, status and cloudExpenseStatus read the database and
 * the cloud back after the steps have run.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/** The purchase invoice's operations, each through executeOperate with what 001_ap registers for it. */
class InvoiceOperationsTest {

    /**
     * Follows the opening "{" and ends with a comma so that "data" can come next.
     */
    private static final String ORGS = """
        "user": 1, "org": 100,
        """;

    /**
     * Goes inside "data" after bos_org and ends with a comma. It links only org 100 to the cloud,
     * with tax number TAX100, the buyerTaxNo the scenarios' cloud invoices carry.
     */
    private static final String CLOUD_CONFIG = """
        "er_bd_kdinvoicecloudcfg": [{"org": {"$ref": "bos_org", "id": 100}, "taxregnum": "TAX100", "firmname": "Head office",
                                     "clientid": "c1", "clientsecret": "s1"}],
        """;

    /** The operate step's result as JSON: success ids and the messages by bill. */
    private static JSONObject result(Map<String, Object> step) {
        // A step that threw carries "error", so the test fails here rather than on a null result.
        assertNull(step.get("error"));
        // Serialising and parsing again turns the step's result object into a JSONObject, whose
        // fields can then be read by name.
        return JSON.parseObject(JSON.toJSONString(step.get("result")));
    }

    private static List<Object> successIds(JSONObject result) {
        // A JSONArray is a List, so the tests compare it directly with List.of of ints.
        return result.getJSONArray("successPkIds");
    }

    private static String errors(JSONObject result) {
        // Gives one "pk:message" line per error in the result's order, so the assertions also
        // check the order. An empty errors array gives "".
        StringBuilder text = new StringBuilder();
        for (Object error : result.getJSONArray("errors")) {
            JSONObject info = (JSONObject) error;
            text.append(info.get("pk")).append(':').append(info.getString("message")).append('\n');
        }
        return text.toString();
    }

    /** A field of the stored bill as text; null when the bill is not stored. */
    private static String stored(String entity, long id, String field) {
        // Queries just the one field by id. A deleted or never-stored bill yields no row and so
        // null.
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, new QFilter[] {new QFilter("id", "=", id)});
        return row == null ? null : row.getString(field);
    }

    private static String status(String entity, long id) {
        // Being null, the status also shows that a bill was deleted.
        return stored(entity, id, "billstatus");
    }

    private static String cloudExpenseStatus(String serialNo) {
        // Asks the cloud about a single serial under org 100 and reads the first invoice it
        // returns.
        return CallCloudHelper.queryCloudInvoice(Map.of(100L, serialNo)).get(0).getExpenseStatus();
    }

    @Test
    void saveStoresTheBillAndLinksItsInvoiceInTheCloudButStopsAnAlreadyReimbursedInvoice() {
        // Invoice 11 has a supplier and a total of 113.456. Invoice 12 has neither a supplier nor
        // an amount with two places. In the cloud SN-FREE has expense status "1" and SN-USED has
        // "3".
        List<Map<String, Object>> steps = Runner.run("{" + ORGS + """
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "er_stdconfig": [{"key": "invoicecloud.invoicecloudxh", "value": "false"}],
            """ + CLOUD_CONFIG + """
              "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
              "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd", "enable": true}],
              "ap_invoice": [
                {"id": 11, "billno": "INV-11", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "serialno": "SN-FREE",
                 "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 7}, "currency": {"$ref": "bd_currency", "id": 1},
                 "pricetaxtotal": 113.456},
                {"id": 12, "billno": "INV-12", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "serialno": "SN-USED",
                 "currency": {"$ref": "bd_currency", "id": 1}, "pricetaxtotal": 50.004}]
            },
            "invoices": [{"serialNo": "SN-FREE", "invoiceNo": "0001", "invoiceCode": "C01", "buyerTaxNo": "TAX100", "expenseStatus": "1"},
                         {"serialNo": "SN-USED", "invoiceNo": "0002", "invoiceCode": "C02", "buyerTaxNo": "TAX100", "expenseStatus": "3"}],
            "steps": [{"operate": "save", "entity": "ap_invoice", "ids": [11, 12]}]}
            """);
        JSONObject result = result(steps.get(0));
        assertEquals(List.of(11), successIds(result));
        // Only invoice 12, whose cloud invoice has expense status 3, is refused.
        assertEquals("12:发票号码0002,发票代码C02：发票重复报销,请检查!\n", errors(result));
        // The saved invoice's 113.456 is stored as 113.46, while the refused invoice 12 keeps its
        // 50.004.
        assertEquals("113.46", stored("ap_invoice", 11, "pricetaxtotal"));
        // asstactname is filled in from supplier 7's name.
        assertEquals("Steel Ltd", stored("ap_invoice", 11, "asstactname"));
        assertEquals("50.004", stored("ap_invoice", 12, "pricetaxtotal"));
        // Saving invoice 11 moves SN-FREE's expense status in the cloud from "1" to "3".
        assertEquals("3", cloudExpenseStatus("SN-FREE"));
    }

    @Test
    void aCoordinatedSaveSubmitsAndAuditsTheInvoiceOnBehalfOfItsSubmittedPayable() {
        // Payable 1 names invoice 11 in an inventry row with i_srctype "6". The same invoice is
        // saved twice: first plainly, then with the option source "coordination".
        List<Map<String, Object>> steps = Runner.run("{" + ORGS + """
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": "false"}],
              "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
              "bd_invoicetype": [{"id": 501, "number": "4", "name": "Special paper invoice"}],
              "ap_invoice": [
                {"id": 11, "billno": "INV-11", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "currency": {"$ref": "bd_currency", "id": 1},
                 "invoicetype": "SP", "isreffin": true, "pricetaxtotal": 113, "pricetaxtotalbase": 113, "amount": 100, "amountbase": 100,
                 "entry": [{"e_amount": 100, "e_amountbase": 100, "e_pricetaxtotal": 113, "e_pricetaxtotalbase": 113}]}],
              "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100},
                                "inventry": [{"invid": 11, "i_srctype": "6"}]}]
            },
            "steps": [{"operate": "save", "entity": "ap_invoice", "ids": [11]},
                      {"operate": "save", "entity": "ap_invoice", "ids": [11], "option": {"source": "coordination"}}]}
            """);
        // A plain save only stores the invoice.
        assertEquals(List.of(11), successIds(result(steps.get(0))));
        // "stored" holds the rows as this step left them, so status A here is read before the
        // coordinated save runs.
        assertEquals("A", JSON.parseArray(JSON.toJSONString(steps.get(0).get("stored"))).getJSONObject(0).getString("billstatus"));
        assertEquals(List.of(11), successIds(result(steps.get(1))));
        // The coordinated save leaves the invoice at C, with invoicetypef7 set to 501, the
        // bd_invoicetype row numbered "4".
        assertEquals("C", status("ap_invoice", 11));
        assertEquals("501", stored("ap_invoice", 11, "invoicetypef7"));
    }

    @Test
    void submitMovesValidInvoicesOnAndRegistersTheirImagePull() {
        // The fields that 21 and 23 share are inserted at both %1$s, so both get the same amounts
        // and entry row. Invoice 22 gets only a price-tax total of 0.
        String invoice = """
            "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "currency": {"$ref": "bd_currency", "id": 1}, "invoicetype": "SP",
            "pricetaxtotal": 113, "pricetaxtotalbase": 113, "amount": 100, "amountbase": 100,
            "entry": [{"e_amount": 100, "e_amountbase": 100, "e_pricetaxtotal": 113, "e_pricetaxtotalbase": 113}]
            """;
        // Payable 1 names invoice 23 in a row with i_srctype "1". The first step submits all three
        // invoices. The second submits 23 again with isreffin "true", and the third reads back the
        // stored compensation records.
        List<Map<String, Object>> steps = Runner.run("{" + ORGS + """
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
              "bd_invoicetype": [{"id": 501, "number": "4", "name": "Special paper invoice"}],
              "ap_invoice": [
                {"id": 21, "billno": "INV-21", "serialno": "SN-21", %1$s},
                {"id": 22, "billno": "INV-22", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100},
                 "currency": {"$ref": "bd_currency", "id": 1}, "invoicetype": "SP", "pricetaxtotal": 0},
                {"id": 23, "billno": "INV-23", "isreffin": true, %1$s}],
              "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                                "inventry": [{"invid": 23, "i_srctype": "1"}]}]
            },
            "steps": [{"operate": "submit", "entity": "ap_invoice", "ids": [21, 22, 23]},
                      {"operate": "submit", "entity": "ap_invoice", "ids": [23], "option": {"isreffin": "true"}},
                      {"stored": "arap_ecrecord"}]}
            """.formatted(invoice));
        JSONObject result = result(steps.get(0));
        assertEquals(List.of(21), successIds(result));
        // Invoice 22 is refused on its zero total. Invoice 23 is refused because payable AP-1's
        // row names it.
        assertEquals("22:整单价税合计不能为空\n23:应付单AP-1发票采集生成的收票单，不允许手工submit！\n", errors(result));
        assertEquals("B", status("ap_invoice", 21));
        // Submitting also fills invoicetypef7 with 501.
        assertEquals("501", stored("ap_invoice", 21, "invoicetypef7"));
        assertEquals("A", status("ap_invoice", 22));
        // Submitted on behalf of its payable, the collected invoice goes through.
        assertEquals(List.of(23), successIds(result(steps.get(1))));
        assertEquals("B", status("ap_invoice", 23));
        JSONArray records = JSON.parseArray(JSON.toJSONString(steps.get(2).get("result")));
        // Exactly one record exists, the image pull for invoice 21. The later submit of invoice 23
        // on the payable's behalf adds none.
        assertEquals(1, records.size());
        assertEquals("ap_pullinvimage", records.getJSONObject(0).getString("bizname"));
        assertEquals(21, records.getJSONObject(0).getJSONArray("busentry").getJSONObject(0).getIntValue("busid"));
    }

    @Test
    void unsubmitIsRefusedForInvoicesWithMatchedPayablesOrCollectedByAPayable() {
        // Invoice 72 has a match record whose entries name payable 701 and an id of 0. Invoice 73
        // is flagged isreffin and is named by payable 702's inventry row with i_srctype "6".
        // Invoice 71 has neither.
        List<Map<String, Object>> steps = Runner.run("{" + ORGS + """
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "ap_invoice": [
                {"id": 71, "billno": "INV-71", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}},
                {"id": 72, "billno": "INV-72", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}},
                {"id": 73, "billno": "INV-73", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}, "isreffin": true}],
              "ap_finapbill": [
                {"id": 701, "billno": "AP-701", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}},
                {"id": 702, "billno": "AP-702", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "inventry": [{"invid": 73, "i_srctype": "6"}]}],
              "invoice_match_record": [{"invoicebill": 72, "matchentry": [{"apbillid": 701}, {"apbillid": 0}]}]
            },
            "steps": [{"operate": "unsubmit", "entity": "ap_invoice", "ids": [71, 72, 73]}]}
            """);
        JSONObject result = result(steps.get(0));
        assertEquals(List.of(71), successIds(result));
        // 73's message comes before 72's, and errors keeps that order.
        assertEquals("73:应付单AP-702协同收票生成的收票单，不允许手工unsubmit！\n72:已存在收票匹配生成的应付单AP-701\n",
            errors(result));
        // Only invoice 71 drops back to A; the refused 72 and 73 keep B.
        assertEquals("A", status("ap_invoice", 71));
        assertEquals("B", status("ap_invoice", 72));
        assertEquals("B", status("ap_invoice", 73));
    }

    /**
     * %s sets payable 401's billstatus. Invoice 41 is linked to payable 401 and invoice 43 to
     * payable 403 in org 200. Invoice 42's finentry names payable 402. ap_001 is set to true for
     * org 100 only.
     */
    private static final String UNAUDIT = """
        "data": {
          "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
          "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_001", "value": true}],
          "ap_invoice": [
            {"id": 41, "billno": "INV-41", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}},
            {"id": 42, "billno": "INV-42", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "finentry": [{"finid": 402}]},
            {"id": 43, "billno": "INV-43", "billstatus": "C", "org": {"$ref": "bos_org", "id": 200}}],
          "ap_finapbill": [
            {"id": 401, "billno": "AP-401", "billstatus": "%s", "org": {"$ref": "bos_org", "id": 100}, "sourcebillid": 41},
            {"id": 402, "billno": "AP-402", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}},
            {"id": 403, "billno": "AP-403", "billstatus": "A", "org": {"$ref": "bos_org", "id": 200}, "sourcebillid": 43}]
        },
        "links": [{"source": "ap_invoice", "sourceId": 41, "target": "ap_finapbill", "targetId": 401},
                  {"source": "ap_invoice", "sourceId": 43, "target": "ap_finapbill", "targetId": 403}],
        "steps": [{"operate": "unaudit", "entity": "ap_invoice", "ids": [41, 42, 43]}]}
        """;

    @Test
    void unauditDeletesTheSavedPayablesMadeFromTheInvoiceWhereTheOrgSaysSo() {
        // With payable 401 at A, only invoice 41 goes through. Invoice 42 is refused for its
        // finentry and invoice 43 for its downstream payable.
        JSONObject result = result(Runner.run("{" + ORGS + UNAUDIT.formatted("A")).get(0));
        assertEquals(List.of(41), successIds(result));
        assertEquals("42:已指定应付不能反审核，请先取消指定\n43:已存在下游单据，不能反审核\n", errors(result));
        assertEquals("B", status("ap_invoice", 41));
        // A null status means payable 401 was deleted along with invoice 41's unaudit.
        assertNull(status("ap_finapbill", 401));
        assertEquals("C", status("ap_invoice", 42));
        assertEquals("C", status("ap_invoice", 43));
        // Invoice 43's refusal leaves payable 403 in place at A.
        assertEquals("A", status("ap_finapbill", 403));
    }

    @Test
    void unauditIsRefusedWhileTheDownstreamPayableIsNoLongerSaved() {
        // With payable 401 at B, every invoice is refused. startsWith is used because the messages
        // for 42 and 43 follow 41's.
        JSONObject result = result(Runner.run("{" + ORGS + UNAUDIT.formatted("B")).get(0));
        assertEquals(List.of(), successIds(result));
        assertTrue(errors(result).startsWith("41:下游财务应付单状态为非暂存状态，不能进行反审核操作！\n"));
        assertEquals("C", status("ap_invoice", 41));
        assertEquals("B", status("ap_finapbill", 401));
    }

    @Test
    void deleteRemovesTheBillAndFreesItsInvoiceInTheCloudUnlessACompensationIsPending() {
        // The first step saves invoice 51, linking SN-51 in the cloud. The delete step then takes
        // 51 and 52, and 52 has a failed ap_updatetaxdeduction record.
        List<Map<String, Object>> steps = Runner.run("{" + ORGS + """
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
            """ + CLOUD_CONFIG + """
              "ap_invoice": [
                {"id": 51, "billno": "INV-51", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "serialno": "SN-51"},
                {"id": 52, "billno": "INV-52", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}}],
              "arap_ecrecord": [{"bizname": "ap_updatetaxdeduction", "status": "failed", "busentry": [{"busid": 52}]}]
            },
            "invoices": [{"serialNo": "SN-51", "invoiceNo": "0051", "buyerTaxNo": "TAX100"}],
            "steps": [{"operate": "save", "entity": "ap_invoice", "ids": [51]},
                      {"operate": "delete", "entity": "ap_invoice", "ids": [51, 52]}]}
            """);
        assertEquals(List.of(51), successIds(result(steps.get(0))));
        JSONObject result = result(steps.get(1));
        assertEquals(List.of(51), successIds(result));
        // The message names the business of the record that is still open for invoice 52.
        assertEquals("52:单据INV-52存在未完成的补偿事务（ap_updatetaxdeduction），请稍后再试。\n", errors(result));
        assertNull(status("ap_invoice", 51));
        assertEquals("A", status("ap_invoice", 52));
        // Deleting invoice 51 leaves SN-51's expense status in the cloud at "1".
        assertEquals("1", cloudExpenseStatus("SN-51"));
    }

    @Test
    void updateInvoiceStatusTakesTheCloudsStatusForNormalInvoicesOfJoinedOrgs() {
        // Invoices 61 and 62 belong to org 100, which CLOUD_CONFIG links. Invoice 63 belongs to
        // org 200, which it does not. The cloud gives SN-61 status "3" and SN-62 status "0".
        List<Map<String, Object>> steps = Runner.run("{" + ORGS + """
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
            """ + CLOUD_CONFIG + """
              "ap_invoice": [
                {"id": 61, "billno": "INV-61", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "serialno": "SN-61", "invoicestatus": "0"},
                {"id": 62, "billno": "INV-62", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "serialno": "SN-62", "invoicestatus": "3"},
                {"id": 63, "billno": "INV-63", "billstatus": "C", "org": {"$ref": "bos_org", "id": 200}, "serialno": "SN-63", "invoicestatus": "0"}]
            },
            "invoices": [{"serialNo": "SN-61", "buyerTaxNo": "TAX100", "invoiceStatus": "3"},
                         {"serialNo": "SN-62", "buyerTaxNo": "TAX100", "invoiceStatus": "0"}],
            "steps": [{"operate": "updateinvstatus", "entity": "ap_invoice", "ids": [61, 62, 63]}]}
            """);
        JSONObject result = result(steps.get(0));
        assertEquals(List.of(61), successIds(result));
        // Invoice 62 is refused on its own status of "3". Invoice 63 is refused because org 200
        // has no cloud configuration.
        assertEquals("62:发票状态为正常时才可同步状态！\n63:组织：Branch，未对接发票云，不允许操作！\n", errors(result));
        assertEquals("3", stored("ap_invoice", 61, "invoicestatus"));
        // Each refused invoice keeps its own status: 62 stays at "3" whatever the cloud says, and
        // 63 stays at "0".
        assertEquals("3", stored("ap_invoice", 62, "invoicestatus"));
        assertEquals("0", stored("ap_invoice", 63, "invoicestatus"));
    }

    @Test
    void throughTheInvoiceManagementStatusesAreQueriedAndAFailedCollectionFreesItsCloudInvoice() {
        // Unlike the save test, this scenario sets invoicecloudxh to "true". The first step
        // updates invoice 61's status. The second calls collectInvoice on the ap_finapcollect
        // factory with operateKey submit for payable 1, whose rows name serials SN-1 and SN-2.
        List<Map<String, Object>> steps = Runner.run("{" + ORGS + """
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "er_stdconfig": [{"key": "invoicecloud.invoicecloudxh", "value": "true"}],
            """ + CLOUD_CONFIG + """
              "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd"}],
              "bos_coderule": [{"bizobject": "ap_invoice", "prefix": "INV", "serial": 0}],
              "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
              "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "standardcurrency": {"$ref": "bd_currency", "id": 1}}],
              "ap_invoice": [{"id": 61, "billno": "INV-61", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "serialno": "SN-61",
                              "invoicestatus": "0"}],
              "ap_finapbill": [{"id": 1, "billno": "AP-1", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
                "asstact": {"$ref": "bd_supplier", "id": 7}, "inventry": [{"invid": 555, "i_srctype": "1", "i_serialno": "SN-1"},
                                                                          {"invid": 556, "i_srctype": "1", "i_serialno": "SN-2"}]}]
            },
            "invoices": [{"serialNo": "SN-61", "buyerTaxNo": "TAX100", "invoiceStatus": "3"},
                         {"serialNo": "SN-1", "invoiceNo": "0001", "invoiceType": "4", "buyerTaxNo": "TAX100", "totalAmount": 113}],
            "steps": [{"operate": "updateinvstatus", "entity": "ap_invoice", "ids": [61]},
                      {"factory": "ap_finapcollect", "method": "collectInvoice", "args": [{"operateKey": "submit"}, [{"$ref": "ap_finapbill", "id": 1}]]}]}
            """);
        // Invoice 61 takes the cloud's status "3".
        assertEquals("3", stored("ap_invoice", 61, "invoicestatus"));
        // SN-2 is not in the cloud, so the collection fails after SN-1 was saved and linked in the cloud; SN-1 is freed again.
        assertEquals("已存在相同发票号码、发票代码的收票单，提交失败。", steps.get(1).get("error"));
        // After the failed collection, SN-1's expense status in the cloud reads "1".
        assertEquals("1", cloudExpenseStatus("SN-1"));
    }

    @Test
    void unauditIsRefusedWhileOneOfTheDownstreamPayablesIsAudited() {
        // Invoice 44 has two linked payables, 441 at A and 442 at C, and ap_001 is on for its org.
        JSONObject result = result(Runner.run("{" + ORGS + """
            "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_001", "value": true}],
              "ap_invoice": [{"id": 44, "billno": "INV-44", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}}],
              "ap_finapbill": [
                {"id": 441, "billno": "AP-441", "billstatus": "A", "org": {"$ref": "bos_org", "id": 100}, "sourcebillid": 44},
                {"id": 442, "billno": "AP-442", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "sourcebillid": 44}]
            },
            "links": [{"source": "ap_invoice", "sourceId": 44, "target": "ap_finapbill", "targetId": 441},
                      {"source": "ap_invoice", "sourceId": 44, "target": "ap_finapbill", "targetId": 442}],
            "steps": [{"operate": "unaudit", "entity": "ap_invoice", "ids": [44]}]}
            """).get(0));
        // One audited payable is enough for the whole unaudit to be refused, even though the other
        // payable is at A.
        assertEquals(List.of(), successIds(result));
        assertTrue(errors(result).startsWith("44:下游财务应付单状态为非暂存状态，不能进行反审核操作！\n"));
        assertEquals("C", status("ap_invoice", 44));
        // Both the invoice and the audited payable keep their status C.
        assertEquals("C", status("ap_finapbill", 442));
    }
}
