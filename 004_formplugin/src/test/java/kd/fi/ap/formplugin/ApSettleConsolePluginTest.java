/*
 * Runs the settle console over one org's audited payables and payments, settling on the default
 * tab, then on the apself and aparsettle tabs, and then viewing the records. The test checks the
 * requests the screen raised in order and the settlement records read back in a later stored step.
 * The view form's filter is compared with an id taken from that later step, so the two results
 * depend on each other.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The settle console (form.ap_settleconsole): each tab settles its relation's audited bills of the org. */
class ApSettleConsolePluginTest {

    /**
     * The data gives one payable row of 300 and a sibling of -100, plus four payments, of which
     * only PAY-1 has the same payee type, payee and currency as AP-1.
     */
    @Test
    void eachTabSettlesItsRelationAndTheRecordsMadeCanBeViewed() {
        // The other three payments differ from PAY-1 in a single respect each: one has a customer
        // payee with the same id 8, one has no payee type and payee 9, and one uses currency 2.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "name": "Head office"}],
               "ap_init": [{"org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "ap_finapbill": [
                 {"id": 1, "billno": "AP-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-11-01", "asstacttype": "bd_supplier", "asstact": 8, "currency": 1,
                  "detailentry": [{"id": 11, "unsettleamt": 300}]},
                 {"id": 2, "billno": "AP-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-11-02", "detailentry": [{"id": 21, "unsettleamt": -100}]}],
               "cas_paybill": [{"id": 5, "billno": "PAY-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-11-03", "payeetype": "bd_supplier", "payee": 8,
                 "currency": 1, "entry": [{"id": 51, "e_unsettledamt": 200}]},
                 {"id": 8, "billno": "PAY-000", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-11-03", "payeetype": "bd_customer", "payee": 8,
                  "currency": 1, "entry": [{"id": 81, "e_unsettledamt": 50}]},
                 {"id": 6, "billno": "PAY-0", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-11-03", "payee": 9, "currency": 1, "entry": [{"id": 61, "e_unsettledamt": 50}]},
                 {"id": 7, "billno": "PAY-00", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2026-11-03", "payee": 8, "currency": 2, "entry": [{"id": 71, "e_unsettledamt": 50}]}]},
             "steps": [
               {"screen": "ap_settleconsole", "actions": [
                 {"click": "bar_settle", "toolbar": "toolbarap"}, {"tab": "tabap", "select": "apself"},
                 {"click": "bar_settle", "toolbar": "toolbarap"}, {"tab": "tabap", "select": "aparsettle"},
                 {"click": "bar_settle", "toolbar": "toolbarap"}, {"click": "bar_viewrecord", "toolbar": "toolbarap"}]},
               {"stored": "ap_settlerecord"}]}
            """);
        // The first step's requests come in click order: one success message for each tab that
        // settled, a tip from the aparsettle tab, and the form opened by the view click.
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        assertEquals("[success: 结算完成，共生成1条结算记录。, success: 结算完成，共生成1条结算记录。, tip: 当前结算关系不支持自动结算。, form: null]",
            String.valueOf(view.get("requests")));
        // Payable against its supplier's payment in its currency (not a customer's of the same id), then the payable's negative sibling; the list shows the last settlement's records.
        List<?> records = (List<?>) results.get(1).get("result");
        // Traced: AP-1's 300 against PAY-1's 200 settles 200, which leaves 100 on AP-1 for the
        // self tab to net against AP-2's -100.
        assertEquals("[appaysettle 200, apself 100]", records.stream()
            .map(row -> ((Map<?, ?>) row).get("settlerelation") + " " + ((Map<?, ?>) row).get("mainsettleamt")).toList().toString());
        // The opened list is filtered to the second record's id only, which is the record of the
        // last settlement and not both.
        Map<?, ?> shown = (Map<?, ?>) ((List<?>) view.get("forms")).get(0);
        assertEquals("ap_settlerecord [id in [" + ((Map<?, ?>) records.get(1)).get("id") + "]]", shown.get("billFormId") + " " + shown.get("filters"));
    }
}
