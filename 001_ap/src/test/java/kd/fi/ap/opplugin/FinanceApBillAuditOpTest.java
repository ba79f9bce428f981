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
        assertEquals("[1]", successIds(results, 1));
        // AP-002 holds back 200 of 113; AP-003's 452 and AP-009's 113 pass order row 901's 500.
        assertEquals("[{pk=2, message=质保金金额大于整单未结算金额，不允许审核。}, "
            + "{pk=3, message=单据编号AP-003：物料明细第1行，按采购订单查询的财务应付单累计应付金额，超过采购订单价税合计，请检查。}]",
            errors(results, 1));
        DynamicObject audited = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals("C", audited.getString("billstatus"));
        assertEquals(63, audited.getBigDecimal("unsettleamount").intValue());
        DynamicObject[] premium = BusinessDataServiceHelper.load("ap_finapbill", "id,pricetaxtotal",
            new QFilter[] {new QFilter("sourcebillid", "=", 1L), new QFilter("ispremium", "=", Boolean.TRUE)});
        assertEquals(1, premium.length);
        assertEquals("11.3", premium[0].getBigDecimal("pricetaxtotal").toPlainString());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(3L, "ap_finapbill").getString("billstatus"));
    }

    @Test
    void auditSendsTheChangedDeductionFlagToTheInvoiceCloudAfterwards() {
        List<Map<String, Object>> results = OperateScenarios.run("finapbill-audit-ec");
        assertEquals("[1, 2]", successIds(results, 1));
        assertEquals("ApUpdateTaxDeductionECService finished", record(results, "ap_updatetaxdeduction"));
        assertEquals("1", InvoiceCloudServer.invoices().getJSONObject(0).getString("deductionFlag"));
    }

    @Test
    void auditMakesTheInternalPartnersReceivableLinkedFromThePayableOnce() {
        List<Map<String, Object>> results = OperateScenarios.run("finapbill-audit-ec");
        assertEquals("CoordAndPrepaidECService finished", record(results, "ap_coordination_push"));
        DynamicObject[] receivables = BusinessDataServiceHelper.load("ar_finarbill", "org,asstact,relationpay,recamount",
            new QFilter[] {new QFilter("sourcebillid", "=", 2L)});
        assertEquals(1, receivables.length);
        assertEquals("200 9 true 339", receivables[0].getLong("org.id") + " " + receivables[0].getLong("asstact.id") + " "
            + receivables[0].getBoolean("relationpay") + " " + receivables[0].getBigDecimal("recamount").intValue());
        assertEquals(Set.of(receivables[0].getLong("id")),
            BFTrackerServiceHelper.findTargetBills("ap_finapbill", new Long[] {2L}).get("ar_finarbill"));
    }

    /** The service and status of the compensation records of a business, as the scenario's second step shows them. */
    private static String record(List<Map<String, Object>> results, String bizName) {
        return ((List<?>) results.get(1).get("result")).stream().map(row -> (Map<?, ?>) row)
            .filter(row -> bizName.equals(row.get("bizname"))).map(row -> row.get("service") + " " + row.get("status"))
            .distinct().collect(Collectors.joining(", "));
    }
}
