package kd.fi.ap.formplugin.botp.cv;

import static kd.fi.ap.formplugin.botp.cv.PushScenarios.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** Pushing estimated payables to cost estimate bills (convert.ap_busbill.cal_costestimatebill). */
class Busbill2EstimatebillPluginTest {

    @Test
    void estimatesGoToTheAccountingOrgForCostRecordItemsAtTheirInterCostAmount() {
        // value counts steps from 1 but results.get is zero-based, so results.get(1) below reads
        // the same step 2 that value(results, 2, ...) reads.
        List<Map<String, Object>> results = PushScenarios.run("push-busbill");
        // Head office's accounting system keeps its costs in org 200.
        assertEquals("200 200", value(results, 2, "result.0.org") + " " + value(results, 2, "result.0.calorg_id"));
        // BB-001's travel row is no cost-record expense item, so only the freight row comes over.
        assertEquals("1", String.valueOf(((List<?>) ((Map<?, ?>) ((List<?>) results.get(1).get("result")).get(0))
            .get("expenseentity")).size()));
        // The freight row's estimate takes its inter-org cost of 80 for both the amount and the
        // amount with tax.
        assertEquals("80 80", value(results, 2, "result.0.expenseentity.0.estimateamount") + " "
            + value(results, 2, "result.0.expenseentity.0.estimatetaxamount"));
        // BB-002's row has no inter-org cost, so it keeps the converted 30 and 31.8.
        assertEquals("30 31.8", value(results, 2, "result.1.expenseentity.0.estimateamount") + " "
            + value(results, 2, "result.1.expenseentity.0.estimatetaxamount"));
        // Step 3 pushes BB-003, which already has an estimate.
        assertEquals("该单据已生成过费用暂估单不能重复生成", value(results, 3, "error"));
    }

    @Test
    void estimatesNeedAnAccountingSystemOfTheOrgAndARateTable() {
        List<Map<String, Object>> results = PushScenarios.run("push-busbill");
        // Org 300 belongs to no accounting system; BB-005 brings no rate table.
        assertEquals("结算组织匹配不到核算体系，请检查核算体系基础资料", value(results, 4, "error"));
        // Step 5 pushes BB-005, which brings no rate table.
        assertEquals("请在botp规则中配置汇率表字段取值", value(results, 5, "error"));
    }

    /**
     * String.replace matches the scenario text exactly, spacing included; where it finds nothing,
     * the scenario runs as written.
     */
    @Test
    void aPushIsRefusedWhereALaterOfItsBillsHasAnEstimateAlready() throws Exception {
        // The scenario is read here rather than through PushScenarios.run so its step 3 can be
        // edited before the run.
        String scenario;
        try (InputStream in = getClass().getResourceAsStream("/scenarios/push-busbill.json")) {
            scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // BB-003 already has an estimate; pushed after BB-001, which has none.
        List<Map<String, Object>> results = Runner.run(scenario.replace("\"ids\": [3]", "\"ids\": [1, 3]"));
        // The whole push is refused, although BB-001 alone could have been estimated.
        assertEquals("该单据已生成过费用暂估单不能重复生成", value(results, 3, "error"));
    }
}
