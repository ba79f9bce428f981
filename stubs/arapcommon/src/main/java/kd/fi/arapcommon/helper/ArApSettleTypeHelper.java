// Stand-in for the AR/AP module's settlement type defaults: the default "bd_settlementtype" (isdefault) and the settlement type a supplier or customer carries ("settlementtypeid"), from the host's store.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApSettleTypeHelper {

    /** The id of the settlement type marked default (the lowest id when several are); 0 when none is. */
    public static long getDefaultSettleType() {
        DynamicObject type = QueryServiceHelper.queryOne("bd_settlementtype", "id",
            new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
        return type == null ? 0L : type.getLong("id");
    }

    /**
     * The id of the settlement type of the counterparty (a "bd_supplier" or "bd_customer" by its
     * id); 0 for other counterparty types, a missing counterparty or one without a settlement type.
     */
    public static long getAsstactSettleType(String asstactType, long asstactId) {
        if (!"bd_supplier".equals(asstactType) && !"bd_customer".equals(asstactType)) {
            return 0L;
        }
        DynamicObject asstact = QueryServiceHelper.queryOne(asstactType, "settlementtypeid",
            new QFilter[] {new QFilter("id", "=", asstactId)});
        return asstact == null ? 0L : asstact.getLong("settlementtypeid");
    }
}
