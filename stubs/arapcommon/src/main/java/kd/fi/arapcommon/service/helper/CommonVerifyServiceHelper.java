// Stand-in for the AR/AP module's verification service helper: tells financial verification records from the cost side's write-off records, picks the payables that still verify and takes bills for verification.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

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

    /**
     * The payables that take part in verification against stock bills, in their order: not
     * write-off bills ("iswrittenoff") or transfer bills ("istanspay"), and with a detail row that
     * still has an unverified amount ("e_unverifyamount") or quantity ("unverifyquantity").
     */
    public static List<DynamicObject> filterVerifyEntity(DynamicObject[] bills) {
        List<DynamicObject> verifying = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("iswrittenoff") || bill.getBoolean("istanspay")) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                if (row.getBigDecimal("e_unverifyamount").signum() != 0
                    || row.getBigDecimal("unverifyquantity").signum() != 0) {
                    verifying.add(bill);
                    break;
                }
            }
        }
        return verifying;
    }

    /**
     * Takes the main and the assistant bills for verification until the current transaction ends;
     * refused when another verification holds any of them. isAuto tells an automatic verification
     * from one a user started.
     */
    public static void verifyAddMutexCtrlInTX(Set<Long> mainIds, String mainEntity, Set<Long> asstIds,
                                              String asstEntity, boolean isAuto) {
        String ctrlType = isAuto ? "autoverify" : "verify";
        ConcurrencyCtrlUtil.addCtrlInTX(mainEntity, ctrlType, mainIds);
        ConcurrencyCtrlUtil.addCtrlInTX(asstEntity, ctrlType, asstIds);
    }
}
