/*
 * Runs three host scenarios on the tolerance screens and reads their step results by position
 * through view. Each result is a screen's map of requests, controls, data and forms; a "stored"
 * step returns a list of rows instead. The assign test goes from the assign screen to the query
 * screen and then reads the stored assignments. The editor test opens the condition and formula
 * forms on a scheme and a strategy, then reads the stored schemes. The service test builds its own
 * data.
 */
package kd.fi.ap.formplugin.tolerance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** Tolerance schemes on the host's screens: assigning them to suppliers, the assignment query, the expression editors. */
class ToleranceScreensTest {

    /**
     * A JSON fragment without braces; it ends with a comma after data, so each test wraps it with
     * "{" and appends its own steps. Suppliers 301 and 302 are enabled and 303 is disabled. Scheme
     * 951 has one row pointing at strategy 901, which pairs the finance payable with the invoice.
     * Scheme 952 has no rows. One assignment, supplier 301 with scheme 951, is already stored.
     */
    private static final String DATA = """
        "user": 1, "org": 100,
        "data": {
          "bos_entityobject": [{"id": "ap_finapbill", "name": "Finance payable"}, {"id": "ap_invoice", "name": "Invoice"}],
          "bd_supplier": [{"id": 301, "name": "Acme steel", "status": "C", "enable": "1"},
                          {"id": 302, "name": "Acme paper", "status": "C", "enable": "1"},
                          {"id": 303, "name": "Acme old", "status": "C", "enable": "0"}],
          "ap_tolerance_strategy": [{"id": 901, "controlparty": {"$ref": "bos_entityobject", "id": "ap_finapbill"},
             "strategyentry": [{"id": 9011, "e_controlparty": {"$ref": "bos_entityobject", "id": "ap_finapbill"},
                                "e_oppositeparty": {"$ref": "bos_entityobject", "id": "ap_invoice"}}]}],
          "ap_tolerance_scheme": [{"id": 951, "number": "SC-1", "name": "Price 5%",
                                   "entryentity": [{"id": 9511, "e_tolerancestrategy": {"$ref": "ap_tolerance_strategy", "id": 901}}]},
                                  {"id": 952, "number": "SC-2", "name": "Qty 2%"}],
          "ap_tolerance_assign": [{"id": 990, "assigntype": "sup", "typepk": "301", "schemepk": "951"}]
        },
        """;

