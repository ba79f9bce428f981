package kd.fi.ap.validator;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.OperateScenarios;

/** The validators registered on the payment application's unaudit and its change bill's audit. */
class ApplyPayValidatorTest {

    @Test
    void changeAuditStopsRowsDrawnFromPaidOrLockedApplicationRows() {
        // Both tests run the same scenario: step 1 audits the change bills and step 2 unaudits the
        // applications.
        List<Map<String, Object>> results = OperateScenarios.run("payapply-unaudit-change");
        // CH-2 changes PA-002's rows 22 (free) and 21 (paid 20); CH-3 changes PA-003's locked row.
        assertEquals("[81]", successIds(results, 1));
        // One blocked row refuses the whole change bill. CH-2 is stopped by row 21 even though row
        // 22 is free.
        assertEquals("[{pk=82, message=即将变更的明细行下游存在在途或已付款的付款单，不允许变更。}, "
            + "{pk=83, message=即将变更的明细行下游存在在途或已付款的付款单，不允许变更。}]", errors(results, 1));
        // Only the bill that passed reaches C; the refused CH-2 stays submitted.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(81L, "ap_payapplychange").getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(82L, "ap_payapplychange").getString("billstatus"));
    }

    @Test
    void unauditIsStoppedOnlyByTargetsOtherThanPaymentsAndChanges() {
        List<Map<String, Object>> results = OperateScenarios.run("payapply-unaudit-change");
        // Change bills and payment bills downstream do not block unaudit; PA-004's payable does.
        assertEquals("[1, 2, 3]", successIds(results, 2));
        assertEquals("[{pk=4, message=已生成下游单据，不能进行反审核操作！}]", errors(results, 2));
        // The unaudited application goes back to B, and the blocked PA-004 stays C.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(3L, "ap_payapply").getString("billstatus"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(4L, "ap_payapply").getString("billstatus"));
    }

    @Test
    void changeAuditChecksTheTracedRowsOfABillWithAnAddedRow() {
        // The change bill has two rows, and only row 852 is linked back to PA-005's row 51, which
        // has 20 paid.
        List<Map<String, Object>> results = kd.bos.host.Runner.run("""
            {"user": 1, "org": 100,
             "data": {"ap_payapply": [{"id": 5, "billno": "PA-005", "billstatus": "C", "entry": [{"id": 51, "e_approvedamt": 50, "e_paidamt": 20}]}],
                      "ap_payapplychange": [{"id": 85, "billno": "CH-5", "billstatus": "B", "entry": [{"id": 851}, {"id": 852}]}]},
             "links": [{"source": "ap_payapply", "sourceId": 5, "sourceEntryId": 51, "target": "ap_payapplychange", "targetId": 85, "targetEntryId": 852}],
             "steps": [{"operate": "audit", "entity": "ap_payapplychange", "ids": [85]}]}
            """);
        // Row 851 was added on the change bill and has no source; row 852 comes from a paid application row.
        assertEquals("[{pk=85, message=即将变更的明细行下游存在在途或已付款的付款单，不允许变更。}]", errors(results, 1));
        // The refused change bill stays submitted.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(85L, "ap_payapplychange").getString("billstatus"));
    }
}
