// Stand-in for the AR/AP module's settle record query: the records ("ap_settlerecord") in which given bills took part.
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
