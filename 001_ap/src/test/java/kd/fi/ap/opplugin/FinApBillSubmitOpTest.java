package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The financial payable's submit as registered for "ap_finapbill" (finapbill-submit): the org
 * settles on submit (ap_016), its other parameters have their defaults, and the amount over
 * purchase order row 901 (500) is controlled.
 */
class FinApBillSubmitOpTest {

    /**
     * Bill 1 is the only one that gets through the first step; every other bill is stopped by one
     * of the checks listed below.
     */
    @Test
    void submitSettlesThePrepaymentRowsAndStopsBillsBreakingTheChecks() {
        List<Map<String, Object>> results = OperateScenarios.run("finapbill-submit");
        assertEquals("[1]", successIds(results, 1));
        // AP-007's plan row falls due after the bill; AP-003's prepayment rows settle more than 113
        // less its retention of 20; AP-004 has locked 5 already; AP-006 is a penalty adjustment with
        // positive amounts; AP-002's supplier is held.
        assertEquals("[{pk=7, message=计划行到期日不能大于表头到期日。}, "
            + "{pk=3, message=预付行本次结算金额合计100大于可结算金额93（应付金额减去质保金金额），请修改后提交。}, "
            + "{pk=4, message=detailentry第1行：已锁定金额应等于0,请检查!}, "
            + "{pk=6, message=分录行1，调整类型为扣罚款，金额、税额必须为负数，请修改！}, "
            + "{pk=6, message=调整类型为扣罚款，应付金额必须为负数，请修改！}, "
            + "{pk=2, message=单据编号AP-002：结算供应商“Held Ltd”已付款冻结，不允许提交。}]", errors(results, 1));
        DynamicObject submitted = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(7L, submitted.getLong("receivingsupplierid.id"));
        // AP-001 settles 60 with the paid bill its prepayment row names.
        assertEquals(53, submitted.getBigDecimal("unsettleamount").intValue());
        // Once bill 1 has settled against it, the first entry row of paid bill 50 is left with 20
        // unsettled.
        assertEquals(20, BusinessDataServiceHelper.loadSingle(50L, "ap_paidbill")
            .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt").intValue());
        // Exactly one settle record names bill 1 as its main bill, so the settlement is written
        // only once.
        assertEquals(1, QueryServiceHelper.query("ap_settlerecord", "id",
            new QFilter[] {new QFilter("mainbillid", "=", 1L)}).size());
        // AP-002 stays saved because the held supplier stops its submit.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "ap_finapbill").getString("billstatus"));
        // AP-005's 452 on top of AP-001's 113 passes the order row's 500: the control refuses the submit.
        assertEquals("[{pk=5, message=单据编号AP-005：物料明细第1行，按采购订单查询的财务应付单累计应付金额，超过采购订单价税合计，请检查。}]",
            errors(results, 2));
        // AP-005 is refused by the amount control and is left saved as well.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(5L, "ap_finapbill").getString("billstatus"));
    }

    @Test
    void withoutTheForcedAmountCheckTheOldOneStopsTheBillWithItsOwnMessage() throws IOException {
        String scenario;
        // The scenario is read from the test classpath. If the file is missing,
        // getResourceAsStream returns null and readAllBytes throws.
        try (InputStream in = getClass().getResourceAsStream("/scenarios/finapbill-submit.json")) {
            scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // This splices the config row in as the first entity of the data object, which turns
        // forceValidateAmt off. The file's text must match "data": { exactly; otherwise nothing is
        // replaced and the forced check stays on.
        List<Map<String, Object>> results = Runner.run(scenario.replace("\"data\": {",
            "\"data\": {\"arap_stdconfig\": [{\"id\": 1, \"key\": \"forceValidateAmt\", \"value\": \"false\"}],"));
        assertEquals("[1]", successIds(results, 1));
        // Only the tail is compared. With the forced check off, AP-004 is stopped by the older
        // check, whose message has a comma after the row number. The full list is passed as the
        // failure message.
        assertTrue(errors(results, 1).endsWith(", {pk=4, message=detailentry第1行,已锁定金额应等于0,请检查!}]"),
            errors(results, 1));
    }
}
