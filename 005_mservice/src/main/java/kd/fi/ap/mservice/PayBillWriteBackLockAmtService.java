/*
 * Writes payment-bill lock amounts back to payable and receivable finance bills within one
 * transaction. Each param map supplies entityName, sourceId, tarRowId, disposeAmt, opType and
 * billStatus. Amounts are signed by operation, grouped by tarRowId per entity, merged per row by
 * ArApHelper.processWriteBackMap, and passed to the AP or AR lock helper. Whether the write-back
 * is inverse or direct is decided from the first param only, so the params of one call are
 * expected to share an operation.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;

public class PayBillWriteBackLockAmtService {
    private static final Log logger = LogFactory.getLog(PayBillWriteBackLockAmtService.class);

    public void disposeLockAmt(List<Map<String, Object>> params) {
        logger.info("PayBillWriteBackLockAmtService disposeLockAmt start ");
        if (ObjectUtils.isEmpty(params)) {
            return;
        }
        logger.info("PayBillWriteBackLockAmtService params is : " + params);

        // Both the AP and AR write-backs run under this handle, so the markRollback below undoes
        // both when either one fails.
        try (TXHandle tx = TX.required("CasPayBillWriteBackPlugin")) {
            try {
                // 保存且单据状态为G时按释放处理
                boolean isChargeBack = isChargeBill(params.get(0));

                Map<Long, List<DisposerInfo>> srcWriteBackFinApMap = new HashMap<>(64);
                Map<Long, List<DisposerInfo>> srcWriteBackFinArMap = new HashMap<>(64);
                for (Map<String, Object> param : params) {
                    Object entityName = param.get("entityName");
                    // String.valueOf lets the ids arrive as either numbers or strings; a missing
                    // id parses "null", throws, and rolls the transaction back.
                    long sourceId = Long.parseLong(String.valueOf(param.get("sourceId")));
                    long tarRowId = Long.parseLong(String.valueOf(param.get("tarRowId")));
                    BigDecimal disposeAmt = getNeedWriteBackAmount(param);

                    if ("ap_finapbill".equals(entityName)) {
                        DisposerInfo info = new DisposerInfo(sourceId, disposeAmt);
                        // getOrDefault plus put builds one list of disposer infos per target row
                        // id.
                        List<DisposerInfo> disposerInfos = srcWriteBackFinApMap.getOrDefault(tarRowId, new ArrayList<>(8));
                        disposerInfos.add(info);
                        srcWriteBackFinApMap.put(tarRowId, disposerInfos);
                    } else if ("ar_finarbill".equals(entityName)) {
                        // AR amounts are negated relative to AP; a plain save of 100 gives +100
                        // for a payable bill and -100 for a receivable bill. Entity names other
                        // than these two are skipped.
                        DisposerInfo info = new DisposerInfo(sourceId, disposeAmt.negate());
                        List<DisposerInfo> disposerInfos = srcWriteBackFinArMap.getOrDefault(tarRowId, new ArrayList<>(8));
                        disposerInfos.add(info);
                        srcWriteBackFinArMap.put(tarRowId, disposerInfos);
                    }
                }
                String opType = (String) params.get(0).get("opType");
                // Release applies for delete, invalid, or a save with status G.
                boolean isRelease = isRelease(opType) || isChargeBack;
                Map<Long, DisposerInfo> writeBackFinApMap = ArApHelper.processWriteBackMap(srcWriteBackFinApMap);// 相同行Id合并
                if (!writeBackFinApMap.isEmpty()) {
                    // The distinct source bill ids tell the helper which bills to update for the
                    // merged rows.
                    Set<Long> finApBillIds = writeBackFinApMap.values().stream().map(DisposerInfo::getSourceId).collect(Collectors.toSet());
                    if (isRelease) {// 反向回冲
                        FinApLockWBServiceHelper.inverseWriteBack(finApBillIds, writeBackFinApMap);
                    } else {// 回冲
                        FinApLockWBServiceHelper.directWriteBack(finApBillIds, writeBackFinApMap);
                    }
                }

                Map<Long, DisposerInfo> writeBackFinArMap = ArApHelper.processWriteBackMap(srcWriteBackFinArMap);// 相同行Id合并
                if (!writeBackFinArMap.isEmpty()) {
                    Set<Long> finArBillIds = writeBackFinArMap.values().stream().map(DisposerInfo::getSourceId).collect(Collectors.toSet());
                    if (isRelease) {// 反向回冲
                        FinArLockWBServiceHelper.inverseWriteBack(finArBillIds, writeBackFinArMap);
                    } else {// 回冲
                        FinArLockWBServiceHelper.directWriteBack(finArBillIds, writeBackFinArMap);
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        logger.info("PayBillWriteBackLockAmtService disposeLockAmt end ");
    }

    /**
     * @param param 回写参数
     * @return 根据操作获取回写金额
     */
    private BigDecimal getNeedWriteBackAmount(Map<String, Object> param) {
        BigDecimal disposeAmt = (BigDecimal) param.get("disposeAmt");
        String opType = (String) param.get("opType");
        // Delete and invalid negate the amount; for example, a delete of 100 yields -100, which
        // the AR branch flips back to +100.
        if (isRelease(opType)) {// 还原预占用金额
            disposeAmt = disposeAmt.negate();
        } else if ("save".equalsIgnoreCase(opType)) {
            String billsStatus = String.valueOf(param.get("billStatus"));
            // A save with billStatus G is negated like a release; other saves and all other
            // operations keep the amount as given.
            if ("G".equals(billsStatus)) {// 保存且单据状态为G时取反
                disposeAmt = disposeAmt.negate();
            }
        }
        return disposeAmt;
    }

    private boolean isChargeBill(Map<String, Object> param) {
        // String.valueOf turns a null opType or billStatus into "null", so a missing value never
        // counts as a charge-back.
        return "save".equalsIgnoreCase(String.valueOf(param.get("opType")))
                && "G".equals(String.valueOf(param.get("billStatus")));
    }

    private boolean isRelease(String opType) {
        // The comparison ignores case, and a null opType gives false.
        return "delete".equalsIgnoreCase(opType)
                || "invalid".equalsIgnoreCase(opType);
    }

}
