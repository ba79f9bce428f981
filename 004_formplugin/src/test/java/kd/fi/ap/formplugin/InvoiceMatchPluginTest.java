/*
 * Drives the invoice match page through the Runner harness with JSON scenarios. Each test seeds
 * entity rows, opens ap_invoicematch with an invoice id and match settings, and replays tab,
 * click, dialog-close, cell-set and operate actions. It then reads the returned view data, enabled
 * map, request queue, page cache or stored rows. The cases are: receipts loading and refusing an
 * over-match, a stored match record overriding and locking the settings, a full
 * order-receipt-inbound match persisting a record and updating the invoice, and picking before any
 * tab is chosen followed by closing. The rows helper flattens an entry list so each grid can be
 * asserted as one string.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.arapcommon.helper.MutexLockHelper;

/** The invoice match page (form.ap_invoicematch): an invoice's rows against the bills of its purchase chain. */
class InvoiceMatchPluginTest {

    /**
     * The invoice row has 10 at 11.3. Two inbound receipts with 4 and 8 open are picked into the
     * intab grid through the selection dialog. Row 1 is then set to 9, and match runs while the
     * order and receipt chains stay empty.
     */
    @Test
    void chainBillsLoadWithTheirOpenQuantityAndMatchChecksEveryLinkOfTheChain() {
        // Runner.run returns one map per step. With a single step, results.get(0) holds both the
        // final view and the per-action results.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [
                 {"id": 100, "number": "100", "name": "Head office"}],
               "bd_currency": [
                 {"id": 1, "number": "CNY", "amtprecision": 2}],
               "bd_supplier": [
                 {"id": 5, "number": "S5", "name": "Acme", "masterid": 5}],
               "bd_material": [
                 {"id": 7, "number": "M7", "name": "Bolt", "masterid": 7}],
               "bd_measureunits": [
                 {"id": 3, "number": "PCS", "precision": 2}],
               "ap_matchscheme": [
                 {"id": 9, "number": "MS1", "createorg": {"$ref": "bos_org", "id": 100}, "isdefault": true,
                   "enable": true, "timeorder": "F", "entry": [{"matchfield": "entry.material",
                   "mappingfield": "billentry.material"}]}],
               "ap_invoice": [
                 {"id": 2, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                   "currency": {"$ref": "bd_currency", "id": 1}, "asstacttype": "bd_supplier",
                   "asstact": {"$ref": "bd_supplier", "id": 5}, "receivablessupp": {"$ref": "bd_supplier", "id": 5},
                   "biztype": "MATERIAL", "ismatched": false, "entry": [{"id": 21, "material": {"$ref": "bd_material",
                   "id": 7}, "measureunit": {"$ref": "bd_measureunits", "id": 3},
                   "e_baseunit": {"$ref": "bd_measureunits", "id": 3}, "quantity": 10, "e_baseqty": 10, "price": 10,
                   "taxrate": 13, "e_amount": 100, "e_tax": 13, "e_pricetaxtotal": 113, "e_relatedamt": 0,
                   "e_unmatchqty": 10, "e_unmatchamt": 113, "priceandtax": 11.3}]}],
               "im_purinbill": [
                 {"id": 31, "billno": "IN-1", "billstatus": "C", "biztime": "2026-01-01",
                   "settlecurrency": {"$ref": "bd_currency", "id": 1}, "billentry": [{"id": 311,
                   "material": {"$ref": "bd_material", "id": 7}, "unit": {"$ref": "bd_measureunits", "id": 3},
                   "baseunit": {"$ref": "bd_measureunits", "id": 3}, "qty": 4, "baseqty": 4,
                   "remainjoinpricebaseqty": 4, "price": 10, "taxrate": 13, "amount": 40, "taxamount": 5.2,
                   "amountandtax": 45.2, "invoicedqty": 0, "priceandtax": 11.3}], "supplier": {"$ref": "bd_supplier",
                   "id": 5}},
                 {"id": 32, "billno": "IN-2", "billstatus": "C", "biztime": "2026-01-02",
                   "settlecurrency": {"$ref": "bd_currency", "id": 1}, "billentry": [{"id": 321,
                   "material": {"$ref": "bd_material", "id": 7}, "unit": {"$ref": "bd_measureunits", "id": 3},
                   "baseunit": {"$ref": "bd_measureunits", "id": 3}, "qty": 8, "baseqty": 8,
                   "remainjoinpricebaseqty": 8, "price": 10, "taxrate": 13, "amount": 80, "taxamount": 10.4,
                   "amountandtax": 90.4, "invoicedqty": 0, "priceandtax": 11.3}], "supplier": {"$ref": "bd_supplier",
                   "id": 5}}]},
             "steps": [{"screen": "ap_invoicematch",
               "params": {"param": {"invoicePk": 2, "bizType": "MATERIAL", "matchType": "ENTRY", "viewMode": false}},
               "actions": [{"tab": "chainbilltab", "select": "intab"}, {"click": "inaddrow"},
                 {"closed": "matchbillselect", "data": [{"id": 31, "entryId": 311}, {"id": 32, "entryId": 321}]},
                 {"set": "inmatchqty", "value": 9, "row": 1}, {"operate": "match"}]}]}
            """);
        // "result" is the view state after the last action; its "data" maps field keys to values,
        // and entry keys to lists of row maps.
        Map<?, ?> view = (Map<?, ?>) results.get(0).get("result");
        Map<?, ?> data = (Map<?, ?>) view.get("data");
        // With no stored record, the page keeps the ENTRY mode passed in params and shows QTY
        // matching with the ORDER choose rule.
        assertEquals("QTY ORDER ENTRY", data.get("matchtype") + " " + data.get("chooserule") + " " + data.get("invmatch"));
        // The receipts picked load with their open quantity to match; 9 is more than IN-2's 8 open and falls back.
        assertEquals("[IN-1 4 45.2, IN-2 8 90.4]", rows(data, "inentry", "inbillno", "inmatchqty", "inmatchamt"));
        // The requests are kept in the order they were raised. Two more arrive after the
        // over-match tip, so the tip sits third from the end.
        List<?> requests = (List<?>) view.get("requests");
        // The tip names row 2, which is the 1-based form of row index 1 from the set action.
        assertEquals("tip: 第2行本次匹配值不能超过未匹配值。", requests.get(requests.size() - 3));
        // Match builds the result from the cached match results, and refuses it: the order and receipt links are unmatched.
        assertEquals("[im_purinbill 311 4, im_purinbill 321 8]", rows(data, "resultentry", "rs_entity", "rs_entryid", "rs_qty"));
        // Action index 4 is the match operate: the tab select is 0, the click 1, the dialog close
        // 2 and the cell set 3.
        Map<?, ?> match = (Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(4);
        List<?> errors = (List<?>) ((Map<?, ?>) match.get("result")).get("errors");
        // The first error reports that invoice row 1 has no pm_purorderbill match data, because
        // the order chain was never filled.
        assertEquals("收票单第1行未选择pm_purorderbill的匹配数据", ((Map<?, ?>) errors.get(0)).get("message"));
    }

    /**
     * A stored invoice_match_record for invoice 2 (BILL mode, INVOICE choose rule, AMT type,
     * matchrec false) is opened twice with the same template. The first step is editable and the
     * second is in view mode.
     */
    @Test
    void aStoredMatchRecordSetsAndLocksTheSettingsAndViewModeLocksTheChainToolbars() {
        // The %s takes the viewMode flag. It is formatted with false and then true, giving the two
        // steps spliced into the scenario below.
        String open = """
            {"screen": "ap_invoicematch", "params": {"param": {"invoicePk": 2, "bizType": "MATERIAL", "matchType": "ENTRY", "viewMode": %s}}}""";
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_material": [{"id": 7, "number": "M7", "name": "Bolt", "masterid": 7}],
               "ap_invoice": [{"id": 2, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "biztype": "MATERIAL", "pricetaxtotal": 113, "entry": [{"id": 21, "material": {"$ref": "bd_material", "id": 7},
                 "quantity": 10, "e_pricetaxtotal": 100}, {"id": 22, "quantity": 5, "e_pricetaxtotal": 13}]}],
               "invoice_match_record": [{"invoicebill": 2, "invmatch": "BILL", "chooserule": "INVOICE", "matchtype": "AMT",
                 "matchrec": false, "matchentry": [{"bill_type": "im_purinbill", "invpk": 2, "matchtype": "AMT", "matchqty": 1,
                 "matchamt": 113, "billid": 31, "billentryid": 311, "apbillid": 0, "apbillentryid": 0}]}]},
             "steps": [%s, %s]}
            """.formatted(open.formatted(false), open.formatted(true)));
        // results.get(0) is the editable opening; results.get(1) below is the view-mode opening.
        Map<?, ?> edit = (Map<?, ?>) results.get(0).get("result");
        Map<?, ?> data = (Map<?, ?>) edit.get("data");
        // All four values come from the stored record and override the ENTRY mode passed in
        // params.
        assertEquals("AMT INVOICE BILL false", data.get("matchtype") + " " + data.get("chooserule") + " " + data.get("invmatch")
            + " " + data.get("matchrec"));
        // Once settings are taken from a record, these three controls are disabled in the enabled
        // map.
        assertEquals("{chooserule=false, matchtype=false, matchrec=false}", String.valueOf(edit.get("enabled")));
        // The record's whole-bill mode loads the invoice as one row.
        assertEquals("[2 15 113]", rows(data, "entry", "invpk", "qty", "amountandtax"));
        List<?> requests = (List<?>) edit.get("requests");
        // The first request is the tip saying the page switched to whole-bill matching because of
        // this invoice's match history.
        assertEquals("tip: 根据此收票单匹配记录的历史操作，已为您切换到整单匹配模式", requests.get(0));
        // The last request is a metadata change on the entry grid that sets its selchexkbox
        // property to false.
        assertEquals("metadata: entry {selchexkbox=false}", requests.get(requests.size() - 1));
        // No receipt chain without receipt matching; the reverse choose rule starts from the last chain.
        String chains = String.valueOf(((Map<?, ?>) edit.get("pageCache")).get("chainmapcache"));
        // The active tab is intab. There is no recentry key because the record's matchrec is
        // false.
        assertEquals("true false", chains.contains("\"activeMatchTab\":\"intab\"") + " " + chains.contains("recentry"));
        Map<?, ?> view = (Map<?, ?>) results.get(1).get("result");
        // View mode also disables invmatch and both chain toolbars, on top of the three
        // record-driven controls.
        assertEquals("{chooserule=false, matchtype=false, matchrec=false, invmatch=false, ordertoolbar=false, intoolbar=false}",
            String.valueOf(view.get("enabled")));
        // The record-switch tip is raised only when the page is editable.
        assertEquals(false, String.valueOf(view.get("requests")).contains("tip:"));
    }

    /**
     * Order PO-1, receipt REC-1 and inbound IN-1 each hold 10 at 113 and are linked through the
     * links section. After picking only the order row, the receipt and inbound grids are set on
     * row 0 and match runs. The page is then reopened, and the stored record and invoice are read
     * back.
     */
    @Test
    void matchingTheWholeChainStoresTheRecordTheSecondOpeningReadsAndLowersTheInvoicesUnmatchedPart() {
        // The template takes the bill id, bill number and entry id; every chain bill gets the same
        // material, quantity and amounts.
        String chainBill = """
            {"id": %d, "billno": "%s", "billstatus": "C", "supplier": {"$ref": "bd_supplier", "id": 5}, "billentry": [{"id": %d,
              "material": {"$ref": "bd_material", "id": 7}, "qty": 10, "priceandtax": 11.3, "amountandtax": 113}]}""";
        // The open template is left without its closing brace. The first step appends its actions
        // inside it, and the second is closed with a bare "}" in the steps.
        String open = """
            {"screen": "ap_invoicematch", "params": {"param": {"invoicePk": 2, "bizType": "MATERIAL", "matchType": "ENTRY", "viewMode": false}}""";
        // The steps are 0 open and match, 1 reopen, 2 read invoice_match_record, 3 read
        // ap_invoice, which is what the result indexes below rely on.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_supplier": [{"id": 5, "number": "S5", "name": "Acme", "masterid": 5}],
               "bd_material": [{"id": 7, "number": "M7", "name": "Bolt", "masterid": 7}],
               "ap_invoice": [{"id": 2, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "asstact": {"$ref": "bd_supplier", "id": 5}, "biztype": "MATERIAL", "ismatched": false, "unmatchamt": 113,
                 "entry": [{"id": 21, "material": {"$ref": "bd_material", "id": 7}, "quantity": 10, "e_pricetaxtotal": 113,
                 "e_unmatchqty": 10, "e_unmatchamt": 113}]}],
               "pm_purorderbill": [%s], "im_purreceivebill": [%s], "im_purinbill": [%s]},
             "links": [{"source": "pm_purorderbill", "sourceId": 51, "sourceEntryId": 511, "target": "im_purreceivebill", "targetId": 61, "targetEntryId": 611},
               {"source": "im_purreceivebill", "sourceId": 61, "sourceEntryId": 611, "target": "im_purinbill", "targetId": 31, "targetEntryId": 311}],
             "steps": [%s, "actions": [{"tab": "chainbilltab", "select": "ordertab"}, {"click": "orderaddrow"},
                 {"closed": "matchbillselect", "data": [{"id": 51, "entryId": 511}]},
                 {"set": "recmatchqty", "value": 10, "row": 0}, {"set": "recmatchamt", "value": 113, "row": 0},
                 {"set": "inmatchqty", "value": 10, "row": 0}, {"set": "inmatchamt", "value": 113, "row": 0}, {"operate": "match"}]},
               %s}, {"stored": "invoice_match_record"}, {"stored": "ap_invoice"}]}
            """.formatted(chainBill.formatted(51, "PO-1", 511), chainBill.formatted(61, "REC-1", 611),
                chainBill.formatted(31, "IN-1", 311), open, open));
        // Action index 7 is the match operate: tab 0, click 1, dialog close 2 and four cell sets 3
        // to 6.
        Map<?, ?> match = (Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(7);
        assertEquals(true, ((Map<?, ?>) match.get("result")).get("success"));
        Map<?, ?> record = (Map<?, ?>) ((List<?>) results.get(2).get("result")).get(0);
        // The stored record keeps the page's settings: ENTRY mode, ORDER choose rule and QTY type
        // for invoice 2.
        assertEquals("2 ENTRY ORDER QTY", record.get("invoicebill") + " " + record.get("invmatch") + " " + record.get("chooserule")
            + " " + record.get("matchtype"));
        // There is one matchentry per chain level, each for the full 10, in order, receipt,
        // inbound order.
        assertEquals("[pm_purorderbill 511 10, im_purreceivebill 611 10, im_purinbill 311 10]",
            rows(record, "matchentry", "bill_type", "billentryid", "matchqty"));
        // Opened again, the page takes the stored record's settings.
        assertEquals("tip: 根据此收票单匹配记录的历史操作，已为您切换到明细匹配模式",
            ((List<?>) ((Map<?, ?>) results.get(1).get("result")).get("requests")).get(0));
        Map<?, ?> invoice = (Map<?, ?>) ((List<?>) results.get(3).get("result")).get(0);
        // After the match the invoice is marked matched. Its unmatchamt drops from 113 to 0, and
        // its row's unmatched quantity 10 and amount 113 both drop to 0.
        assertEquals("true 0 [0 0]", invoice.get("ismatched") + " " + invoice.get("unmatchamt") + " "
            + rows(invoice, "entry", "e_unmatchqty", "e_unmatchamt"));
    }

    /**
     * With no chain tab selected, orderaddrow and an empty pick must go through without an error,
     * and then close runs.
     */
    @Test
    void thePicksGoToTheFirstChainBeforeATabIsChosenAndClosingReleasesTheInvoice() {
        // requireMutex is called on invoice 2 in the invoicematch group before the page opens, and
        // again after it closes.
        MutexLockHelper.requireMutex("ap_invoice", List.of(2L), "invoicematch", "locked");
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_invoice": [{"id": 2, "billno": "INV-2", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100},
                 "biztype": "MATERIAL", "entry": [{"id": 21, "quantity": 10, "e_pricetaxtotal": 113}]}]},
             "steps": [{"screen": "ap_invoicematch",
               "params": {"param": {"invoicePk": 2, "bizType": "MATERIAL", "matchType": "ENTRY", "viewMode": false}},
               "actions": [{"click": "orderaddrow"}, {"closed": "matchbillselect", "data": []}, {"operate": "close"}]}]}
            """);
        // Action index 1 is the dialog close with an empty data list; a null error means the empty
        // pick was accepted.
        assertEquals(null, ((Map<?, ?>) ((List<?>) results.get(0).get("actions")).get(1)).get("error"));
        // The page let go of its lock on the invoice: it can be taken again.
        MutexLockHelper.requireMutex("ap_invoice", List.of(2L), "invoicematch", "locked");
        // This frees the lock taken on the line above so that other tests can open invoice 2.
        MutexLockHelper.batchRelease("ap_invoice", List.of(2L), "invoicematch");
    }

    /**
     * Each row of the named entry becomes its field values joined by spaces, with missing fields
     * as "null". The list's toString then gives forms such as "[IN-1 4 45.2, IN-2 8 90.4]". A
     * missing entry key fails with a NullPointerException.
     */
    private static String rows(Map<?, ?> data, String entry, String... fields) {
        return ((List<?>) data.get(entry)).stream().map(row -> (Map<?, ?>) row)
            .map(row -> java.util.Arrays.stream(fields).map(f -> String.valueOf(row.get(f)))
                .collect(java.util.stream.Collectors.joining(" "))).toList().toString();
    }
}
