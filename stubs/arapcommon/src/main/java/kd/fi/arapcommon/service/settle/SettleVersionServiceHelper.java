// Stand-in for the AR/AP module's settlement versions: tells bills settled the old way (by detail rows only) from bills of the current version, by their "settleversion".
package kd.fi.arapcommon.service.settle;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleVersionServiceHelper {

    /** The current settlement version, under which plan rows settle along with the detail rows. */
    private static final BigDecimal CURRENT_VERSION = new BigDecimal(2);

    /**
     * Whether the bill belongs to an old settlement version: its "settleversion" holds a number
     * below the current version 2. A bill without a version, or no bill, is of the current version.
     */
    public static boolean isOldVersion(DynamicObject bill) {
        if (bill == null) {
            return false;
        }
        String version = bill.getString("settleversion").trim();
        if (version.isEmpty()) {
            return false;
        }
        try {
            return new BigDecimal(version).compareTo(CURRENT_VERSION) < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
