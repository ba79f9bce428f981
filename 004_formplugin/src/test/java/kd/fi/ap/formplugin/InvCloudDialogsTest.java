/*
 * Runs the invoice download and collect dialogs and the invoice-cloud authorization page through
 * Runner.run, with each test filling the steps slot of a shared scenario. The scenario's invoices
 * list is what the cloud returns: SN-1 already exists as ap_invoice 40, while SN-2 is new and
 * carries one item. Download reads the dialog's org, supplier and range and reports what it found
 * through tips. When opened from the invoice screen it stores the new invoices, refreshes that
 * parent and closes. Collect and the auth page take the tax number and client settings they pass
 * on from er_bd_kdinvoicecloudcfg records.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The invoice download and collect dialogs and the invoice-cloud authorization page against the invoice-cloud stand-in. */
class InvCloudDialogsTest {

    /**
     * %s takes each test's JSON steps. Org 100 alone has an ap_init record, and supplier 8 has an
     * empty tax number but a credit code.
     */
    private static final String DATA = """
        {"user": 1, "org": 100,
         "data": {
           "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
           "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
           "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01", "standardcurrency": {"$ref": "bd_currency", "id": 1}}],
           "bd_supplier": [{"id": 8, "name": "Steel Ltd", "tx_register_no": "", "societycreditcode": "91STEEL"}],
           "bos_coderule": [{"bizobject": "ap_invoice", "prefix": "INV", "serial": 0}],
           "er_bd_kdinvoicecloudcfg": [{"org": 100, "taxregnum": "91BUYER", "firmname": "Head office", "clientid": "c1", "clientsecret": "s1"},
                                       {"org": 300, "taxregnum": "914403006188392540", "firmname": "Cloud", "clientid": "k", "clientsecret": "s"}],
           "ap_invoice": [{"id": 40, "billno": "INV-OLD", "serialno": "SN-1", "org": {"$ref": "bos_org", "id": 100}}]
         },
         "invoices": [{"serialNo": "SN-1", "invoiceCode": "044001", "invoiceNo": "0001", "invoiceType": "4", "invoiceDate": "2026-12-02",
                       "buyerTaxNo": "91BUYER", "salerTaxNo": "91STEEL", "salerName": "Steel Ltd", "invoiceAmount": 100,
                       "totalTaxAmount": 13, "totalAmount": 113},
                      {"serialNo": "SN-2", "invoiceCode": "044001", "invoiceNo": "0002", "invoiceType": "4", "invoiceDate": "2026-12-03",
                       "buyerTaxNo": "91BUYER", "salerTaxNo": "91STEEL", "salerName": "Steel Ltd", "invoiceAmount": 200,
                       "totalTaxAmount": 26, "totalAmount": 226, "items": [{"goodsName": "Steel", "num": 2, "unitPrice": 100,
                       "detailAmount": 200, "taxRate": 0.13, "taxAmount": 26}]}],
         "steps": [%s]}
        """;

    /**
     * The three btnok clicks run in invoice-number mode: first with no number, then with 0009,
     * which the cloud lacks, then with 0001, whose serial SN-1 is already stored.
     */
    @Test
    void downloadChecksItsInputsAndTellsWhatTheCloudGave() {
        List<Map<String, Object>> results = Runner.run(DATA.formatted("""
            {"screen": "ap_invdownload", "params": {"orgPk": 100},
             "actions": [{"set": "begindate", "value": null}, {"set": "supplier", "value": 8}, {"set": "mode", "value": "invNo"},
                         {"click": "btnok"}, {"set": "invoicecode", "value": "044001"}, {"set": "invoiceno", "value": "0009"},
                         {"click": "btnok"}, {"set": "invoiceno", "value": "0001"}, {"click": "btnok"}]}"""));
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // A cleared start date comes back; the supplier brings its credit code where it has no tax number.
        Map<?, ?> data = (Map<?, ?>) view.get("data");
        // Characters 8 to 10 of the yyyy-MM-dd text are the day, so the refilled start date falls
        // on the first of a month.
        assertEquals("01", String.valueOf(data.get("begindate")).substring(8, 10));
        assertEquals("91STEEL", data.get("salertaxno"));
        // Tips appear in click order: the number is missing, no data was found, the data was
        // already downloaded.
        assertEquals("[tip: 请填写发票号码, tip: 没有您需要的发票数据!, tip: 您需要的发票数据已经下载!]", String.valueOf(view.get("requests")));
    }