    @Test
    void assignPairsCheckedSuppliersWithSchemesSkippingStoredPairsAndTheQueryCancelsOne() {
        // The first assign click comes before anything is checked and gives the tip. Then come two
        // searches for the same text, and then supplier type sup is checked with 301 and 302, and
        // both schemes passed in params are assigned.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [
              {"screen": "ap_scheme_assign", "params": {"schemeids": [{"primaryKeyValue": 951}, {"primaryKeyValue": 952}]},
               "actions": [{"set": "assigntype", "value": "sup"}, {"click": "assign"},
                           {"search": "searchap", "text": "Acme"}, {"search": "searchap", "text": "Acme"},
                           {"tree": "assigntree", "check": ["sup", "301", "302"]}, {"click": "assign"}]},
              {"screen": "ap_scheme_assign_query",
               "actions": [{"set": "assigntype", "value": "sup"}, {"tree": "assigntree", "node": "302", "parent": "sup"},
                           {"click": "cancelassign", "row": 1, "entry": "entryentity"}]},
              {"stored": "ap_tolerance_assign"}]}
            """);
        // Two checked suppliers times two schemes make four pairs. Pair 301 with 951 is already
        // stored, so the success message counts 3 new assignments.
        Map<?, ?> assign = view(results, 0);
        // Only enabled suppliers make the tree; checking only the root counts as choosing nothing.
        assertEquals("[tip: 请选择要分配的“供应商”, success: 分配成功：为当前“2”个分配类型，共分配“3”个方案]",
            String.valueOf(assign.get("requests")));
        // The second enter on the same text moves on to the second match.
        Map<?, ?> tree = (Map<?, ?>) ((Map<?, ?>) assign.get("controls")).get("assigntree");
        // The focused value is the supplier id of the node that the second search stopped on.
        assertEquals("302", tree.get("focused"));
        Map<?, ?> query = view(results, 1);
        // The query step selects node 302 under sup and cancels one row of its grid. That removes
        // the 302-with-952 pair, so the grid keeps only SC-1.
        assertEquals("[success: 取消分配成功：取消分配条数（1）]", String.valueOf(query.get("requests")));
        assertEquals("[SC-1]", String.valueOf(((List<?>) ((Map<?, ?>) query.get("data")).get("entryentity")).stream()
            .map(row -> ((Map<?, ?>) row).get("number")).toList()));
        // The final stored step lists the pre-existing 301_951, the new 301_952 and 302_951;
        // 302_952 is gone after the cancel.
        assertEquals("[301_951, 301_952, 302_951]", ((List<?>) results.get(2).get("result")).stream()
            .map(row -> ((Map<?, ?>) row).get("typepk") + "_" + ((Map<?, ?>) row).get("schemepk")).toList().toString());
    }

    @Test
    void editorsOpenOnTheStrategysBillAndTheirResultIsKeptAndChangingThePartyResetsTheRows() {
        // On scheme 951, clicking row 0's condition opens a form. Closing it returns an expression
        // and its readable exprTran, and the save stores exprTran as the row's e_condition.
        List<Map<String, Object>> results = Runner.run("{" + DATA + """
            "steps": [
              {"screen": "ap_tolerance_scheme", "id": 951,
               "actions": [{"click": "e_condition", "row": 0, "entry": "entryentity"},
                           {"closed": "e_condition", "data": "{\\"expression\\":\\"pricetaxtotal > 50\\",\\"exprTran\\":\\"total > 50\\"}"},
                           {"operate": "save"}]},
              {"screen": "ap_tolerance_strategy", "id": 901,
               "actions": [{"click": "e_oppositeobject", "row": 0},
                           {"closed": "e_oppositeobject", "data": "{\\"exprTran\\":\\"invoice amount\\"}"},
                           {"addRow": "strategyentry"}, {"set": "controlparty", "value": "ap_invoice"}]},
              {"stored": "ap_tolerance_scheme"}]}
            """);
        Map<?, ?> form = (Map<?, ?>) ((List<?>) view(results, 0).get("forms")).get(0);
        // The condition form is opened for ap_finapbill, the control party of strategy 901 that
        // row 0 of scheme 951 points to.
        assertEquals("botp_condition ap_finapbill", form.get("formId") + " " + ((Map<?, ?>) form.get("customParams")).get("entitynumber"));
        // results.get(2) is the stored step's list of schemes; the first entry row of its first
        // scheme is the one edited.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0)).get("entryentity")).get(0);
        assertEquals("total > 50", row.get("e_condition"));
        // The opposite formula came back to row 0, then the new control party left one blank row of that party.
        Map<?, ?> strategy = view(results, 1);
        assertEquals("botp_formula", ((Map<?, ?>) ((List<?>) strategy.get("forms")).get(0)).get("formId"));
        assertEquals("[{seq=1, e_controlparty=ap_invoice}]", String.valueOf(((Map<?, ?>) strategy.get("data")).get("strategyentry")));
    }

    @Test
    void serviceRegisterOffersTheBillsDataOperationsAndNamesTheChosenOnes() {
        // The data gives ap_finapbill a save, a refresh and an audit operation, and ap_invoice a
        // submit. The operation code is set as ",save,audit," with a comma at each end.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "data": {
              "bos_entityobject": [{"id": "ap_finapbill", "name": "Finance payable"}],
              "bos_opbizruletype": [{"number": "tol_ctrl", "name": "Tolerance control"}],
              "bos_operation": [{"entity": "ap_finapbill", "key": "save", "type": "save", "name": "Save"},
                                {"entity": "ap_finapbill", "key": "refresh", "type": "refresh", "name": "Refresh"},
                                {"entity": "ap_finapbill", "key": "audit", "type": "audit", "name": "Audit"},
                                {"entity": "ap_invoice", "key": "submit", "type": "submit", "name": "Submit"}]},
             "steps": [{"screen": "ap_tolerance_service", "actions": [{"set": "billtype", "value": "ap_finapbill"},
               {"set": "servicetype", "value": "tol_ctrl"}, {"set": "operationcode", "value": ",save,audit,"}]}]}
            """);
        Map<?, ?> view = view(results, 0);
        Map<?, ?> data = (Map<?, ?>) view.get("data");
        // The service type name comes from rule type tol_ctrl, and the operation names follow in
        // the chosen order, save then audit, each followed by three spaces.
        assertEquals("Tolerance control|Save   Audit   ", data.get("servicetypename") + "|" + data.get("operationname"));
        // Only the bill's own operations on its data are offered, as "name(key)".
        Map<?, ?> operations = (Map<?, ?>) ((Map<?, ?>) view.get("controls")).get("operationcode");
        // Of the three ap_finapbill operations, refresh is not offered, and the items come Audit
        // first although save comes first in the data.
        assertEquals("[Audit(audit), Save(save)]", ((List<?>) operations.get("comboItems")).stream()
            .map(item -> ((kd.bos.form.field.ComboItem) item).getCaption().toString()).toList().toString());
    }

    /**
     * Unlike ImportScenarios, the step here counts from 0.
     */
    private static Map<?, ?> view(List<Map<String, Object>> results, int step) {
        return (Map<?, ?>) results.get(step).get("result");
    }
}
