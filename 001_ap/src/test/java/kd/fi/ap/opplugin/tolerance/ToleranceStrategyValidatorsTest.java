/*
 * Seeds four tolerance strategies, two schemes that reference them, and the bills and entity
 * objects their expressions name. It then saves and disables strategies to see which registered
 * validators accept or refuse each one. Each strategy holds one row that compares a purchase order
 * with a purchase receipt; only its two expressions and its relation source vary. Saving goes
 * through BusinessDataServiceHelper and OperationServiceHelper. Disabling goes through the
 * runner's steps. Results are read back from storage with QueryServiceHelper.
 */
package kd.fi.ap.opplugin.tolerance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Saving and disabling tolerance strategies (ap_tolerance_strategy), with the validators 001_ap registers. */
class ToleranceStrategyValidatorsTest {

    /** A strategy row comparing a purchase order's object with a purchase receipt's. */
    private static String strategy(long id, String controlObject, String oppositeObject, String source) {
        // The explicit %1$d reuses the id without moving the ordinary index, so the first plain %s
        // still takes controlObject. Each expression sits as JSON text inside a JSON string, which
        // is why its quotes are escaped twice.
        return """
            {"id": %d, "number": "TS-%1$d", "name": "before", "enable": "1", "strategyentry": [
              {"e_controlparty": {"$ref": "bos_entityobject", "id": "pm_purorderbill"},
               "e_oppositeparty": {"$ref": "bos_entityobject", "id": "im_purinbill"},
               "e_controlobjectdesc": "{\\"expression\\": \\"%s\\"}", "e_oppositeobjectdesc": "{\\"expression\\": \\"%s\\"}",
               "e_source": "%s"}]}
            """.formatted(id, controlObject, oppositeObject, source);
    }

    /**
     * Enabled scheme 951 references strategy 902, and disabled scheme 952 references 901. Strategy
     * 902 pairs a header total with the entry field amountandtax. Strategy 903's source includes
     * SELF although the two parties differ. Strategy 904 points at remark, a text field. The steps
     * text is placed inside the steps array, so an empty string only seeds the data.
     */
    private static List<Map<String, Object>> run(String steps) {
        return Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "Purchase order"},
                                    {"id": "im_purinbill", "number": "im_purinbill", "name": "Purchase receipt"}],
               "pm_purorderbill": [{"id": 1, "billno": "PO-1", "totalallamount": 100.5, "billentry": [{"amountandtax": 100.5}]}],
               "im_purinbill": [{"id": 1, "billno": "IN-1", "totalallamount": 100.5, "billentry": [{"amountandtax": 100.5}],
                                 "remark": "text"}],
               "ap_tolerance_strategy": [%s, %s, %s, %s],
               "ap_tolerance_scheme": [
                 {"id": 951, "number": "SC-1", "enable": "1", "entryentity": [{"e_tolerancestrategy": {"$ref": "ap_tolerance_strategy", "id": 902}}]},
                 {"id": 952, "number": "SC-2", "enable": "0", "entryentity": [{"e_tolerancestrategy": {"$ref": "ap_tolerance_strategy", "id": 901}}]}]
             },
             "steps": [%s]}
            """.formatted(strategy(901, "totalallamount", "totalallamount * 1.05", "BOTP"),
                strategy(902, "totalallamount", "amountandtax", "BOTP"),
                strategy(903, "totalallamount", "totalallamount", "SELF,BOTP"),
                strategy(904, "totalallamount", "remark", "BOTP"), steps));
    }

    /**
     * Reads one column of one strategy straight from storage, so it shows what a save or disable
     * actually wrote.
     */
    private static String stored(long id, String field) {
        DynamicObject row = QueryServiceHelper.queryOne("ap_tolerance_strategy", field, new QFilter[] {new QFilter("id", "=", id)});
        return row.getString(field);
    }

    /**
     * One "pk:message" line per error in the order getAllErrorInfo returns them, so the expected
     * text also fixes that order.
     */
    private static String messages(OperationResult result) {
        StringBuilder text = new StringBuilder();
        for (OperateInfo info : result.getAllErrorInfo()) {
            text.append(info.getPkValue()).append(':').append(info.getMessage()).append('\n');
        }
        return text.toString();
    }

    @Test
    void saveStoresOnlyStrategiesWhoseObjectsAreNumericFieldsOnTheSameLevelFromAnotherBill() {
        // No steps: this call only loads the seed data, and the save below is made directly.
        run("");
        DynamicObject[] strategies = BusinessDataServiceHelper.load("ap_tolerance_strategy", "id,name,strategyentry",
            new QFilter[] {new QFilter("id", "in", List.of(901L, 902L, 903L, 904L))}, "id");
        for (DynamicObject strategy : strategies) {
            // The new name marks which rows were written: only a strategy whose save passed will
            // read "after" later.
            strategy.set("name", "after");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "ap_tolerance_strategy", strategies,
            OperateOption.create());
        // Only 901 passes: both of its objects are header-level numeric expressions over another
        // bill's totalallamount, and its source is BOTP alone.
        assertEquals(List.of(901L), result.getSuccessPkIds());
        assertEquals("""
            902:容差策略第1行：管控对象和对比对象需同时为表头或表体
            903:容差策略第1行：管控方和对比方不一致，关系来源不能包含本单
            904:容差策略第1行：Purchase receipt所选择的remark不是数值类型
            """, messages(result));
        assertEquals("after", stored(901, "name"));
        // A refused strategy keeps its seeded name, so nothing of its failed save was stored.
        assertEquals("before", stored(902, "name"));
        assertEquals("before", stored(903, "name"));
    }

    @Test
    void disableIsRefusedForAStrategyThatAnEnabledSchemeUses() {
        // Of the two strategies, 902 is used by enabled scheme 951, while 901 is used only by the
        // disabled scheme 952.
        List<Map<String, Object>> steps = run("""
            {"operate": "disable", "entity": "ap_tolerance_strategy", "ids": [901, 902]}""");
        assertNull(steps.get(0).get("error"));
        assertEquals("{success=false, message=null, successPkIds=[901], errors=[{pk=902, message=该策略已被启用的方案引用}]}",
            String.valueOf(steps.get(0).get("result")));
        // The disable of 901 went through and stored "0", while 902 keeps "1".
        assertEquals("0", stored(901, "enable"));
        assertEquals("1", stored(902, "enable"));
    }
}
