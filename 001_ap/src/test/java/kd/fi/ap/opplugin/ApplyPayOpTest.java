/*
 * Runs named payment-application scenarios through OperateScenarios and checks the ids that
 * succeed, the error messages, and the stored bills afterwards. errors returns the messages as one
 * string with pk and text in reported order. state joins billstatus and paystatus of one loaded
 * bill for short asserts.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The payment application's operations as registered for "ap_payapply". */
class ApplyPayOpTest {

    @Test
    void submitStopsRedRowsThatOutweighTheirPayeeOrTheBillAndRowsAlreadyPaid() {
        List<Map<String, Object>> results = OperateScenarios.run("payapply-submit");
        // PA-001 offsets -30 against 100 of the same supplier; PA-002's supplier 8 has 20 - 40;
        // PA-004's rows of 30 and -30 apply for nothing.
        assertEquals("[1]", successIds(results, 1));
        // The order follows the reports, not the pk. PA-003 fails on a paid row. PA-002 fails
        // naming red row 3, since 20 - 40 gives -20 for its payee. PA-004's 30 and -30 sum to 0,
        // which passes the per-payee rule but fails the total rule.
        assertEquals("[{pk=3, message=entry第1行：分录已付款金额应等于0,请检查!}, "
            + "{pk=2, message=第3行为红字行，同一收款方的申请金额合计不能小于0，请修改。}, "
            + "{pk=4, message=存在红字行的付款申请单，申请金额合计必须大于0，请修改。}]", errors(results, 1));
        DynamicObject submitted = BusinessDataServiceHelper.loadSingle(1L, "ap_payapply");
        assertEquals("B", submitted.getString("billstatus"));
        // It names a source bill type, so it counts as made by the system.
        assertEquals("auto", submitted.getString("billsrctype"));
        // PA-002 failed, so its status stays A while PA-001 moved to B.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "ap_payapply").getString("billstatus"));
    }

    @Test
    void auditCopiesApprovedAmountsAtRateOneAndPushesCollaboratingSupplierRows() {
        List<Map<String, Object>> results = OperateScenarios.run("payapply-audit");
        assertEquals("[1, 2]", successIds(results, 1));
        // PA-003 is stopped by SupplierPayHoldValidator's entry-row message for row 1, with the
        // audit wording.
        assertEquals("[{pk=3, message=单据编号PA-003：第1行收款供应商“Held Ltd”已付款冻结，不允许审核。}]", errors(results, 1));
        DynamicObject atRateOne = BusinessDataServiceHelper.loadSingle(1L, "ap_payapply");
        assertEquals("C", atRateOne.getString("billstatus"));
        // compareTo is used instead of equals, so amounts that differ only in scale still count as
        // equal.
        assertEquals(0, atRateOne.getBigDecimal("aprseleamount").compareTo(atRateOne.getBigDecimal("approvalamount")));
        assertEquals(20, atRateOne.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_approvedseleamt").intValue());
        assertEquals(325, BusinessDataServiceHelper.loadSingle(2L, "ap_payapply").getBigDecimal("aprseleamount").intValue());
        // Only PA-001's row of the collaborating supplier goes to purchase; PA-002 has none.
        DynamicObject[] requests = BusinessDataServiceHelper.load("pur_payapply", null, null);
        assertEquals(1, requests.length);
        DynamicObject requestRow = requests[0].getDynamicObjectCollection("entry").get(0);
        // Source bill number, source row id and amount are joined into one string so one assert
        // checks the pushed row.
        assertEquals("PA-001 11 100", requests[0].getString("srcbillno") + " " + requestRow.getLong("srcentryid") + " "
            + requestRow.getBigDecimal("applyamount").intValue());
    }

    @Test
    void freezeNeedsAnApprovedAmountNotYetLocked() {
        List<Map<String, Object>> results = OperateScenarios.run("payapply-closepay");
        assertEquals("[1]", successIds(results, 1));
        // PA-002 fails because its approved amount less its locked amount is zero.
        assertEquals("[{pk=2, message=明细.核准金额-明细.已锁定金额不等于0的数据才允许冻结！}]", errors(results, 1));
    }

    @Test
    void closePayNeedsAuditedBillsWithoutOpenPayments() {
        List<Map<String, Object>> results = OperateScenarios.run("payapply-closepay");
        // PA-002's payment bill is paid, PA-005's only target is a change bill; PA-004's payment
        // bill is still open.
        assertEquals("[1, 2, 5]", successIds(results, 2));
        // PA-003 is not audited, and PA-004 has an unpaid payment bill, so it keeps status C and
        // Unpaid below.
        assertEquals("[{pk=3, message=只有审核状态的付款申请允许关闭。}, {pk=4, message=存在未付款付款单，不允许关闭付款申请。}]",
            errors(results, 2));
        // A closed bill with nothing to pay reads Norequired, and PA-002, whose payment bill is
        // paid, reads Inpayment.
        assertEquals("D Norequired", state(1L));
        assertEquals("D Inpayment", state(2L));
        assertEquals("C Unpaid", state(4L));
    }

    private static String state(long id) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "ap_payapply");
        return bill.getString("billstatus") + " " + bill.getString("paystatus");
    }
}
