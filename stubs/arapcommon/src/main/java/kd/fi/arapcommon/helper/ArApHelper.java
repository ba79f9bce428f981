// Stand-in for the AR/AP module's general helper: the org's settlement mode parameter.
package kd.fi.arapcommon.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApHelper {

    /**
     * The payable settlement mode of the org, parameter ap_003: 1 settles by material row, 2 by
     * plan row; 0 when it is not set.
     */
    public static int getApSettleParam(Object orgId) {
        return settleParam(false, orgId, "ap_003");
    }

    /** The receivable settlement mode of the org, parameter ar_003, read like getApSettleParam. */
    public static int getArSettleParam(Object orgId) {
        return settleParam(true, orgId, "ar_003");
    }

    private static int settleParam(boolean isAr, Object orgId, String key) {
        long org = DynamicObject.toBigDecimal(orgId).longValue();
        Object value = SystemParameterHelper.batchGetAppParameter(isAr, Collections.singletonList(org), key).get(org);
        return DynamicObject.toBigDecimal(value).intValue();
    }
}
