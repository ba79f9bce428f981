// Stand-in for the AR/AP module's settle record query: the records ("ap_settlerecord") in which given bills took part.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleRecordQueryHelper {

    /**
     * The settle records of the entity that pass the filter and in which a bill of billEntity with
     * one of the ids took part, as the main bill (billentity or mainbilltype, and mainbillid) or on
     * a row (e_billentity, billid); each record once.
     */
    public static DynamicObject[] getSettleRecords(String entity, String selectors, String billEntity, Object[] billIds,
                                                   QFilter filter) {
        QFilter asMain = new QFilter("billentity", "=", billEntity).and(new QFilter("mainbillid", "in",
            Arrays.asList(billIds)));
        QFilter asMainType = new QFilter("mainbilltype", "=", billEntity).and(new QFilter("mainbillid", "in",
            Arrays.asList(billIds)));
        QFilter asRow = new QFilter("entry.e_billentity", "=", billEntity).and(new QFilter("entry.billid", "in",
            Arrays.asList(billIds)));
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (QFilter side : new QFilter[] {asMain, asMainType, asRow}) {
            for (DynamicObject record : BusinessDataServiceHelper.load(entity, selectors, new QFilter[] {filter, side})) {
                records.putIfAbsent(record.getPkValue(), record);
            }
        }
        return records.values().toArray(new DynamicObject[0]);
    }

    /** Those of the bills of billEntity that are the main bill ("billentity", "mainbillid") of a record of the entity. */
    public static List<Long> getBillIdsHadSettlesByMain(String entity, String billEntity, Object[] billIds) {
        return billIds(entity, "mainbillid", new QFilter("billentity", "=", billEntity)
            .and(new QFilter("mainbillid", "in", Arrays.asList(billIds))));
    }

    /** Those of the bills of billEntity that stand on a row ("entry.e_billentity", "entry.billid") of a record of the entity. */
    public static List<Long> getBillIdsHadSettlesByAsst(String entity, String billEntity, Object[] billIds) {
        return billIds(entity, "entry.billid", new QFilter("entry.e_billentity", "=", billEntity)
            .and(new QFilter("entry.billid", "in", Arrays.asList(billIds))));
    }

    private static List<Long> billIds(String entity, String field, QFilter filter) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[] {filter})) {
            ids.add(row.getLong(field));
        }
        return new ArrayList<>(ids);
    }
}
