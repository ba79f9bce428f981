package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
