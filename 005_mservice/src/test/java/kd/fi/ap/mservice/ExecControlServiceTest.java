package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExecControlServiceTest {

    @Test
    void enabledControlsOfTheOperationCheckTheBillsAndAMissingPluginIsReported() {
        List<Map<String, Object>> results = Scenarios.run("execcontrol");
        // AP-001 and AP-002 are above the lower limit of the payables; AP-004 is not asked for; the
        // disabled control with a missing class is never created.
        assertEquals(Map.of(1L, "AP-001：价税合计2000超过限额500。", 2L, "AP-002：价税合计800超过限额500。"), Scenarios.result(results, 1));
        assertEquals(Map.of(), Scenarios.result(results, 2));
        // The third step fails instead of returning a result, and its error names the entity whose
        // control configuration could not be loaded.
        assertEquals("事中监控配置错误,请确认实体对象为【Business payable】的事中监控基础资料是否配置正确。",
            results.get(2).get("error"));
    }
}
