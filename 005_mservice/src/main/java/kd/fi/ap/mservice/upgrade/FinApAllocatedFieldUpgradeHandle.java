/*
 * Initialises the allocated and unallocated amounts of payable bill detail entries for a list of
 * bills. upgrade reads the entry ids of those bills and passes them to batchUpgrade in groups of
 * at most 10000. batchUpgrade reads each entry's allocation flag, cost amount and base amount, and
 * sums the matching fee-record share amounts from the cost database. It then derives the two
 * amounts per entry and writes them in a transaction of its own. Only entries whose two amounts
 * still add up to zero are changed.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 *
 * 初始化 t_ap_finapbilldetailentry_e 的新增的金额
 * 包括 fallocatedamt 和 funallocatedamt，分批更新
 *
 */
public class FinApAllocatedFieldUpgradeHandle extends AbstractUpgradeHandle{

    private final Log logger = LogFactory.getLog(FinApAllocatedFieldUpgradeHandle.class);

    /**
     * 默认处理条数：10000条
     */
    private final Integer upgradeCount = 10000;

    @Override
    protected void upgrade(List<Long> billIds) {

        String selectFinEntryIdSql = "select fentryid from t_ap_finapbilldetailentry where fid in (" + StringUtils.join(billIds.toArray(), ",") + ")";
        DataSet finEntryIdSet = DB.queryDataSet("selectFinEntryIdSql", DBRouteConst.AP, selectFinEntryIdSql);
        Set<Long> entryIdSet = new HashSet<>(1024);
        for (Row row : finEntryIdSet) {
            Long entryId = row.getLong("fentryid");
            entryIdSet.add(entryId);
            // The batch is flushed and cleared as soon as it holds exactly upgradeCount ids, so
            // each IN list stays within 10000 ids; for example, 25000 entries give batches of
            // 10000 and 10000, and the remaining 5000 are sent by the call after the loop.
            if (entryIdSet.size() == upgradeCount) {
                batchUpgrade(entryIdSet);
                entryIdSet.clear();
            }
        }
        if (entryIdSet.size() > 0) {
            batchUpgrade(entryIdSet);
        }

    }

