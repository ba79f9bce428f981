// Stand-in for the AR/AP module's write-off helper: the bills a bill was settled with, read from the settle records ("ap_settlerecord", or "ar_settlerecord": main side billentity/mainbillid/mainbillnum, rows entry.e_billentity/entry.billid/entry.billnum) in the host's store, the lines a write-off confirmation lists, and whether selected bills carry a yes/no flag.
package kd.fi.arapcommon.service.writeoff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class WriteOffHelper {

    /**
     * For the payables ("ap_finapbill") with the ids, the numbers of the bills they were settled
     * with, by those bills' entity: the rows' bills of the records where a payable is the main bill,
     * and the main bill of the records where a payable stands on a row. Empty when none was settled.
     */
    public static Map<String, Set<String>> getSettleBillNumberMap(Object[] billIds) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        List<Object> ids = Arrays.asList(billIds);
        Set<String> self = new LinkedHashSet<>();
        for (Object id : ids) {
            self.add(String.valueOf(id));
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord",
            "billentity,mainbillid,mainbillnum,entry.e_billentity,entry.billid,entry.billnum", settleRecordFilter(ids));
        for (DynamicObject record : records) {
            boolean isMain = "ap_finapbill".equals(record.getString("billentity"))
                && self.contains(String.valueOf(record.getLong("mainbillid")));
            if (!isMain) {
                add(map, record.getString("billentity"), record.getString("mainbillnum"));
                continue;
            }
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                String entity = row.getString("e_billentity");
                if ("ap_finapbill".equals(entity) && self.contains(String.valueOf(row.getLong("billid")))) {
                    continue;
                }
                add(map, entity, row.getString("billnum"));
            }
        }
        return map;
    }

    /** The settle records in which one of the payables with the ids is the main bill or a row's bill. */
    public static QFilter[] settleRecordFilter(List<Object> ids) {
        return new QFilter[] {new QFilter("billentity", "=", "ap_finapbill").and(new QFilter("mainbillid", "in", ids))
            .or(new QFilter("entry.e_billentity", "=", "ap_finapbill").and(new QFilter("entry.billid", "in", ids)))};
    }

    /**
     * One line per entity of the map: the entity's bill name (payable, receivable, payment or
     * receipt bill; else the entity's number) and the numbers of its bills, for a write-off
     * confirmation; the names come from the entities, whichever side (isAr) asks.
     */
    public static List<String> getOperationConfirmMessage(Map<String, Set<String>> settleBillNumberMap, boolean isAr) {
        List<String> lines = new ArrayList<>(settleBillNumberMap.size());
        for (Map.Entry<String, Set<String>> entry : settleBillNumberMap.entrySet()) {
            lines.add(String.format(ResManager.loadKDString("%1$s：%2$s", "WriteOffHelper_0", "fi-arapcommon"),
                billName(entry.getKey()), String.join("、", entry.getValue())));
        }
        return lines;
    }

    /** Whether any of the selected bills of the entity has the yes/no property (for example "istanspay") set. */
    public static boolean containProperty(ListSelectedRowCollection selectedRows, String entity, String property) {
        Object[] pks = selectedRows.getPrimaryKeyValues();
        return pks.length > 0 && QueryServiceHelper.exists(entity,
            new QFilter[] {new QFilter("id", "in", pks), new QFilter(property, "=", Boolean.TRUE)});
    }

    private static String billName(String entity) {
        switch (entity) {
            case "ap_finapbill":
                return ResManager.loadKDString("财务应付单", "WriteOffHelper_1", "fi-arapcommon");
            case "ar_finarbill":
                return ResManager.loadKDString("财务应收单", "WriteOffHelper_2", "fi-arapcommon");
            case "cas_paybill":
            case "ap_paidbill":
                return ResManager.loadKDString("付款单", "WriteOffHelper_3", "fi-arapcommon");
            case "cas_recbill":
            case "ar_receivedbill":
                return ResManager.loadKDString("收款单", "WriteOffHelper_4", "fi-arapcommon");
            default:
                return entity;
        }
    }

    private static void add(Map<String, Set<String>> map, String entity, String billNo) {
        if (entity != null && !entity.isEmpty()) {
            map.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(billNo);
        }
    }
}
