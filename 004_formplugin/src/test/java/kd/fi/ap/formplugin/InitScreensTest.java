/*
 * Drives the accounts-payable init screens through Runner.run. Each test hands it a JSON scenario
 * of seeded records and an ordered list of steps, then reads the returned list by step position. A
 * screen step yields the view after its actions (data, opened forms, requests, controls, action
 * outcomes), and a stored step yields the records then held for an entity, so a test can compare
 * what a screen showed with what was saved. The scenarios cover the init's contact balances and
 * their drill-down lists, the settings dialog that saves init settings for chosen orgs, and the
 * grid that maps balance fields to journal fields.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The init screens: payables init (form.ap_init), enabling settings (form.ap_initsettings), balance mapping (form.ap_baljoumapper). */
class InitScreensTest {

    /**
     * Supplier 502 shares master 501, so its bills fall into the same contact row as 501. FA2 has
     * isperiod false, and its 999 appears in no figure. The user lacks a view permission item on
     * ap_busbill in org 100, and an exchange-adjustment record marks org 100 as participating
     * before the anti-init confirmation is answered Yes.
     */
    @Test
    void initShowsContactRowsOpensTheirBillsAndKeepsThemOutOfTheStoredInit() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_currency": [{"id": 1, "number": "CNY"}],
               "bd_supplier": [{"id": 501, "name": "Supplier A", "masterid": 501}, {"id": 502, "name": "Supplier A2", "masterid": 501}],
               "host_permdenied": [{"user": 1, "org": 100, "entity": "ap_busbill", "permitem": "47150e89000000ac"}],
               "arap_adjexchrecord": [{"app": "ap", "org": 100, "participate": true}],
               "ap_busbill": [{"id": 11, "billno": "BB1", "org": {"$ref": "bos_org", "id": 100}, "isperiod": true,
                 "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 501}, "currency": {"$ref": "bd_currency", "id": 1},
                 "pricetaxtotal": 50}],
               "ap_finapbill": [{"id": 21, "billno": "FA1", "org": {"$ref": "bos_org", "id": 100}, "isperiod": true,
                 "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 501}, "currency": {"$ref": "bd_currency", "id": 1},
                 "pricetaxtotal": 100},
                 {"id": 22, "billno": "FA2", "org": {"$ref": "bos_org", "id": 100}, "isperiod": false,
                 "asstacttype": "bd_supplier", "asstact": {"$ref": "bd_supplier", "id": 501}, "currency": {"$ref": "bd_currency", "id": 1},
                 "pricetaxtotal": 999}],
               "ap_paidbill": [{"id": 31, "billno": "PB1", "org": {"$ref": "bos_org", "id": 100}, "isperiod": true,
                 "payeetype": "bd_supplier", "payee": {"$ref": "bd_supplier", "id": 501}, "currency": {"$ref": "bd_currency", "id": 1},
                 "actpayamt": 30}],
               "ap_init": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "isfinishinit": false, "billstatus": "A"}]},
             "steps": [
               {"screen": "ap_init", "id": 1, "actions": [
                 {"click": "invoiceamount", "row": 0}, {"click": "businessamount", "row": 0},
                 {"click": "antiinit_btn"}, {"confirm": "adjExchCallBack", "answer": "Yes"}]},
               {"screen": "ap_init", "id": 1, "actions": [{"operate": "submit"}]}, {"stored": "ap_init"}]}
            """);
        // Step 0's view holds the row values built from the seeded bills, e.g. balance 120 =
        // business 50 + financial 100 - paid 30.
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) view.get("data")).get("entryentity")).get(0);
        // Columns filled by position: type, contact, currency, business, financial, paid, balance.
        assertEquals("bd_supplier 501 1 50 100 30 120", row.get("asstacttype") + " " + row.get("asstact") + " " + row.get("currency")
            + " " + row.get("businessamount") + " " + row.get("invoiceamount") + " " + row.get("paymentamount") + " " + row.get("balanceamount"));
        // The first form opened is the list behind the financial amount click: only current-period
        // bills of the row's org and currency, over every supplier sharing master 501.
        Map<?, ?> list = (Map<?, ?>) ((List<?>) view.get("forms")).get(0);
        assertEquals("ap_finapbill [org = 100, currency = 1, isperiod = true, asstact in [501, 502]]",
            list.get("billFormId") + " " + list.get("filters"));
        // The business amount click gives a permission error naming the org and entity instead of
        // opening a list, and answering Yes to adjExchCallBack issues the anticloseinit operation.
        List<?> requests = (List<?>) view.get("requests");
        assertTrue(requests.contains("error: 您没有Head officeap_busbill的查看权限！"), String.valueOf(requests));
        assertTrue(requests.contains("operation: anticloseinit"), String.valueOf(requests));
        // results.get(2) is the stored step: after submit the record is at status B with no entry
        // rows, so the computed contact rows stay on the screen only.
        Map<?, ?> stored = (Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0);
        assertEquals("B [] true", stored.get("billstatus") + " " + stored.get("entryentity") + " " + stored.get("isfinishinit"));
    }

    /**
     * Init 1 has no finish flag and gets its paid row from PB1, while init 2 in the same org is
     * marked finished.
     */
    @Test
    void initOfAFinishedOrgComputesNoRowsAndPaidLinkFiltersByPayee() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "name": "Head office"}, {"id": 200, "name": "Branch"}],
               "bd_currency": [{"id": 1, "number": "CNY"}],
               "bd_supplier": [{"id": 501, "name": "Supplier A"}],
               "ap_paidbill": [{"id": 31, "billno": "PB1", "org": {"$ref": "bos_org", "id": 100}, "isperiod": true,
                 "payeetype": "bd_supplier", "payee": {"$ref": "bd_supplier", "id": 501}, "currency": {"$ref": "bd_currency", "id": 1},
                 "actpayamt": 30}],
               "ap_init": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}}, {"id": 2, "org": {"$ref": "bos_org", "id": 100},
                 "isfinishinit": true}]},
             "steps": [
               {"screen": "ap_init", "id": 1, "actions": [{"click": "paymentamount", "row": 0}]},
               {"screen": "ap_init", "id": 2}]}
            """);
        // The paid amount drill-down filters on the payee field of ap_paidbill rather than
        // asstact, together with the row's org and currency.
        Map<?, ?> list = (Map<?, ?>) ((List<?>) ((Map<?, ?>) results.get(0).get("result")).get("forms")).get(0);
        assertEquals("ap_paidbill [org = 100, currency = 1, payee = 501]", list.get("billFormId") + " " + list.get("filters"));
        // A finished init computes no rows, and the assertion accepts either a missing or an empty
        // entry list.
        List<?> rows = (List<?>) ((Map<?, ?>) ((Map<?, ?>) results.get(1).get("result")).get("data")).get("entryentity");
        assertTrue(rows == null || rows.isEmpty(), String.valueOf(rows));
    }

    /**
     * Org 300 already has init record 5, which step 1 reopens in EDIT, while orgs 100 and 200 have
     * none. Period 12 is an adjustment period and 21 belongs to period type 2.
     */
    @Test
    void initSettingsFillsFromTheChosenOrgsAndStoresTheirExchangeAdjustment() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "name": "Head office", "fisaccounting": true}, {"id": 200, "name": "Branch", "fisaccounting": true},
                 {"id": 300, "name": "Old branch", "fisaccounting": true}],
               "bd_currency": [{"id": 1, "number": "CNY"}, {"id": 2, "number": "USD"}],
               "bd_exratetable": [{"id": 7, "number": "ER"}],
               "bd_accountingsys_base": [{"baseacctorg": 100, "exratetable": {"$ref": "bd_exratetable", "id": 7},
                 "basecurrrency": {"$ref": "bd_currency", "id": 2}}],
               "bd_periodtype": [{"id": 1}, {"id": 2}],
               "bd_period": [{"id": 11, "periodtype": {"$ref": "bd_periodtype", "id": 1}, "isadjustperiod": false},
                 {"id": 12, "periodtype": {"$ref": "bd_periodtype", "id": 1}, "isadjustperiod": true},
                 {"id": 21, "periodtype": {"$ref": "bd_periodtype", "id": 2}, "isadjustperiod": false}],
               "ap_init": [{"id": 5, "org": {"$ref": "bos_org", "id": 300}, "startdate": "2026-01-01",
                 "standardcurrency": {"$ref": "bd_currency", "id": 1}, "periodtype": {"$ref": "bd_periodtype", "id": 2},
                 "startperiod": {"$ref": "bd_period", "id": 21}, "settlemodel": "2"}]},
             "steps": [
               {"screen": "ap_initsettings", "actions": [
                 {"f7": "orgs"}, {"set": "orgs", "value": [200, 100]},
                 {"set": "periodtype", "value": 1}, {"f7": "startperiod", "value": 11}, {"set": "periodtype", "value": 2},
                 {"set": "isadjexch", "value": true}, {"click": "btnok"}]},
               {"screen": "ap_initsettings", "status": "EDIT", "params": {"pk": 5}},
               {"stored": "arap_adjexchrecord"},
               {"stored": "ap_initsettings"}]}
            """);
        // Each action's outcome is kept in action order: index 0 is the orgs F7 and index 3 is the
        // startperiod F7.
        List<?> actions = (List<?>) results.get(0).get("actions");
        // Org 300, the one holding an init record, is not offered although it is an accounting
        // org, and the offer reads [100, 200] whatever order the orgs are later chosen in.
        assertEquals("[100, 200]", String.valueOf(((Map<?, ?>) actions.get(0)).get("offered")));
        // With period type 1 only the non-adjustment period 11 is offered; period type is switched
        // to 2 after 11 is chosen, and the saved start period below is null.
        assertEquals("[11]", String.valueOf(((Map<?, ?>) actions.get(3)).get("offered")));
        // The first org chosen (200) has no accounting setting: the currency falls back to 1, the rate table stays org 100's.
        Map<?, ?> saved = (Map<?, ?>) ((List<?>) results.get(3).get("result")).get(0);
        assertEquals("1 7 null 2", saved.get("standardcurrency") + " " + saved.get("exratetable") + " " + saved.get("startperiod")
            + " " + ((List<?>) saved.get("orgs")).size());
        // The two stored exchange-adjustment records match the two chosen orgs, and they are
        // marked participating after isadjexch was set before btnok.
        assertEquals(2, ((List<?>) results.get(2).get("result")).size());
        assertEquals(true, ((Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0)).get("participate"));
        // The init list's modify opens the settings in EDIT status: its record's values are shown.
        assertEquals("EDIT", ((Map<?, ?>) results.get(1).get("result")).get("status"));
        // Record 5's org, start period and settle model fill the dialog's fields; orgs is a
        // multi-basedata list whose rows carry fbasedataid.
        Map<?, ?> copied = (Map<?, ?>) ((Map<?, ?>) results.get(1).get("result")).get("data");
        assertEquals("300 21 2", ((Map<?, ?>) ((List<?>) copied.get("orgs")).get(0)).get("fbasedataid") + " "
            + copied.get("startperiod") + " " + copied.get("settlemodel"));
    }

    /**
     * Only a remark mapping is seeded for app ap, and the app is switched to ar and back before
     * refresh, so the grid must end on the ap rows.
     */
    @Test
    void balJouMapperListsBalanceFieldsByDisplayNameWithTheirJournalMapping() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"arap_baljoumapping": [{"app": "ap", "balancefield": "remark", "journalfield": "", "relation": "SUM",
               "formula": "amount*2"}]},
             "steps": [
               {"screen": "ap_baljoumapper", "actions": [
                 {"set": "app", "value": "ar"}, {"set": "app", "value": "ap"}, {"click": "refresh"}]}]}
            """);
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        StringBuilder rows = new StringBuilder();
        // Each grid row holds a display name of the form "name(field)", a journal field, a
        // relation and a formula.
        for (Object row : (List<?>) ((Map<?, ?>) view.get("data")).get("entryentity")) {
            Map<?, ?> map = (Map<?, ?>) row;
            // Fields other data taught the balance type carry no display name of their own: "x(x)".
            if (String.valueOf(map.get("balancedisplayfield")).startsWith(map.get("balancefield") + "(")) {
                continue;
            }
            // The seeded remark keeps its SUM and formula but shows no journal field ("null"), as
            // does endamt. Org, currency and asstacttype map to themselves as DIMENSION, and
            // periodamt sums amount.
            rows.append(map.get("balancedisplayfield")).append(' ').append(map.get("journalfield")).append(' ')
                .append(map.get("relation")).append(' ').append(map.get("formula")).append(';');
        }
        assertEquals("组织(org) org DIMENSION ;币别(currency) currency DIMENSION ;本期金额(periodamt) amount SUM ;"
            + "往来类型(asstacttype) asstacttype DIMENSION ;备注(remark) null SUM amount*2;期末金额(endamt) null SUM ;", rows.toString());
        // The journal field control offers journal fields labelled the same way, amount among
        // them.
        assertTrue(String.valueOf(((Map<?, ?>) view.get("controls")).get("journalfield")).contains("金额(amount)"));
    }
}