    /**
     * 迁移实现
     * @param entryIdSet
     */
    private void batchUpgrade(Set<Long> entryIdSet){
        // The sum condition keeps only entries whose two amounts add up to zero, so running the
        // upgrade again leaves entries that already hold amounts unchanged.
        String selectFinSql = "select a.fisallocate as fisallocate,a.fintercostamt as fintercostamt,a.fentryid as fentryid,a.famountbase as famountbase from t_ap_finapbilldetailentry a inner join t_ap_finapbilldetailentry_e b on a.fentryid = b.fentryid  where b.fallocatedamt + b.funallocatedamt = 0 and a.fentryid in ("+StringUtils.join(entryIdSet.toArray(), ",") + ")";
        DataSet finSet = DB.queryDataSet("selectFinSql", DBRouteConst.AP, selectFinSql);
        // The copy gives the second loop its own pass over the same rows after the first loop has
        // read finSet.
        DataSet copyFinSet = finSet.copy();
        Set<Long> isNotAllocateEntryIdSet = new HashSet<>(entryIdSet.size());
        Set<Long> isAllocateEntryIdSet = new HashSet<>(entryIdSet.size());
        Map<Long,BigDecimal> entryIdFinAmtMap = new HashMap<>(entryIdSet.size());
        for (Row row : finSet) {
            Boolean isAllocate = row.getBoolean("fisallocate");
            BigDecimal interCostAmt = row.getBigDecimal("fintercostamt");
            Long entryId = row.getLong("fentryid");
            // An entry needs its fee-record total when it is not allocated or its cost amount is
            // zero, so an allocated entry with zero cost goes into both sets.
            if (!isAllocate || BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                isNotAllocateEntryIdSet.add(entryId);
            }
            if (isAllocate) {
                isAllocateEntryIdSet.add(entryId);
            }
            BigDecimal amount = row.getBigDecimal("famountbase");
            // The base amount is kept per entry because the second loop uses it as the fallback or
            // the total to split.
            entryIdFinAmtMap.put(entryId, amount);
        }
        Map<Long,BigDecimal> entryIdVeriyAmtMap = new HashMap<>(entryIdSet.size());
        if(!ObjectUtils.isEmpty(isNotAllocateEntryIdSet)){
            String selectRecordSql = "select fbillentryid,fshareamount from t_cal_feerecordentry where fbilltypeid = '688848270033699840' and fbillentryid in ("+StringUtils.join(isNotAllocateEntryIdSet.toArray(), ",") + ")";
            DataSet calRecordSet = DB.queryDataSet("selectRecordSql", DBRouteConst.CAL, selectRecordSql);
            // Grouping adds up all share amounts of one entry; for example, records of 50 and 70
            // give that entry 120.
            calRecordSet = calRecordSet.groupBy(new String[]{"fbillentryid"}).sum("fshareamount").finish();
            for (Row row : calRecordSet) {
                Long finApEntryId = row.getLong("fbillentryid");
                BigDecimal verifyAmt = row.getBigDecimal("fshareamount");
                entryIdVeriyAmtMap.put(finApEntryId, verifyAmt);
            }
        }

        List<Object[]> updateParams = new ArrayList<>(entryIdSet.size());
        for (Row row : copyFinSet) {
            Object[] params = new Object[3];

            Long entryId = row.getLong("fentryid");
            BigDecimal interCostAmt = row.getBigDecimal("fintercostamt");

            BigDecimal finApLocAmt = entryIdFinAmtMap.get(entryId);

            // Allocated entries always get zero as the unallocated amount, and only the allocated
            // amount depends on the cost amount.
            if (isAllocateEntryIdSet.contains(entryId)) {
                // 勾选了
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                    BigDecimal verifyAmt = entryIdVeriyAmtMap.get(entryId);
                    if (verifyAmt == null) {
                        // With no fee record the whole base amount counts as allocated; for
                        // example, base 500 with no record gives allocated 500 and unallocated 0.
                        verifyAmt = finApLocAmt;
                    }
                    params[0] = verifyAmt;
                    params[1] = BigDecimal.ZERO;
                    params[2] = entryId;
                } else {
                    // A non-zero cost amount is taken as fully allocated; for example, cost 300
                    // gives 300 and 0.
                    params[0] = interCostAmt;
                    params[1] = BigDecimal.ZERO;
                    params[2] = entryId;
                }
                updateParams.add(params);

                continue;
            }

            // 未勾选分配
            if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                // A missing fee total counts as zero, so the subtraction below never sees null.
                BigDecimal verifyAmt = entryIdVeriyAmtMap.get(entryId);
                if (verifyAmt == null) {
                    verifyAmt = BigDecimal.ZERO;
                }
                params[0] = verifyAmt;
                // For example, base 500 with fee total 120 gives allocated 120 and unallocated
                // 380.
                params[1] = finApLocAmt.subtract(verifyAmt);
                params[2] = entryId;
            } else {
                BigDecimal verifyAmt = entryIdVeriyAmtMap.get(entryId);
                if (verifyAmt == null) {
                    verifyAmt = BigDecimal.ZERO;
                }
                params[0] = verifyAmt;
                // Here the cost amount is split instead of the base amount; for example, cost 300
                // with fee total 100 gives 100 and 200.
                params[1] = interCostAmt.subtract(verifyAmt);
                params[2] = entryId;
            }
            updateParams.add(params);
        }

        String updateSql = "update t_ap_finapbilldetailentry_e set fallocatedamt = ?, funallocatedamt = ? where fentryid = ?";
        // A failed batch marks only this new transaction for rollback and is logged without
        // rethrowing, so later batches still run.
        try (TXHandle tx = TX.requiresNew("updateFinAllocatedAmt")){
            try {
                DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
            }catch (Throwable t){
                tx.markRollback();
                logger.error("-----FinApAllocatedFieldUpgradeHandle upgrade allocateamt failed ----",t);
            }
        }
    }
}
