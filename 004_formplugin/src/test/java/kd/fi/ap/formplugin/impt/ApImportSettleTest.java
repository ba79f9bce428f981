/*
 * Runs the settlement import scenarios and reads the import log and the stored bills of their
 * steps. A refusal of a single row carries that row's number. A refusal reported on row 0 rejects
 * the whole import, so such a step stores nothing, not even its valid rows.
 */
package kd.fi.ap.formplugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The settlement import (ApImportSettle), through the host's import step as registered. */
class ApImportSettleTest {

    @Test
    void storesTheSettlementNumberedByItsRuleAndRefusesTheOneWithoutOrgAndTheOneWithAnUnknownRelation() {
        List<Map<String, Object>> results = ImportScenarios.run("import-settle");
        assertEquals(List.of("2: 结算组织是必录项，请检查。", "3: 结算关系不存在，不允许引入。"), ImportScenarios.refused(results, 1));
        List<Map<String, Object>> stored = ImportScenarios.stored(results, 1);
        assertEquals(1, stored.size());
        // The bill number comes from the numbering rule rather than the imported row, while the
        // batch number is kept as imported.
        assertEquals("SI000001", stored.get(0).get("billno"));
        assertEquals("B-01", stored.get(0).get("batchnumber"));
    }

    @Test
    void refusesTheWholeImportForMixedOrTakenBatchNumbersAndRowsWithZeroAmounts() {
        List<Map<String, Object>> results = ImportScenarios.run("import-settle-rules");
        // Row 0 refusals stand for the whole import: step 1 mixes batch numbers, and step 2 reuses
        // one that is already stored.
        assertEquals(List.of("0: 引入数据批次号必须一致。"), ImportScenarios.refused(results, 1));
        assertEquals(List.of("0: 引入结算批号已存在，请检查。"), ImportScenarios.refused(results, 2));
        assertEquals(List.of("1: 辅方本次结算金额必须录入且不为0，请检查。", "2: 主方本次结算金额必须录入且不为0，请检查。"),
            ImportScenarios.refused(results, 3));
        // Step 1's whole-import refusal leaves its stored list empty.
        assertEquals(List.of(), ImportScenarios.stored(results, 1));
    }
}
