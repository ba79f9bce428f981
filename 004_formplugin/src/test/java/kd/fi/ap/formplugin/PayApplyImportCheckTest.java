package kd.fi.ap.formplugin;

import static kd.fi.ap.formplugin.impt.ImportScenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.ap.formplugin.impt.ImportScenarios;

/** The payment application's import (PayApplyImportCheck with ApplyPayBillImportHelper), through the host's import step as registered. */
class PayApplyImportCheckTest {

    @Test
    void storesTheApplicationUnderItsSettleOrgWithApprovedAmountsAndRefusesTheOneWithoutApplyAmount() {
        List<Map<String, Object>> results = ImportScenarios.run("import-payapply");
        assertEquals(List.of("2: 分录第1行：申请金额不允许为0！"), ImportScenarios.refused(results, 1));
        Map<String, Object> bill = ImportScenarios.stored(results, 1).get(0);
        assertEquals(100L, ((Number) bill.get("org")).longValue());
        assertNull(bill.get("sourcebillid"));
        assertNull(row(bill, "entry", 0).get("lockedamt"));
        assertEquals("200", String.valueOf(row(bill, "entry", 0).get("e_approvedamt")));
        assertEquals("300", String.valueOf(bill.get("applyamount")));
        assertEquals("280", String.valueOf(bill.get("approvalamount")));
    }

    @Test
    void refusesApplyAmountsBeyondOrAgainstThePayAmountAndAnOverrideChangingTheSourcesPayAmount() {
        List<Map<String, Object>> results = ImportScenarios.run("import-payapply-rules");
        assertEquals(List.of("1: 分录第1行：申请金额应>0且≤应付金额！", "2: 分录第1行：应付金额、申请金额需方向相同！"),
            ImportScenarios.refused(results, 1));
        assertEquals("-80", String.valueOf(ImportScenarios.stored(results, 1).get(0).get("applyamount")));
        assertEquals(List.of("1: 更新引入存在源单时引入应付金额和源单不等！", "2: 目标单据不存在或目标单据不唯一！"),
            ImportScenarios.refused(results, 2));
    }

    @Test
    void anOverrideKeyedByTheBillNumberAloneUpdatesTheBillItNames() throws Exception {
        String scenario;
        try (InputStream in = getClass().getResourceAsStream("/scenarios/import-payapply-rules.json")) {
            scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<Map<String, Object>> results = Runner.run(scenario.replace("\",billno\"", "\"billno\"")
            .replaceFirst("\"e_payamount\": 250", "\"e_payamount\": 300"));
        assertEquals(List.of("2: 目标单据不存在或目标单据不唯一！"), ImportScenarios.refused(results, 2));
        assertEquals("100", String.valueOf(ImportScenarios.stored(results, 2).get(0).get("applyamount")));
    }
}
