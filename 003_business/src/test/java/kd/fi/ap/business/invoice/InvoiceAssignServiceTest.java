/*
 * Tests choosing invoices for a payable, and payables for an invoice, through the ap_invoiceassign
 * service: the F7 list filters and the checks run before an assignment. Suppliers 7 and 9 are two
 * records of master 7, and the test expects an invoice of supplier 9 to be offered for AP-1 of
 * supplier 7. Supplier 8 is a different counterparty. Each other invoice differs from INV-1 in one
 * respect: supplier, amount sign or invoice status.
 */
package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InvoiceAssignServiceTest {

    /**
     * The block has no braces of its own: callers wrap it in { and append a steps array, which is
     * why it ends with a comma.
     */
    private static final String DATA = """
        "user": 1, "org": 100,
        "data": {
          "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
          "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "amtprecision": 2}],
          "bd_supplier": [{"id": 7, "number": "S001", "name": "Steel Ltd", "masterid": 7},
                          {"id": 9, "number": "S001", "name": "Steel Ltd (branch copy)", "masterid": 7},
                          {"id": 8, "number": "S002", "name": "Iron Ltd", "masterid": 8}],
          "ap_finapbill": [
            {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
             "asstact": {"$ref": "bd_supplier", "id": 7}, "currency": {"$ref": "bd_currency", "id": 1}, "uninvoicedamt": 113},
            {"id": 2, "billno": "AP-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "uninvoicedamt": 0}],
          "ap_invoice": [
            {"id": 31, "billno": "INV-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
             "receivablessupp": {"$ref": "bd_supplier", "id": 9}, "currency": {"$ref": "bd_currency", "id": 1}, "unrelatedamt": 113,
             "invoicestatus": "0", "ismatched": false},
            {"id": 32, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
             "receivablessupp": {"$ref": "bd_supplier", "id": 8}, "currency": {"$ref": "bd_currency", "id": 1}, "unrelatedamt": 50,
             "invoicestatus": "0", "ismatched": false},
            {"id": 33, "billno": "INV-3", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
             "receivablessupp": {"$ref": "bd_supplier", "id": 9}, "currency": {"$ref": "bd_currency", "id": 1}, "unrelatedamt": -10,
             "invoicestatus": "0", "ismatched": false},
            {"id": 34, "billno": "INV-4", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "asstacttype": "bd_supplier",
             "receivablessupp": {"$ref": "bd_supplier", "id": 7}, "currency": {"$ref": "bd_currency", "id": 1}, "unrelatedamt": 20,
             "invoicestatus": "2", "ismatched": false}]
        },
        """;

    /**
     * Takes the filter the F7 list would open with and returns the ids it selects in the given
     * entity, so the asserts check the filter's effect rather than the parameter object.
     */
    private static List<Long> listed(Object showParameter, String entity) {
        QFilter filter = ((ListShowParameter) showParameter).getListFilterParameter().getFilter();
        return QueryServiceHelper.query(entity, "id", new QFilter[] {filter}).stream()
            .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void theF7ListsOnlyBillsThatCanBeAssignedToTheChosenOne() {
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [
              {"factory": "ap_invoiceassign", "method": "showInvoiceF7", "args": [null, [{"$ref": "ap_finapbill", "id": 1}]]},
              {"factory": "ap_invoiceassign", "method": "showFinApF7", "args": [null, [{"$ref": "ap_invoice", "id": 32}]]}]}
            """);
        // Only INV-1 is offered for AP-1. INV-2 has supplier 8, INV-3 a negative unrelated amount,
        // and INV-4 status 2, even though INV-4's supplier is 7 itself.
        assertEquals(List.of(31L), listed(results.get(0).get("result"), "ap_invoice"));
        ListShowParameter finApList = (ListShowParameter) results.get(1).get("result");
        assertEquals("ap_finapbill", finApList.getBillFormId());
        // No payable fits INV-2: AP-1 belongs to supplier 7, and AP-2 has no counterparty and
        // nothing left to invoice.
        assertEquals(List.of(), listed(finApList, "ap_finapbill"));
    }

    @Test
    void assignmentIsRefusedForBillsThatCannotTakeIt() {
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [
              {"factory": "ap_invoiceassign", "method": "validateFin", "args": [[{"$ref": "ap_finapbill", "id": 1}, {"$ref": "ap_finapbill", "id": 2}]]},
              {"factory": "ap_invoiceassign", "method": "validateInvoice", "args": [[{"$ref": "ap_invoice", "id": 31}, {"$ref": "ap_invoice", "id": 32}]]},
              {"factory": "ap_invoiceassign", "method": "validateInvoice", "args": [[{"$ref": "ap_invoice", "id": 31}, {"$ref": "ap_invoice", "id": 33}]]},
              {"factory": "ap_invoiceassign", "method": "validateInvoice", "args": [[{"$ref": "ap_invoice", "id": 34}]]},
              {"factory": "ap_invoiceassign", "method": "validateInvoice", "args": [[{"$ref": "ap_invoice", "id": 31}]]}]}
            """);
        // Each check returns its message as the step result rather than failing the step. AP-2 is
        // refused for its zero uninvoiced amount, and the whole selection is reported by that
        // message.
        assertEquals("财务应付单:AP-2表头未开票应付金额为0,无法指定！", results.get(0).get("result"));
        // INV-1 and INV-2 differ in supplier, while INV-1 and INV-3 differ in sign, 113 against
        // -10.
        assertEquals("请选择结算组织+往来类型+往来户+结算币别相同的收票单进行指定应付。", results.get(1).get("result"));
        assertEquals("请选择金额方向相同的收票单进行指定应付。", results.get(2).get("result"));
        assertEquals("INV-4：发票状态为异常/红冲/作废/失控，不允许指定应付！", results.get(3).get("result"));
        // A selection that passes every check yields a null result and no error entry.
        assertNull(results.get(4).get("result"));
        assertFalse(results.get(4).containsKey("error"));
    }
}
