/*
 * Exercises the account picker of the payment application update form through two screen steps on
 * bill 1. Each step clicks the account cell of row 0, which opens the assaccount picker, and
 * closes the picker with supplier 5's bank row 51. The second step then empties the account, and
 * the assertions read each step's form data.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The payment application update's account picker (form.ap_payapplyupdate). */
class PayApplyUpdateEditTest {

    @Test
    void pickedSupplierBankRowFillsAccountAndBankAndClearingTheAccountClearsTheBank() {
        String data = """
            {"user": 1, "org": 100,
             "data": {
               "bd_bebank": [{"id": 7, "number": "B7", "name": "City bank"}],
               "bd_supplier": [{"id": 5, "number": "S5", "name": "Acme",
                 "entry_bank": [{"id": 51, "bankaccount": "6222-01", "accountname": "Acme Ltd", "bank": {"$ref": "bd_bebank", "id": 7}}]}],
               "ap_payapplyupdate": [{"id": 1, "billno": "PU-001", "billstatus": "A",
                 "entry": [{"id": 11, "e_asstacttype": "bd_supplier", "e_asstact": {"$ref": "bd_supplier", "id": 5}, "e_assacct": ""}]}]},
             "steps": [
               {"screen": "ap_payapplyupdate", "id": 1, "actions": [
                 {"click": "e_assacct", "row": 0}, {"closed": "assaccount", "data": [{"id": 5, "entryId": 51}]}]},
               {"screen": "ap_payapplyupdate", "id": 1, "actions": [
                 {"click": "e_assacct", "row": 0}, {"closed": "assaccount", "data": [{"id": 5, "entryId": 51}]},
                 {"set": "e_assacct", "value": "", "row": 0}]}]}
            """;
        List<Map<String, Object>> results = Runner.run(data);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        // The picker is filtered to the row's counterparty, supplier 5, and the chosen bank row
        // fills account 6222-01 and bank 7.
        assertEquals("[id = 5]", String.valueOf(((Map<?, ?>) ((List<?>) view.get("forms")).get(0)).get("filters")));
        assertEquals("6222-01 7", row(view).get("e_assacct") + " " + row(view).get("e_bebank"));
        Map<?, ?> cleared = (Map<?, ?>) results.get(1).get("result");
        // Emptying the account clears the bank as well: the empty account joined with a null bank
        // gives " null".
        assertEquals(" null", row(cleared).get("e_assacct") + " " + row(cleared).get("e_bebank"));
    }

    /**
     * Returns the first entry row of a step's form data; it fails with an exception if the data
     * holds no non-empty entry list.
     */
    private static Map<?, ?> row(Map<?, ?> view) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) view.get("data")).get("entry")).get(0);
    }
}
