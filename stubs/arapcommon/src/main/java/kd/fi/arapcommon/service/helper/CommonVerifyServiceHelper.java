// Stand-in for the AR/AP module's verification service helper: tells financial verification records from the cost side's write-off records, picks the payables that still verify and takes bills for verification; an org verifies on the verification platform rather than the manual screen when it has an enabled "arap_verifyplatform" object (org, enable).
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.HashSet;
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

    /**
     * Whether the org verifies on the manual verification screen: false when the org has switched
     * to the verification platform (an enabled "arap_verifyplatform" object of the org).
     */
    public static boolean filterManualVerifyEntity(long orgId) {
        return !QueryServiceHelper.exists("arap_verifyplatform",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
    }

    /**
     * Takes the bills of the chosen screen rows for a manual verification until the current
     * transaction ends: the main rows' bills ("main_id") of the main entity and the assistant
     * rows' bills ("asst_id") of the assistant entity; refused when another verification holds any.
     */
    public static void addManualVerifyLockCtrl(String mainEntity, DynamicObject[] mainRows, String asstEntity,
                                               DynamicObject[] asstRows) {
        Set<Long> mainIds = new HashSet<>();
        for (DynamicObject row : mainRows) {
            mainIds.add(row.getLong("main_id"));
        }
        Set<Long> asstIds = new HashSet<>();
        for (DynamicObject row : asstRows) {
            asstIds.add(row.getLong("asst_id"));
        }
        verifyAddMutexCtrlInTX(mainIds, mainEntity, asstIds, asstEntity, false);
    }
}
