/*
 * Drives the verify record, close-account, settle record and init lists through the host Runner.
 * Each test seeds org, bill and record data. It then performs selections, clicks, operations,
 * dialog closes and confirmations on one or more lists, and reads the stored entities back with
 * stored steps. Results come back in step order, so results.get(n) belongs to the nth step. Each
 * list result keeps its requests, rows and opened forms in the order they happened.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The settle record, verify record, close-account and init lists through the list host, with their actions on selected rows. */
class RecordListsTest {

    @Test
    void unverifiesOnlyRecordsWithoutVoucherAndOpensTheirBills() {
        // Record 71 has a voucher under sequence 1. Records 72 and 74 share sequence 2, and 72
        // links receipt row 31 to payable row 21 for quantity 5 and amount 50. Record 73 is a
        // write-off record. The f7 action is the sixth, so its filters sit at actions index 5.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_finapbill": [{"id": 2, "unverifyamount": 40, "verifystatus": "30",
                 "detailentry": [{"id": 21, "unverifyquantity": 0, "verifyquantity": 5, "e_unverifyamount": 0, "verifyamount": 50},
                   {"id": 22, "unverifyquantity": 0, "verifyquantity": 4, "e_unverifyamount": 40, "verifyamount": 0}]}],
               "im_purinbill": [{"id": 3, "billentry": [{"id": 31, "unverifyqty": 0}]}],
               "ap_verifyrecord": [
                 {"id": 71, "billno": "VR-1", "org": {"$ref": "bos_org", "id": 100}, "verifyseq": 1, "isvoucher": true},
                 {"id": 72, "billno": "VR-2", "org": {"$ref": "bos_org", "id": 100}, "verifyseq": 2, "billid": 3, "billtype": "im_purinbill",
                  "billentryid": 31, "verifyqty": 5, "entry": [{"e_billtype": "ap_finapbill", "e_billid": 2, "e_billentryid": 21, "e_verifyqty": 5, "e_verifyamount": 50}]},
                 {"id": 73, "billno": "VR-3", "org": {"$ref": "bos_org", "id": 100}, "verifyseq": 3, "writeofftypeid": 5},
                 {"id": 74, "billno": "VR-4", "org": {"$ref": "bos_org", "id": 100}, "verifyseq": 2}]},
             "steps": [{"list": "ap_verifyrecord", "actions": [{"select": [71]}, {"operate": "unverify"},
               {"select": [72]}, {"hyperlink": {"field": "billno", "id": 72}}, {"operate": "unverify"}, {"f7": "asstact.name"}]},
               {"stored": "ap_finapbill"}, {"stored": "im_purinbill"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // Write-off records stay out of the list; the records of the unverified sequence are gone.
        assertEquals("[71]", String.valueOf(((List<?>) list.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList()));
        // The refused unverify on 71 is still followed by a refresh. The hyperlink on 72 opens
        // im_purinbill, the bill its billtype and billid name, before the unverify succeeds.
        assertEquals("[operation: unverify, failed: unverify 核销序号1中存在已经生成凭证的核销记录，不允许反核销。, operation: refresh, "
            + "form: im_purinbill, operation: unverify, success: 反核销成功。, operation: refresh]", String.valueOf(list.get("requests")));
        Map<?, ?> form = (Map<?, ?>) ((List<?>) list.get("forms")).get(0);
        // The hyperlinked bill 3 opens in view status.
        assertEquals("3 VIEW", form.get("pkId") + " " + form.get("status"));
        // The payable row and the receipt row get back what the verification took.
        assertEquals("[{id=2, unverifyamount=90, verifystatus=20, detailentry=[{seq=1, id=21, unverifyquantity=5, verifyquantity=0, e_unverifyamount=50, "
            + "verifyamount=0}, {seq=2, id=22, unverifyquantity=0, verifyquantity=4, e_unverifyamount=40, verifyamount=0}]}]", String.valueOf(results.get(1).get("result")));
        // Receipt row 31 gets back the verified quantity 5.
        assertEquals("[{id=3, billentry=[{seq=1, id=31, unverifyqty=5}]}]", String.valueOf(results.get(2).get("result")));
        // The counterparty picker offers audited, enabled data only.
        assertEquals("[status = C and (enable = 1)]", String.valueOf(((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(5)).get("filters")));
    }

    @Test
    void closesTheBooksOfAStartedOrgToTheChosenDate() {
        // Org 100 has an init record and close-account 91 with current date 2026-03-01; org 200
        // has only close-account 92. The first close click comes with nothing selected.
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
        // With 91 selected, the close opens ap_closeaccountsetting; closing that dialog with
        // 2026-03-31 runs closeaccount and refreshes the list.
        assertEquals("[tip: 请选择要执行的数据！, form: ap_closeaccountsetting, operation: closeaccount, operation: refresh]",
            String.valueOf(list.get("requests")));
        // The new current date is the day after the chosen one: 2026-03-31 gives 2026-04-01.
        assertEquals("2026-04-01 00:00:00", ((Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0)).get("currentdate"));
    }

    @Test
    void cancelsTheLastPeriodsExchangeAdjustmentOfTheSelectedOrg() {
        // Org 100's current date is 2026-03-01, so the last period before it is 2026-02.
        // Adjustment 62 is AP in that period, 61 is AP in 2026-01, and 63 is AR in 2026-02.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_period": [{"id": 1, "name": "2026-01"}, {"id": 2, "name": "2026-02"}],
               "ap_init": [{"id": 81, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "currentdate": "2026-03-01"}],
               "ap_adjexchbill": [
                 {"id": 61, "org": {"$ref": "bos_org", "id": 100}, "period": {"$ref": "bd_period", "id": 1}, "bizsystem": "AP", "bizdate": "2026-01-31"},
                 {"id": 62, "org": {"$ref": "bos_org", "id": 100}, "period": {"$ref": "bd_period", "id": 2}, "bizsystem": "AP", "bizdate": "2026-02-28"},
                 {"id": 63, "org": {"$ref": "bos_org", "id": 100}, "period": {"$ref": "bd_period", "id": 2}, "bizsystem": "AR", "bizdate": "2026-02-28"}]},
             "steps": [{"list": "ap_closeaccount", "actions": [{"select": [91]}, {"click": "deleteadjexch_btn"},
               {"confirm": "deleteAdjExchCallBack", "answer": "Yes"}]},
               {"stored": "ap_adjexchbill"}]}
            """);
        // The confirmation names the org and the period before the current date; answering Yes
        // runs deleteadjexch.
        assertEquals("[confirm: 当前操作会删除Head office组织2026-02内的调汇单，是否继续？, operation: deleteadjexch]",
            String.valueOf(((Map<?, ?>) results.get(0).get("result")).get("requests")));
        // Only 62 is removed: 61 lies in an earlier period and 63 belongs to AR.
        assertEquals("[61, 63]", ((List<?>) results.get(1).get("result")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList().toString());
    }

    @Test
    void finishingTheInitOpensTheBooksAndUnfinishingDeletesTheOpeningAdjustmentWhereTheOrgAdjusts() {
        // Org 100 is marked as taking part in AP exchange adjustment. Init 81 is submitted, and
        // close-account 91 is then closed to 2026-01-31. Afterwards the init list unfinishes the
        // init, with the confirmation answered Yes. Adjustment 61 is a period adjustment and 62 is
        // not.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "arap_adjexchrecord": [{"app": "ap", "org": 100, "participate": true}],
               "ap_init": [{"id": 81, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01", "billstatus": "A"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}}],
               "ap_adjexchbill": [{"id": 61, "org": {"$ref": "bos_org", "id": 100}, "bizsystem": "AP", "isperiod": true},
                 {"id": 62, "org": {"$ref": "bos_org", "id": 100}, "bizsystem": "AP", "isperiod": false}]},
             "steps": [{"list": "ap_init", "actions": [{"select": [81]}, {"operate": "submit"}]},
               {"list": "ap_closeaccount", "actions": [{"select": [91]}, {"click": "closeaccounts_btn"}, {"closed": "closeaccount", "data": "2026-01-31"}]},
               {"stored": "ap_closeaccount"},
               {"list": "ap_init", "actions": [{"select": [81]}, {"click": "bar_anticlose"}, {"confirm": "adjExchCallBack", "answer": "Yes"}]},
               {"stored": "ap_init"}, {"stored": "ap_closeaccount"}, {"stored": "ap_adjexchbill"}]}
            """);
        // Closed to January's end after finishing, the books open on February 1st.
        assertEquals("[{id=91, org=100, isfinishinit=true, startdate=2026-01-01 00:00:00, currentdate=2026-02-01 00:00:00}]",
            String.valueOf(results.get(2).get("result")));
        // Unfinishing asks first, since opening adjustments will be deleted; after Yes it runs
        // anticloseinit.
        assertEquals("[confirm: 反结束初始化会自动删除已调汇的期初调汇单，是否继续？, operation: anticloseinit]",
            String.valueOf(((Map<?, ?>) results.get(3).get("result")).get("requests")));
        // Afterwards the init is no longer finished and is back at status A, and close-account 91
        // is no longer finished. Only the non-period adjustment 62 is left.
        assertEquals("false A false [62]", ((Map<?, ?>) ((List<?>) results.get(4).get("result")).get(0)).get("isfinishinit") + " "
            + ((Map<?, ?>) ((List<?>) results.get(4).get("result")).get(0)).get("billstatus") + " "
            + ((Map<?, ?>) ((List<?>) results.get(5).get("result")).get(0)).get("isfinishinit") + " "
            + ((List<?>) results.get(6).get("result")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList());
    }

    @Test
    void unsettlesAtOnceInTheOpenPeriodAndAfterConfirmationOtherwise() {
        // The open period starts on 2026-03-01. SR-1 was settled on 2026-02-10, before that
        // period, between payable 1 row 11 and payment bill 900 row 901 for 200. SR-2 was settled
        // on 2026-03-05, inside it, between payable 1 and the negative payable 2 for 100. SR-3 has
        // a receivable-side relation. Payable 1 is fully settled: 300 in its own currency and 700
        // in local currency.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_init": [{"id": 81, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "currentdate": "2026-03-01"}],
               "ap_finapbill": [{"id": 1, "unsettleamount": 0, "settleamount": 300, "settlestatus": "settled", "unsettleamountbase": 0, "settleamountbase": 700,
                  "detailentry": [{"id": 11, "unsettleamt": 0, "settledamt": 300, "unsettleamtbase": 0, "settledamtbase": 700}],
                  "planentity": [{"id": 12, "unplansettleamt": 0, "plansettledamt": 100, "unplansettlelocamt": 0, "plansettledlocamt": 233.33},
                                 {"id": 13, "unplansettleamt": 0, "plansettledamt": 200, "unplansettlelocamt": 0, "plansettledlocamt": 466.67}]},
                 {"id": 2, "unsettleamount": 0, "settleamount": -100, "detailentry": [{"id": 21, "unsettleamt": 0, "settledamt": -100}]}],
               "cas_paybill": [{"id": 900, "entry": [{"id": 901, "e_unsettledamt": 0, "e_settledamt": 200}]}],
               "ap_settlerecord": [
                 {"id": 51, "billno": "SR-1", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-02-10",
                  "settlerelation": "appaysettle", "mainbillid": 1, "mainbillentryid": 11, "billentity": "ap_finapbill", "mainsettleamt": 200,
                  "entry": [{"id": 511, "e_billentity": "cas_paybill", "billid": 900, "billentryid": 901, "settleamt": 200}]},
                 {"id": 52, "billno": "SR-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-03-05",
                  "settlerelation": "apself", "mainbillid": 1, "mainbillentryid": 11, "billentity": "ap_finapbill", "mainsettleamt": 100,
                  "entry": [{"id": 521, "e_billentity": "ap_finapbill", "billid": 2, "billentryid": 21, "settleamt": -100}]},
                 {"id": 53, "billno": "SR-3", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-03-05",
                  "settlerelation": "arself"}]},
             "steps": [{"list": "ap_settlerecord", "actions": [{"select": [52]}, {"click": "unsettle", "operate": "unsettle"},
               {"select": [51]}, {"click": "unsettle", "operate": "unsettle"}, {"confirm": "unsettleCallBack", "answer": "Yes"},
               {"hyperlink": {"field": "billno", "id": 51}}]},
               {"stored": "ap_finapbill"}, {"stored": "cas_paybill"}, {"stored": "ap_settlerecord"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // A record settled before the open period waits for the user's yes.
        assertEquals(true, ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(3)).get("cancelled"));
        // The hyperlink on 51 opens its main bill's form, ap_finapbill.
        assertEquals("[operation: unsettle, success: 反结算成功。, operation: refresh, confirm: 结算记录已跨期或生成凭证，反结算将生成红冲的结算记录，是否继续？, "
            + "operation: unsettle, success: 反结算成功。, operation: refresh, form: ap_finapbill]", String.valueOf(list.get("requests")));
        // Both sides get their amounts back, the payable's plan rows from the last.
        // The local amounts go back by their share: 233.33 of 700 with 100 of 300, then the rest with the rest.
        assertEquals("[{id=1, unsettleamount=300, settleamount=0, settlestatus=unsettle, unsettleamountbase=700, settleamountbase=0, "
            + "detailentry=[{seq=1, id=11, unsettleamt=300, settledamt=0, unsettleamtbase=700, settledamtbase=0}], "
            + "planentity=[{seq=1, id=12, unplansettleamt=100, plansettledamt=0, unplansettlelocamt=233.33, plansettledlocamt=0}, "
            + "{seq=2, id=13, unplansettleamt=200, plansettledamt=0, unplansettlelocamt=466.67, plansettledlocamt=0}]}, "
            + "{id=2, unsettleamount=-100, settleamount=0, detailentry=[{seq=1, id=21, unsettleamt=-100, settledamt=0, unsettleamtbase=0, settledamtbase=0}], "
            + "unsettleamountbase=0, settleamountbase=0, planentity=[], settlestatus=unsettle}]",
            String.valueOf(results.get(1).get("result")));
        // Payment row 901 gets back SR-1's 200.
        assertEquals("[{id=900, entry=[{seq=1, id=901, e_unsettledamt=200, e_settledamt=0}]}]", String.valueOf(results.get(2).get("result")));
        // The open-period record is gone; the closed-period one stays beside its red copy. Receivable-side relations stay out of the list.
        List<?> records = (List<?>) results.get(3).get("result");
        // The red copy's id is generated, so the expectation reads it from the third stored
        // record. The copy carries iswrittenoff true and SR-1's 200 negated, while SR-1 is marked
        // hadwrittenoff. The check relies on the stored order 51, 53, copy.
        assertEquals("[51 true null 200, 53 null null null, " + ((Map<?, ?>) records.get(2)).get("id") + " null true -200]", records.stream()
            .map(row -> (Map<?, ?>) row).map(row -> row.get("id") + " " + row.get("hadwrittenoff") + " " + row.get("iswrittenoff") + " " + row.get("mainsettleamt"))
            .toList().toString());
        // The list shows two rows; SR-3's arself relation keeps it out.
        assertEquals(2, ((List<?>) list.get("rows")).size());
    }

    @Test
    void theSettleDatePickedInTheDialogGoesToTheSelectedRecordsInTheOpenPeriod() {
        // Record 51 (2026-02-10) falls before the open period that starts on 2026-03-01, and
        // record 52 (2026-03-05) falls inside it. Both are selected, and the date dialog returns
        // 2026-03-06.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_init": [{"id": 81, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "currentdate": "2026-03-01"}],
               "ap_settlerecord": [{"id": 51, "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-02-10", "mainbizdate": "2026-02-10",
                 "entry": [{"id": 511, "billdate": "2026-02-09"}]},
                 {"id": 52, "org": {"$ref": "bos_org", "id": 100}, "settledate": "2026-03-05", "mainbizdate": "2026-03-05",
                 "entry": [{"id": 521, "billdate": "2026-03-04"}]}]},
             "steps": [{"list": "ap_settlerecord", "actions": [{"select": [51, 52]}, {"operate": "modifysettledate"},
               {"closed": "updateSettleDate", "data": {"newdate": "2026-03-06", "currentdate": "2026-03-05"}}]},
               {"stored": "ap_settlerecord"}]}
            """);
        // modifysettledate opens ap_modifysettledate; closing that dialog runs updatesettledate
        // and refreshes the list.
        assertEquals("[operation: modifysettledate, form: ap_modifysettledate, operation: updatesettledate, operation: refresh]",
            String.valueOf(((Map<?, ?>) results.get(0).get("result")).get("requests")));
        // The record in the closed period keeps its date.
        assertEquals("[2026-02-10 00:00:00, 2026-03-06 00:00:00]", ((List<?>) results.get(1).get("result")).stream()
            .map(row -> ((Map<?, ?>) row).get("settledate")).toList().toString());
    }

    @Test
    void initListReconcilesOneOrgOpensItsSettingsAndDropsInitsOfLostOrgs() {
        // Inits 81 and 82 belong to orgs 100 and 200, while 83 points at org 999, which no bos_org
        // row holds. Reconciliation is clicked with no init, then two inits, then one init
        // selected.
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
        // Only the single selection reaches the reconciliation form. The settings button opens
        // ap_initsettings, and the upgrade's refresh is recorded without an operation prefix.
        assertEquals("[tip: 请选择要执行的数据。, tip: 请选择单条数据执行操作。, operation: reconciliation, form: ap_initreconciliation, "
            + "form: ap_initsettings, operation: upgrade, success: 数据升级成功！, refresh]", String.valueOf(list.get("requests")));
        // The settings form, the second form opened, receives the selected init's pk, 81.
        assertEquals("{pk=81}", String.valueOf(((Map<?, ?>) ((List<?>) list.get("forms")).get(1)).get("customParams")));
        // After the upgrade two inits remain; the one pointing at the unknown org 999 is gone.
        assertEquals(2, ((List<?>) results.get(1).get("result")).size());
    }
}
