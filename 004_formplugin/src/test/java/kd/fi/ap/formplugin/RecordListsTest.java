package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The verify record and close-account lists through the list host, with their actions on selected rows. */
class RecordListsTest {

    @Test
    void unverifiesOnlyRecordsWithoutVoucherAndOpensTheirBills() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_verifyrecord": [
                 {"id": 71, "billno": "VR-1", "org": {"$ref": "bos_org", "id": 100}, "verifyseq": 1, "isvoucher": true},
                 {"id": 72, "billno": "VR-2", "org": {"$ref": "bos_org", "id": 100}, "verifyseq": 2, "billid": 2, "billtype": "ap_finapbill"},
                 {"id": 73, "billno": "VR-3", "org": {"$ref": "bos_org", "id": 100}, "verifyseq": 3, "writeofftypeid": 5}]},
             "steps": [{"list": "ap_verifyrecord", "actions": [{"select": [71]}, {"operate": "unverify"},
               {"select": [72]}, {"operate": "unverify"}, {"hyperlink": {"field": "billno", "id": 72}}, {"f7": "asstact.name"}]}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // Write-off records stay out of the list.
        assertEquals("[71, 72]", String.valueOf(((List<?>) list.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList()));
        assertEquals("[operation: unverify, failed: unverify 核销序号1中存在已经生成凭证的核销记录，不允许反核销。, operation: refresh, "
            + "operation: unverify, success: 反核销成功。, operation: refresh, form: ap_finapbill]", String.valueOf(list.get("requests")));
        Map<?, ?> form = (Map<?, ?>) ((List<?>) list.get("forms")).get(0);
        assertEquals("2 VIEW", form.get("pkId") + " " + form.get("status"));
        // The counterparty picker offers audited, enabled data only.
        assertEquals("[status = C and (enable = 1)]", String.valueOf(((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(5)).get("filters")));
    }

    @Test
    void closesTheBooksOfAStartedOrgToTheChosenDate() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "ap_init": [{"id": 81, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "isfinishinit": true,
                 "startdate": "2026-01-01", "currentdate": "2026-03-01"}, {"id": 92, "org": {"$ref": "bos_org", "id": 200}}]},
             "steps": [{"list": "ap_closeaccount", "actions": [{"click": "closeaccounts_btn"}, {"select": [91]},
               {"click": "closeaccounts_btn"}, {"closed": "closeaccount", "data": "2026-03-31"}]},
               {"stored": "ap_closeaccount"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // Only the org that started payables is listed; nothing selected is refused.
        assertEquals(1, ((List<?>) list.get("rows")).size());
        assertEquals("[tip: 请选择要执行的数据！, form: ap_closeaccountsetting, operation: closeaccount, operation: refresh]",
            String.valueOf(list.get("requests")));
        assertEquals("2026-04-01 00:00:00", ((Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0)).get("currentdate"));
    }

    @Test
    void unsettlesAtOnceInTheOpenPeriodAndAfterConfirmationOtherwise() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_init": [{"id": 81, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "currentdate": "2026-03-01"}],
               "ap_settlerecord": [
                 {"id": 51, "billno": "SR-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-02-10",
                  "settlerelation": "appaysettle", "mainbillid": 1, "billentity": "ap_finapbill"},
                 {"id": 52, "billno": "SR-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-03-05",
                  "settlerelation": "apself"},
                 {"id": 53, "billno": "SR-3", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-03-05",
                  "settlerelation": "arself"}]},
             "steps": [{"list": "ap_settlerecord", "actions": [{"select": [52]}, {"click": "unsettle", "operate": "unsettle"},
               {"select": [51]}, {"click": "unsettle", "operate": "unsettle"}, {"confirm": "unsettleCallBack", "answer": "Yes"},
               {"hyperlink": {"field": "billno", "id": 51}}]}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // Receivable-side relations stay out of the payables list.
        assertEquals(2, ((List<?>) list.get("rows")).size());
        // A record settled before the open period waits for the user's yes.
        assertEquals(true, ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(3)).get("cancelled"));
        assertEquals("[operation: unsettle, success: 反结算成功。, operation: refresh, confirm: 结算记录已跨期或生成凭证，反结算将生成红冲的结算记录，是否继续？, "
            + "operation: unsettle, success: 反结算成功。, operation: refresh, form: ap_finapbill]", String.valueOf(list.get("requests")));
    }

    @Test
    void theSettleDatesPickedInTheDialogGoToTheUpdateOperation() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "currentdate": "2026-03-01"}],
               "ap_settlerecord": [{"id": 52, "billno": "SR-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "settledate": "2026-03-05", "settlerelation": "apself", "mainbizdate": "2026-03-05",
                 "entry": [{"id": 521, "billdate": "2026-03-04"}]}]},
             "steps": [{"list": "ap_settlerecord", "actions": [{"select": [52]}, {"operate": "modifysettledate"},
               {"closed": "updateSettleDate", "data": {"newdate": "2026-03-06", "currentdate": "2026-03-05"}}]}]}
            """);
        assertEquals("[operation: modifysettledate, form: ap_modifysettledate, operation: updatesettledate, operation: refresh]",
            String.valueOf(((Map<?, ?>) results.get(0).get("result")).get("requests")));
    }

    @Test
    void initListReconcilesOneOrgOpensItsSettingsAndDropsInitsOfLostOrgs() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "ap_init": [{"id": 81, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"},
                 {"id": 82, "org": {"$ref": "bos_org", "id": 200}, "startdate": "2026-01-01"}, {"id": 83, "org": 999}]},
             "steps": [{"list": "ap_init", "actions": [{"click": "bar_reconciliation"}, {"select": [81, 82]},
               {"click": "bar_reconciliation"}, {"select": [81]}, {"click": "bar_reconciliation"}, {"click": "set_btn"},
               {"operate": "upgrade"}]},
               {"stored": "ap_init"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        assertEquals("[tip: 请选择要执行的数据。, tip: 请选择单条数据执行操作。, operation: reconciliation, form: ap_initreconciliation, "
            + "form: ap_initsettings, operation: upgrade, success: 数据升级成功！, refresh]", String.valueOf(list.get("requests")));
        assertEquals("{pk=81}", String.valueOf(((Map<?, ?>) ((List<?>) list.get("forms")).get(1)).get("customParams")));
        assertEquals(2, ((List<?>) results.get(1).get("result")).size());
    }
}
