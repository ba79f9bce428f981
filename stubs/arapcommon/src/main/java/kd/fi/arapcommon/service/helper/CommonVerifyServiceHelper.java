// Stand-in for the AR/AP module's verification service helper: tells financial verification records from the cost side's write-off records.
package kd.fi.arapcommon.service.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonVerifyServiceHelper {

    /**
     * Whether the records are financial verification records, that is stored in "ap_verifyrecord"
     * ("ar_verifyrecord" when isAr); records that are not are the cost side's write-off records.
     */
    public static boolean isFiVerifyRecord(Set<Long> recordIds, boolean isAr) {
        if (recordIds == null || recordIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists(isAr ? "ar_verifyrecord" : "ap_verifyrecord",
            new QFilter[] {new QFilter("id", "in", recordIds)});
    }
}
