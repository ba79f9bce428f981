package kd.fi.ap.validator;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.ap.opplugin.OperateScenarios;

/** Validators registered on their own: unverify, settlement extension settings, imported bills. */
class RecordSettingImportValidatorTest {

    @Test
    void unverifyIsStoppedWhenARecordOfTheSameSequenceHasAVoucher() {
        // Each test runs the whole scenario again; the second argument of successIds and errors
        // picks the step whose result is read.
        List<Map<String, Object>> results = OperateScenarios.run("records-settings-import");
        assertEquals("[1]", successIds(results, 1));
        // Bill 1 passes, so only records of a sequence holding a voucher stop unverify.
        assertEquals("[{pk=2, message=核销序号6中存在已经生成凭证的核销记录，不允许反核销。}]", errors(results, 1));
    }

    @Test
    void settleExtSettingsKeepToTheFreeColumnsAndNamePaymentMatchFields() {
        List<Map<String, Object>> results = OperateScenarios.run("records-settings-import");
        // Setting 3 leaves a match field empty too, but it is for payables, not payment bills.
        assertEquals("[1, 3]", successIds(results, 2));
        assertEquals("[{pk=2, message=非系统预置的过滤条件配置需要设置匹配属性标识列}, "
            + "{pk=4, message=手工结算列表显示配置分录行数不能超过手工结算列表显示扩展字段的数量 : 10}]", errors(results, 2));
        // Step 3 rejects only setting 2; the limit of 10 extension rows shows up in step 2 alone.
        assertEquals("[{pk=2, message=非系统预置的过滤条件配置需要设置匹配属性标识列}]", errors(results, 3));
    }

    @Test
    void importedPaidBillsMustPrecedeTheStartOfAnOrgStillInitialising() {
        List<Map<String, Object>> results = OperateScenarios.run("records-settings-import");
        assertEquals("[1, 4]", successIds(results, 4));
        // Bill 2 fails twice: a business date equal to the start date is refused as well as a
        // later one, and its row holds both material and expense item.
        assertEquals("[{pk=2, message=业务日期（2025-06-01）不能大于等于启用日期（2025-06-01）}, "
            + "{pk=2, message=第1行分录,物料与费用项目不能同时录入}, "
            + "{pk=3, message=组织【Branch】已经结束初始化，不能导入！}]", errors(results, 4));
    }

    @Test
    void importedPayablesAreCheckedForUnitsDatesAndPlans() {
        // A different scenario from the tests above, so its step numbering starts again.
        List<Map<String, Object>> results = OperateScenarios.run("finapbill-import");
        // AP-005 is entered by hand, so its early date and missing plan are not checked here.
        assertEquals("[1, 5]", successIds(results, 1));
        // AP-003's message shows the org's current date as the JVM prints dates.
        assertEquals("[{pk=2, message=“付款计划”应付金额合计与整单应付金额不一致！}, "
            + "{pk=3, message=单据日期不能小于当前日期(DATE)！}, "
            + "{pk=4, message=第1行分录，计价单位不在物料可用的计量单位范围内。}]",
            errors(results, 1).replaceAll("当前日期\\([^)]*\\)", "当前日期(DATE)"));
    }
}
