/*
 * Reports payment differences back to core bill rows. disposepmByBotp converts each entry's paid
 * amount with the bill's exchange rate and subtracts the approved amount. It sends each non-zero
 * difference, keyed by core bill and entry ID, to WbJoinAmount of PurService in the pm app of the
 * scmc cloud. invoke wraps calls to clouds other than fi in a new transaction.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DisPurBillHelper {
    private static final Log logger = LogFactory.getLog(DisPurBillHelper.class);

    public static void disposepmByBotp(DynamicObject appBill, boolean isclose) {
        DynamicObjectCollection collection = appBill.getDynamicObjectCollection("entry");

        List<Map<String, Object>> disposeData = new ArrayList<>();

        for (DynamicObject entry : collection) {
            // 付款金额按汇率折算
            BigDecimal paysettamt = entry.getBigDecimal("e_paidamt").multiply(appBill.getBigDecimal("exchangerate"));

            BigDecimal joinamount = paysettamt.subtract(entry.getBigDecimal("e_approvedseleamt"));
            // Rows whose difference is zero are skipped and never reach the service.
            if (joinamount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }

            Map<String, Object> disposeRowInfo = new HashMap<>();
            disposeRowInfo.put("mainbillid", entry.getLong("e_corebillid"));
            disposeRowInfo.put("mainbillentryid", entry.getLong("e_corebillentryid"));
            // 非关闭时置为负数
            if (!isclose) {
                joinamount = joinamount.negate();
            }
            disposeRowInfo.put("joinamount", joinamount);

            disposeData.add(disposeRowInfo);

        }

        // The service is only called when at least one row has a difference.
        if (!ObjectUtils.isEmpty(disposeData)) {
            invoke("scmc", "pm",
                    "PurService", "WbJoinAmount", disposeData);
        }
    }

    protected static <T> T invoke(String cloud, String app, String service, String method, Object... params) {
        if (!"fi".equals(cloud)) {
            // The remote call runs in a new transaction named payinvokeScmc. On failure it is
            // marked for rollback, the error is logged, and the same exception is rethrown to the
            // caller.
            try (TXHandle tx = TX.requiresNew("payinvokeScmc")) {
                try {
                    return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("context", e);
                    throw e;
                }
            }
        } else {
            // Calls inside the fi cloud go straight to the service without opening a new
            // transaction.
            return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
        }
    }
}
