// Stand-in for the AR/AP module's loader of settlement extension settings: "arap_settleext" objects (number, the bill entity; "entry_settle_record" rows with e_record_billkey) in the host's store.
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleExtDataLoader {

    /**
     * The bill fields that settle records of bills of the entity carry over, one per
     * "entry_settle_record" row of its settings, in row order; none when the entity has no
     * settings or a row names no field.
     */
    public static List<SettleRecordExtDataListKeyVO> loadSettleRecordExtListKeys(String number) {
        List<SettleRecordExtDataListKeyVO> keys = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("arap_settleext", "entry_settle_record.e_record_billkey",
            new QFilter[] {new QFilter("number", "=", number)})) {
            String billKey = row.getString("entry_settle_record.e_record_billkey");
            if (!billKey.isEmpty()) {
                keys.add(new SettleRecordExtDataListKeyVO(billKey));
            }
        }
        return keys;
    }
}
