/*
 * Drives the ap_invoice list's assign button through Runner.run. The list checks the selection and
 * opens a payable picker; when the picker closes with a payable, the list runs assign for the
 * cached invoices and refreshes. Stored steps then read the payable and the invoice to show how
 * the assigned amount moved between them.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The assign button of the invoice list (list.ap_invoice: InvoiceList4Fin) through the list host. */
class InvoiceList4FinTest {

    /**
     * There are three clicks: one with nothing selected, one with 41 and 42, whose unrelated
     * amounts are 100 and -50 (opposite directions), and one with 41 alone, which opens the
     * picker. Closing finapbillF7 with payable 1 then assigns it.
     */
    @Test
    void assignChecksTheSelectedInvoicesThenAssignsThePickedPayable() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_supplier": [{"id": 301, "number": "S1", "name": "Supplier"}],
               "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan"}],
               "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_024", "value": false}],
               "ap_finapbill": [{"id": 1, "billno": "AP-001", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "uninvoicedamt": 150}],
               "ap_invoice": [{"id": 41, "billno": "INV-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                   "asstacttype": "bd_supplier", "receivablessupp": {"$ref": "bd_supplier", "id": 301},
                   "currency": {"$ref": "bd_currency", "id": 1}, "unrelatedamt": 100},
                 {"id": 42, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                   "asstacttype": "bd_supplier", "receivablessupp": {"$ref": "bd_supplier", "id": 301},
                   "currency": {"$ref": "bd_currency", "id": 1}, "unrelatedamt": -50}]},
             "steps": [{"list": "ap_invoice", "actions": [{"click": "tbl_assign"}, {"select": [41, 42]}, {"click": "tbl_assign"},
               {"select": [41]}, {"click": "tbl_assign"}, {"closed": "finapbillF7", "data": [1]}]},
               {"stored": "ap_finapbill"}, {"stored": "ap_invoice"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // The payable picked runs the invoice's assign operation, then the list refreshes.
        assertEquals("[tip: 请选择要执行的数据。, tip: 请选择金额方向相同的收票单进行指定应付。, form: bos_listf7, operation: assign, operation: refresh]",
            String.valueOf(list.get("requests")));
        // The picker lists audited payables of the invoice's org, supplier and currency with amount left to invoice.
        Map<?, ?> picker = (Map<?, ?>) ((List<?>) list.get("forms")).get(0);
        // Supplier 301 in the filter comes from INV-1's receivablessupp. AP-001 passes the filter
        // with status C and 150 left to invoice.
        assertEquals("ap_finapbill org = 100 and (billstatus = C) and (uninvoicedamt > 0) and (asstacttype = bd_supplier)"
            + " and (asstact = 301) and (currency = 1) {apassign=true}",
            picker.get("billFormId") + " " + picker.get("filter") + " " + picker.get("customParams"));
        // Only the invoice from the last selection stays in the page cache.
        assertEquals("[41]", ((Map<?, ?>) list.get("pageCache")).get("invPks"));
        // The payable uses the whole invoice on a row from the invoice ("4").
        Map<?, ?> payable = (Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0);
        Map<?, ?> row = (Map<?, ?>) ((List<?>) payable.get("inventry")).get(0);
        // AP-001's 150 left to invoice, minus INV-1's 100, leaves 50, and the new invoice row uses
        // 100.
        assertEquals("50 41 4 100", payable.get("uninvoicedamt") + " " + row.get("invid") + " " + row.get("i_srctype") + " " + row.get("i_usedamt"));
        Map<?, ?> invoice = (Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0);
        // INV-1 has nothing unrelated left, and its finentry points at payable 1.
        assertEquals("0 1", invoice.get("unrelatedamt") + " " + ((Map<?, ?>) ((List<?>) invoice.get("finentry")).get(0)).get("finid"));
    }
}
