package kd.fi.ap.validator;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.OperateScenarios;

/**
 * The financial payable's checks as registered for their operations (finapbill-checks): transfer by
 * row and whole bill, invoice release, reverse audit, invoice difference adjustment, and the
 * purchase invoice's amount check on submit, and the withdrawal of a payable whose collected invoice is
 * assigned to a payable.
 */
class FinApBillChecksTest {

    @Test
    void eachOperationStopsOnlyTheBillsBreakingItsCheck() {
        // Seven steps, in order: transfer by row, transfer of the whole bill, invoice release,
        // reverse audit, difference adjustment, purchase invoice submit, withdrawal.
        List<Map<String, Object>> results = OperateScenarios.run("finapbill-checks");
        assertEquals("[1]", successIds(results, 1));
        // AP-2 is stopped by its settlement status and AP-3 by its row's unlocked amount.
        assertEquals("[{pk=2, message=结算状态不等于全部结算,才可以进行转付处理。}, {pk=3, message=明细行未锁定金额不为0，才可进行转付。}]",
            errors(results, 1));
        // The whole-bill transfer applies only the unlocked-amount check, so AP-2 passes here.
        assertEquals("[1]", successIds(results, 2));
        assertEquals("[{pk=3, message=明细行未锁定金额不为0，才可进行转付。}]", errors(results, 2));
        assertEquals("[5]", successIds(results, 3));
        assertEquals("[{pk=6, message=没有指定发票，无需取消指定。}]", errors(results, 3));
        assertEquals("[7]", successIds(results, 4));
        assertEquals("[{pk=8, message=已被收票单指定，请先从收票单处取消指定！}]", errors(results, 4));
        // The reverse-audited AP-7 returns to B, and the refused AP-8 stays C.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(7L, "ap_finapbill").getString("billstatus"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(8L, "ap_finapbill").getString("billstatus"));
        // AP-010's invoice is 0.5 off, within the tolerance of 1; AP-011 has settled 20.
        assertEquals("[10]", successIds(results, 5));
        assertEquals("[{pk=11, message=应付单已结算，无法调差。}]", errors(results, 5));
        assertEquals("[21]", successIds(results, 6));
        // Bill 22 fails once for its row and once for its header.
        assertEquals("[{pk=22, message=entry第1行：金额(本位币)不应等于0,请检查!}, {pk=22, message=金额(本位币)不应等于0,请检查!}]",
            errors(results, 6));
        assertEquals("[32]", successIds(results, 7));
        // Withdrawing 31 is refused because its collected invoice cannot be unaudited while it is
        // assigned. 32 goes back to A.
        assertEquals("[{pk=31, message=撤销失败。由于发票代码0310，发票号码0091的收票单撤销失败：已指定应付不能反审核，请先取消指定}]",
            errors(results, 7));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(32L, "ap_finapbill").getString("billstatus"));
    }
}
