package kd.fi.ap.validator;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.OperateScenarios;

/**
 * The business payable's checks as registered for "ap_busbill": the import check on save, the
 * amount check on submit, and the payment-security controls its "arap_execcontrol" settings plug
 * into submit and audit (purchase order row 901 allows 1000, row 902 allows 300; BUS-001 holds 678
 * of row 901 already).
 */
class BusApBillOperationsTest {

    @Test
    void saveSubmitAndAuditStopTheBillsThatBreakTheirChecks() {
        List<Map<String, Object>> results = OperateScenarios.run("busbill-operations");
        // Save: BUS-008 takes the default settlement type; BUS-007 is dated before the current
        // date, BUS-009 names a disabled settlement type.
        assertEquals("[8]", successIds(results, 1));
        // The message carries the current date, so only its start and end are compared.
        assertTrue(errors(results, 1).startsWith("[{pk=7, message=业务日期不能小于当前日期("), errors(results, 1));
        assertTrue(errors(results, 1).endsWith("{pk=9, message=单据结算方式状态为禁用,请检查！}]"), errors(results, 1));
        // BUS-008 saved without a settlement type and took the default, id 2.
        assertEquals(2L, bill(8).getLong("settlementtype.id"));
        // Submit: BUS-002 brings row 901 to 904; BUS-004's row is not fully uninvoiced.
        assertEquals("[2]", successIds(results, 2));
        // A bill can fail twice, once for the row and once for the header totals.
        assertEquals("[{pk=4, message=entry第1行：未开票金额与应付金额不相等,请检查!}, "
            + "{pk=4, message=表头未开票金额与表头应付金额不相等,请检查!}]", errors(results, 2));
        assertEquals("B", bill(2).getString("billstatus"));
        // BUS-003 would bring row 901 to 1186.5: the control refuses the submit.
        assertEquals("[{pk=3, message=单据编号BUS-003：物料明细第1行，按采购订单查询的暂估应付单累计应付金额，超过采购订单价税合计，请检查。}]",
            errors(results, 3));
        // A bill refused by the control stays saved.
        assertEquals("A", bill(3).getString("billstatus"));
        // Audit: BUS-005 keeps row 901 at 960.5; BUS-006 alone is 339 against row 902's 300.
        assertEquals("[5]", successIds(results, 4));
        assertEquals("[{pk=6, message=单据编号BUS-006：物料明细第1行，按采购订单查询的暂估应付单累计应付金额，超过采购订单价税合计，请检查。}]",
            errors(results, 4));
        // Only the audited bill reaches C.
        assertEquals("C", bill(5).getString("billstatus"));
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_busbill");
    }
}
