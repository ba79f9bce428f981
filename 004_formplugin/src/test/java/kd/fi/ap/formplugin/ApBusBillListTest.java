package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The business (temporary) AP bill list (list.ap_busbill: ApBusBillList on ApCoreBillList) through the list host. */
class ApBusBillListTest {

    @Test
    void reversalNeedsTwoBillsOfOneBasisAndBatchWriteOffAuditedBills() {
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "ap_closeaccount": [{"id": 91, "org": {"$ref": "bos_org", "id": 100}, "currentdate": "2026-03-01"}],
               "ap_payproperty": [{"id": 7, "number": "P1", "isbasedonamt": true}, {"id": 8, "number": "P2", "isbasedonamt": false}],
               "ap_busbill": [
                 {"id": 1, "billno": "BUS-1", "billstatus": "C", "bizdate": "2026-03-01", "bookdate": "2026-03-01", "org": {"$ref": "bos_org", "id": 100},
                  "payproperty": {"$ref": "ap_payproperty", "id": 7}},
                 {"id": 2, "billno": "BUS-2", "billstatus": "A", "bizdate": "2026-03-02", "isperiod": true,
                  "org": {"$ref": "bos_org", "id": 100}, "payproperty": {"$ref": "ap_payproperty", "id": 8}},
                 {"id": 3, "billno": "BUS-3", "billstatus": "C", "bizdate": "2026-03-03", "bookdate": "2026-03-03", "org": {"$ref": "bos_org", "id": 100},
                  "payproperty": {"$ref": "ap_payproperty", "id": 7}}]},
             "steps": [{"list": "ap_busbill", "actions": [{"select": [1]}, {"click": "matchverify"}, {"select": [1, 2]},
               {"click": "matchverify"}, {"select": [1, 3]}, {"click": "matchverify"}, {"confirm": "matchverify", "answer": "Yes"},
               {"select": [1, 2]}, {"click": "tblbatchwoff"}, {"show": 2}]}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        assertEquals("[3, 2, 1]", String.valueOf(((List<?>) list.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList()));
        List<?> requests = (List<?>) list.get("requests");
        assertEquals("[tip: 请选择至少两条记录进行红蓝冲回！, tip: 请选择相同基准的单据进行暂估红蓝冲回。, confirm: 暂估红蓝冲回操作不可逆，是否继续？, form: ap_offset_date]",
            String.valueOf(requests.subList(0, 4)));
        // A yes asks the write-off date of the bills booked in different months.
        assertEquals("tip: 请先提交审核", requests.get(requests.size() - 2));
        // An opening-balance bill opens as one.
        Map<?, ?> shown = (Map<?, ?>) ((List<?>) list.get("forms")).get(1);
        assertEquals("期初暂估应付单 {isPeriod=true}", shown.get("caption") + " " + shown.get("customParams"));
    }

    @Test
    void theCallersOrgIsTheOrgColumnsDefault() {
        Map<?, ?> list = (Map<?, ?>) Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "ap_busbill": [{"id": 1, "billno": "BUS-1", "org": {"$ref": "bos_org", "id": 100}},
                 {"id": 2, "billno": "BUS-2", "org": {"$ref": "bos_org", "id": 200}}]},
             "steps": [{"list": "ap_busbill", "params": {"initOrg": 200}, "filterColumns": ["org.name", "billstatus"]}]}
            """).get(0).get("result");
        assertEquals("[2]", String.valueOf(((List<?>) list.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).toList()));
    }
}
