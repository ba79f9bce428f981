// Stand-in for the AR/AP module's line type helper: the org parameter that turns on business and line types ("ap_linetype" / "ar_linetype"), and the default types ("bd_biztype": billtype, isdefault; "bd_linetype": biztype, isdefault) in the host's store.
package kd.fi.arapcommon.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LineTypeHelper {

    /** Whether the org uses business and line types; an unset parameter is off. */
    public static boolean getParam(long orgId, boolean isAr) {
        Object value = SystemParameterHelper.batchGetAppParameter(isAr, Collections.singletonList(orgId),
            isAr ? "ar_linetype" : "ap_linetype").get(orgId);
        return value instanceof Boolean ? (Boolean) value
            : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /** The default business type of the bill type, or null. */
    public static DynamicObject getDefaultBizType(long billTypeId) {
        return defaultOf("bd_biztype", "billtype", billTypeId);
    }

    /** The default line type of the business type, or null. */
    public static DynamicObject getDefaultLineType(long bizTypeId) {
        return defaultOf("bd_linetype", "biztype", bizTypeId);
    }

    private static DynamicObject defaultOf(String entity, String ownerField, long ownerId) {
        if (ownerId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entity, "id,number,name",
            new QFilter[] {new QFilter(ownerField, "=", ownerId), new QFilter("isdefault", "=", Boolean.TRUE)});
    }
}
