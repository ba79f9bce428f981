/*
 * Runs the payable's audit on seeded scenarios and checks both the bills it refuses and what a
 * successful audit leaves in storage. Each test either starts a named scenario through
 * OperateScenarios.run or builds one inline for Runner.run. It then reads results by step index,
 * with index 1 being the audit step as successIds and errors are called with it, and reloads the
 * bills through BusinessDataServiceHelper. The two finapbill-audit-ec tests also read that
 * scenario's second result through record, and the cloud's invoices through InvoiceCloudServer.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.invcloud.InvoiceCloudServer;

/** The financial payable's audit as registered for "ap_finapbill" (finapbill-audit). */
class FinanceApBillAuditOpTest {

    @Test
    void auditSettlesThePrepaymentPushesTheRetentionAndStopsBillsBreakingTheChecks() {
        List<Map<String, Object>> results = OperateScenarios.run("finapbill-audit");
        // Only bill 1 may appear among the audit step's successes; the rest must be refused with
        // exactly the messages below, in this order.
        assertEquals("[1]", successIds(results, 1));
        // AP-002 holds back 200 of 113; AP-003's 452 and AP-009's 113 pass order row 901's 500.
        assertEquals("[{pk=2, message=质保金金额大于整单未结算金额，不允许审核。}, "
            + "{pk=3, message=单据编号AP-003：物料明细第1行，按采购订单查询的财务应付单累计应付金额，超过采购订单价税合计，请检查。}]",
            errors(results, 1));
        DynamicObject audited = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals("C", audited.getString("billstatus"));
        assertEquals(63, audited.getBigDecimal("unsettleamount").intValue());
        // Both filters apply together, so only premium bills whose source is bill 1 are counted.
        DynamicObject[] premium = BusinessDataServiceHelper.load("ap_finapbill", "id,pricetaxtotal",
            new QFilter[] {new QFilter("sourcebillid", "=", 1L), new QFilter("ispremium", "=", Boolean.TRUE)});
        assertEquals(1, premium.length);
        // toPlainString keeps the scale, so a stored 11.30 would print as "11.30" and fail against
        // "11.3".
        assertEquals("11.3", premium[0].getBigDecimal("pricetaxtotal").toPlainString());
        // Refused for the order control, bill 3 keeps the status B it was seeded with.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(3L, "ap_finapbill").getString("billstatus"));
    }

    @Test
    void auditSendsTheChangedDeductionFlagToTheInvoiceCloudAfterwards() {
        List<Map<String, Object>> results = OperateScenarios.run("finapbill-audit-ec");
        assertEquals("[1, 2]", successIds(results, 1));
        // record joins distinct "service status" pairs, so a single pair means every
        // ap_updatetaxdeduction record shares that service and status.
        assertEquals("ApUpdateTaxDeductionECService finished", record(results, "ap_updatetaxdeduction"));
        assertEquals("1", InvoiceCloudServer.invoices().getJSONObject(0).getString("deductionFlag"));
    }

    @Test
    void auditMakesTheInternalPartnersReceivableLinkedFromThePayableOnce() {
        List<Map<String, Object>> results = OperateScenarios.run("finapbill-audit-ec");
        assertEquals("CoordAndPrepaidECService finished", record(results, "ap_coordination_push"));
        // Only receivables whose sourcebillid is payable 2 are loaded, and exactly one is
        // expected.
        DynamicObject[] receivables = BusinessDataServiceHelper.load("ar_finarbill", "org,asstact,relationpay,recamount",
            new QFilter[] {new QFilter("sourcebillid", "=", 2L)});
        assertEquals(1, receivables.length);
        // The four values are joined into one string so that a failure shows all of them at once:
        // org 200, asstact 9, relationpay true and recamount 339.
        assertEquals("200 9 true 339", receivables[0].getLong("org.id") + " " + receivables[0].getLong("asstact.id") + " "
            + receivables[0].getBoolean("relationpay") + " " + receivables[0].getBigDecimal("recamount").intValue());
        // The tracker must list exactly this receivable as payable 2's target of type
        // ar_finarbill.
        assertEquals(Set.of(receivables[0].getLong("id")),
            BFTrackerServiceHelper.findTargetBills("ap_finapbill", new Long[] {2L}).get("ar_finarbill"));
    }

    /** The service and status of the compensation records of a business, as the scenario's second step shows them. */
    private static String record(List<Map<String, Object>> results, String bizName) {
        // Casts each row of the second step's result to a map, keeps the rows whose bizname
        // matches, and joins their distinct "service status" texts with ", ". It returns an empty
        // string when no row matches.
        return ((List<?>) results.get(1).get("result")).stream().map(row -> (Map<?, ?>) row)
            .filter(row -> bizName.equals(row.get("bizname"))).map(row -> row.get("service") + " " + row.get("status"))
            .distinct().collect(Collectors.joining(", "));
    }

    @Test
    void auditSplitsTheSecondRedAdjustBillOfASourceOnWhatTheFirstLeftUnlocked() {
        // %d takes the id and %<d reuses the previous argument. For example, adjust.formatted(7,
        // -150) gives id 7, billno AP-007 and pricetaxtotal -150, and the detail and plan rows
        // repeat the -150.
        String adjust = """
            {"id": %d, "billno": "AP-00%<d", "billstatus": "B", "org": {"$ref": "bos_org", "id": 100}, "billtypeid": {"$ref": "bd_billtype", "id": 11},
             "sourcebilltype": "ap_finapbill", "basecurrency": {"$ref": "bd_currency", "id": 1}, "pricetaxtotal": %d,
             "detailentry": [{"e_sourcebillid": 5, "e_pricetaxtotal": %<d}], "planentity": [{"planpricetax": %<d, "planpricetaxloc": %<d}]}""";
        // AP-005 has two plan rows whose unplanlockamt equals their planpricetax, 100 and 200. The
        // two %s insert the adjust bills 6 and 7, and a single step audits them in that order.
        List<Map<String, Object>> results = kd.bos.host.Runner.run("""
            {"user": 1, "org": 100, "data": {
              "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
              "bos_appparameter": [{"appid": "+HKZHSKFXOX", "org": 100, "name": "ap_003", "value": 2}],
              "ap_init": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "startdate": "2026-01-01", "isfinishinit": true}],
              "bd_currency": [{"id": 1, "number": "CNY", "name": "RMB", "amtprecision": 2}],
              "bd_billtype": [{"id": 11, "number": "ApFin_borr_BT_S", "name": "Adjust payable"}],
              "ap_finapbill": [{"id": 5, "billno": "AP-005", "billstatus": "C", "org": {"$ref": "bos_org", "id": 100}, "pricetaxtotal": 300,
                "planentity": [{"id": 51, "planpricetax": 100, "unplanlockamt": 100}, {"id": 52, "planpricetax": 200, "unplanlockamt": 200}]},
              %s, %s]},
             "steps": [{"operate": "audit", "entity": "ap_finapbill", "ids": [6, 7]}]}
            """.formatted(adjust.formatted(6, -80), adjust.formatted(7, -150)));
        // Both adjust bills must pass before bill 7's split plan rows are read.
        assertEquals("[6, 7]", successIds(results, 1));
        // AP-006 takes 80 of plan row 51's 100, so AP-007 takes the 20 left there and 130 of row 52.
        assertEquals("[-20 51, -130 52]", BusinessDataServiceHelper.loadSingle(7L, "ap_finapbill").getDynamicObjectCollection("planentity")
            .stream().map(plan -> plan.getBigDecimal("planpricetax").intValue() + " " + plan.getLong("p_sourcebillentryid")).toList().toString());
    }
}
