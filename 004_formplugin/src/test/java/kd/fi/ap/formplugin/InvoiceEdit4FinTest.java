package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The invoice's finance-side buttons (form.ap_invoice): assign a payable and match. */
class InvoiceEdit4FinTest {

    @Test
    void assignAndMatchFollowTheInvoicesMatchedAndRelatedState() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_supplier": [{"id": 5, "number": "S5", "name": "Acme"}],
               "ap_invoice": [
                 {"id": 1, "billno": "INV-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "ismatched": true,
                  "pricetaxtotal": 100, "unrelatedamt": 100},
                 {"id": 2, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "ismatched": false,
                  "pricetaxtotal": 100, "unrelatedamt": 100, "invoicestatus": "0", "asstacttype": "bd_supplier",
                  "asstact": {"$ref": "bd_supplier", "id": 5}, "receivablessupp": {"$ref": "bd_supplier", "id": 5}},
                 {"id": 3, "billno": "INV-3", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "ismatched": false,
                  "pricetaxtotal": 100, "unrelatedamt": 40}]},
             "steps": [
               {"screen": "ap_invoice", "id": 1, "actions": [{"click": "bar_assign"}]},
               {"screen": "ap_invoice", "id": 2, "actions": [{"click": "bar_assign"}, {"operate": "inv4matchinv"}]},
               {"screen": "ap_invoice", "id": 3, "actions": [{"operate": "inv4matchinv"}]}]}
            """);
        assertEquals("[tip: 收票单已存在匹配记录，不允许进行指定应付操作。]", String.valueOf(view(results, 0).get("requests")));
        Map<?, ?> open = view(results, 1);
        List<?> forms = (List<?>) open.get("forms");
        Map<?, ?> picker = (Map<?, ?>) forms.get(0);
        assertEquals("ap_finapbill finapbillF7 true", picker.get("billFormId") + " " + picker.get("closeCallBack") + " "
            + ((Map<?, ?>) picker.get("customParams")).get("apassign"));
        assertEquals("[2]", ((Map<?, ?>) open.get("pageCache")).get("invPks"));
        // Neither matched nor related: a new match form for this invoice.
        Map<?, ?> match = (Map<?, ?>) forms.get(1);
        assertEquals("ap_matchinvoice {invids=[2]}", match.get("formId") + " " + match.get("customParams"));
        // Part of its amount already related to a payable: no match.
        assertEquals("tip: 当前收票单已关联指定应付单，不允许进行匹配。", ((List<?>) view(results, 2).get("requests")).get(1));
    }

    private static Map<?, ?> view(List<Map<String, Object>> results, int step) {
        return (Map<?, ?>) results.get(step).get("result");
    }
}
