package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExecControlServiceTest {

    @Test
    void enabledControlsOfTheOperationCheckEachBillOnceAndAMissingPluginIsReported() {
        List<Map<String, Object>> results = Scenarios.run("execcontrol");
        // AP-001 fails the first control and is not handed to the second; AP-002 fails only the
        // second; the disabled control with a missing class is never created.
        assertEquals(Map.of(1L, "AP-001 over limit", 2L, "AP-002 needs approval"), Scenarios.result(results, 1));
        assertEquals(Map.of(), Scenarios.result(results, 2));
        assertEquals("事中监控配置错误,请确认实体对象为【Business payable】的事中监控基础资料是否配置正确。",
            results.get(2).get("error"));
    }
}