    /**
     * With a supplier and start date set and no mode chosen, btnok pulls both cloud invoices.
     */
    @Test
    void downloadFromTheInvoiceScreenStoresOnlyTheNewInvoicesThenRefreshesItAndCloses() {
        List<Map<String, Object>> results = Runner.run(DATA.formatted("""
            {"screen": "ap_invdownload", "parent": "ap_invoice", "params": {"orgPk": 100},
             "actions": [{"set": "supplier", "value": 8}, {"set": "begindate", "value": "2026-12-01"}, {"click": "btnok"}]},
            {"stored": "ap_invoice"}"""));
        // The dialog closes itself, and its last request on the parent invoice screen is a
        // refresh.
        assertEquals(true, ((Map<?, ?>) results.get(0).get("result")).get("closed"));
        List<?> parentRequests = (List<?>) ((Map<?, ?>) results.get(0).get("parent")).get("requests");
        assertEquals("operation: refresh", parentRequests.get(parentRequests.size() - 1));
        // Two invoices are stored: INV-OLD plus SN-2 only, since SN-1's serial was already
        // present. The last record is the new one: total 226, status A, one entry from its single
        // item, business type PUR.
        List<?> stored = (List<?>) results.get(1).get("result");
        Map<?, ?> added = (Map<?, ?>) stored.get(stored.size() - 1);
        assertEquals("2 SN-2 0002 226 A 1 PUR", stored.size() + " " + added.get("serialno") + " " + added.get("invoiceno") + " "
            + added.get("pricetaxtotal") + " " + added.get("billstatus") + " " + ((List<?>) added.get("entry")).size() + " "
            + added.get("biztype"));
    }

    /**
     * Org 200 has no ap_init record, so collect stops at btnok with an error naming the org, while
     * org 100 has one and goes on.
     */
    @Test
    void collectNeedsAStartedOrgThenShowsTheCloudPageAndTheAuthPageSignsItsAddress() {
        List<Map<String, Object>> results = Runner.run(DATA.formatted("""
            {"screen": "ap_invcollect", "params": {"orgPk": 200}, "actions": [{"click": "btnok"}]},
            {"screen": "ap_invcollect", "params": {"orgPk": 100}, "actions": [{"click": "btnok"}]},
            {"screen": "ap_invcloudpage"}"""));
        assertEquals("组织：Branch没有进行初始化设置，请维护！",
            ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(0)).get("error"));
        Map<?, ?> shown = (Map<?, ?>) ((List<?>) ((Map<?, ?>) results.get(1).get("result")).get("forms")).get(0);
        // For org 100 the cloud page opens with the buyer tax number taken from org 100's cloud
        // configuration.
        assertEquals("er_invoicecloudpage_pc 91BUYER", shown.get("formId") + " " + ((Map<?, ?>) shown.get("customParams")).get("taxRegNum"));
        // The auth page needs no params: its iframe address asks for the getAuth action, and the
        // html control holds an auth address with the client id and tax number of the org-300
        // configuration.
        Map<?, ?> controls = (Map<?, ?>) ((Map<?, ?>) results.get(2).get("result")).get("controls");
        assertEquals("http://127.0.0.1:8080/ierp/invcloud/ws.html?actionType=getAuth",
            ((Map<?, ?>) controls.get("iframewebsocket")).get("src"));
        assertTrue(String.valueOf(controls.get("htmlap")).contains("auth?appKey=k&taxNo=914403006188392540"));
    }
}
