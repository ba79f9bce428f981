/*
 * Fills the allocated and unallocated amount columns of t_ap_busbillentry_e for AP business bill
 * entries. initUpgradeArgs first caches, per costing org, whether tax-inclusive estimation is on.
 * upgrade then lists the entry ids of the given bills and passes them to batchUpgrade in chunks.
 * Each chunk is classified from the entry's own estimate flag and amount, supplemented with fee
 * record sums and linked cost estimate bill amounts from the cal database, and written back in its
 * own new transaction. Only entries whose two target amounts still sum to zero are selected, so
 * entries already written are not recomputed on a rerun.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 应付单分录已暂估/未暂估金额字段数据升级
 * <p>
 * - 1. 存在暂估金额则对应填入
 * - 2. 无暂估金额则填入应付法币金额
 * - 3. 区分含税和不含税暂估
 */
public class BusApAllocatedFieldUpgradeHandle extends AbstractUpgradeHandle {

    private final Log logger = LogFactory.getLog(BusApAllocatedFieldUpgradeHandle.class);

    /**
     * 组织是否支持含税暂估
     * key -> 核算组织
     * bool -> 是否支持含税暂估
     */
    private Map<Long, Boolean> orgIdAndIsTaxMap = new HashMap<>(64);

    /**
     * Chunk size for batchUpgrade; upgrade flushes its collected ids whenever the set reaches this
     * count.
     */
    private final Integer upgradeCount = 10000;

    @Override
    protected void initUpgradeArgs() {
        // Reads only main cost accounts (fismainaccount bound to '1') and joins each one to its
        // policy to get the tax-inclusive flag.
        String sql = "select b.fcalorgid　as fcalorgid, a.fsupporttaxamt as fsupporttaxamt from t_cal_calpolicy a inner join t_cal_costaccount b on  b.fismainaccount = ? and a.fid = b.fcalpolicyid";
        DataSet accountDataSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", new DBRoute("cal"), sql, new Object[]{'1'});
        for (Row account : accountDataSet) {
            Long orgId = account.getLong("fcalorgid");
            // Rows with org id 0 are skipped, and putIfAbsent keeps the first flag seen when an
            // org has several main accounts.
            if (orgId != 0L) {
                orgIdAndIsTaxMap.putIfAbsent(orgId, account.getBoolean("fsupporttaxamt"));
            }
        }
    }

    @Override
    protected void upgrade(List<Long> billIds) {

        String selectBusEntryIdSql = "select fentryid from t_ap_busbillentry where fid in ("+StringUtils.join(billIds.toArray(),",")+")";

        DataSet busEntryIdSqlSet = DB.queryDataSet("selectBusIdSql", DBRouteConst.AP, selectBusEntryIdSql);

        // Capacity sits just above upgradeCount because the set is flushed as soon as it reaches
        // 10000.
        Set<Long> entryIdSet = new HashSet<Long>(10002);
        for(Row row: busEntryIdSqlSet) {
            Long fentrid = row.getLong("fentryid");
            entryIdSet.add(fentrid);
            // For example, 25,000 entry ids run batchUpgrade with 10,000, then 10,000, then the
            // last 5,000 below.
            if(entryIdSet.size() == upgradeCount) {
                batchUpgrade(entryIdSet);
                entryIdSet.clear();
            }
        }

        // Sends the final partial chunk; nothing is sent when the bills have no entries.
        if(entryIdSet.size() > 0) {
            batchUpgrade(entryIdSet);
        }
    }

    private void batchUpgrade(Set<Long> entryIdSet) {
        // Joins entry, header and extension tables; entries whose allocated and unallocated
        // amounts sum to a non-zero value are left out, and forgid from the header is the org used
        // for the tax flag lookup.
        String selectBusSql = "select a.forgid as forgid,b.fisallocate as fisallocate,b.fintercostamt as fintercostamt,b.fentryid as fentryid, b.flocalamt as flocalamt "
                + "from t_ap_busbillentry b inner join t_ap_busbill a on a.fid = b.fid  inner join t_ap_busbillentry_e c on c.fentryid = b.fentryid "
                + "where c.fallocatedamt + c.funallocatedamt = 0 and b.fentryid in ("+StringUtils.join(entryIdSet.toArray(),",")+")";
        DataSet busSet = DB.queryDataSet("selectBusSql", DBRouteConst.AP, selectBusSql);
        // Step 4 iterates this copy rather than busSet, which the classification loop below reads
        // first.
        DataSet copyBusSet = busSet.copy();

        // 1.把数据分为两类，用于组装db批量更新参数
        // 未暂估
        Set<Long> isNotAllocateEntryIdSet = new HashSet<Long>(entryIdSet.size());
        // 暂估
        Set<Long> isAllocateEntryIdSet = new HashSet<Long>(entryIdSet.size());
        // 应付法币金额
        Map<Long, BigDecimal> entryIdBusAmtMap = new HashMap<>(entryIdSet.size());
        for (Row row : busSet) {
            // 核算组织
            Long orgId = row.getLong("forgid");
            // 是否暂估
            Boolean isAllocate = row.getBoolean("fisallocate");
            // 应暂估金额
            BigDecimal interCostAmt = row.getBigDecimal("fintercostamt");
            // 应付单分录ID
            Long entryId = row.getLong("fentryid");

            // An entry flagged as estimated but with a zero estimate amount lands in both sets: it
            // gets fee record and estimate bill lookups, yet step 4 still handles it in the
            // estimated branch.
            if (!isAllocate || BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                isNotAllocateEntryIdSet.add(entryId);
            }
            if (isAllocate) {
                isAllocateEntryIdSet.add(entryId);
            }
            BigDecimal amount = row.getBigDecimal("flocalamt");
            entryIdBusAmtMap.put(entryId, amount);
        }

        // 2.从三级日志里查询出无暂估的应付单对应3级日志核销数据，判断是否核销，核销则取核销数。
        Map<Long, BigDecimal> entryIdVeriyAmtMap = new HashMap<Long, BigDecimal>(entryIdSet.size());
        if (!ObjectUtils.isEmpty(isNotAllocateEntryIdSet)) {
            // Fee record rows are filtered by a fixed bill type id and limited to the entries in
            // the unestimated set.
            String selectRecordSql = "select fbillentryid,fshareamount "
                    + "from t_cal_feerecordentry "
                    + "where fbilltypeid = '688833926805888000' and fbillentryid in ("+StringUtils.join(isNotAllocateEntryIdSet.toArray(),",")+")";
            System.out.println(selectRecordSql);
            DataSet calRecordSet = DB.queryDataSet("selectRecordSql", DBRouteConst.CAL, selectRecordSql);
            // Sums fshareamount per entry, so an entry with fee rows of 40 and 60 maps to 100.
            calRecordSet = calRecordSet.groupBy(new String[] {"fbillentryid"}).sum("fshareamount").finish();
            for (Row row : calRecordSet) {
                Long busApEntryId = row.getLong("fbillentryid");
                BigDecimal verifyAmt = row.getBigDecimal("fshareamount");
                entryIdVeriyAmtMap.put(busApEntryId, verifyAmt);
            }
        }

        // 3.无暂估中找到对应成无单据据估成本暂估单，获取单据暂估金额字段。
        Map<Long, Map<String, BigDecimal>> casEntryIdFieldMap = new HashMap<Long, Map<String, BigDecimal>>(entryIdSet.size());
        // Maps each unestimated entry to the cal_costestimatebill entry ids generated from it;
        // entries with no such rows have no key.
        Map<Long, Set<Long>> busEntryIdCasEntryIdMap = BOTPHelper.loadTargetRowIdsMap("ap_busbill", "entry", isNotAllocateEntryIdSet.toArray(new Long[] {}),
                "cal_costestimatebill");
        if (!ObjectUtils.isEmpty(busEntryIdCasEntryIdMap)) {
            Set<Long> casIdSet = busEntryIdCasEntryIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            if (!ObjectUtils.isEmpty(casIdSet)) {
                String selectCostSql = "select fentryid,festimateamount,festimatetaxamount "
                        + "from t_cal_costesbillexpense where fentryid in ("+StringUtils.join(casIdSet.toArray(),",")+")";

                DataSet costSet = DB.queryDataSet("selectRecordSql", DBRouteConst.CAL, selectCostSql);
                for (Row row : costSet) {
                    Long casEntryId = row.getLong("fentryid");
                    BigDecimal estimateAmt = row.getBigDecimal("festimateamount");
                    BigDecimal estimateTaxAmt = row.getBigDecimal("festimatetaxamount");
                    // Stores both amounts per estimate entry so step 4 can pick one by the org's
                    // tax flag.
                    Map<String, BigDecimal> casFieldMap = new HashMap<String, BigDecimal>(entryIdSet.size());
                    casFieldMap.put("estimateAmt", estimateAmt);
                    casFieldMap.put("estimateTaxAmt", estimateTaxAmt);
                    casEntryIdFieldMap.put(casEntryId, casFieldMap);
                }
            }
        }

        // 4.组装批量更新数据
        List<Object[]> updateParams = new ArrayList<Object[]>(entryIdSet.size());
        for (Row row : copyBusSet) {
            Object[] params = new Object[3];
            // 核算组织
            Long orgId = row.getLong("forgid");
            // 应付单分录ID
            Long entryId = row.getLong("fentryid");
            // 应暂估金额
            BigDecimal interCostAmt = row.getBigDecimal("fintercostamt");
            //应付单法币金额
            BigDecimal busApLocAmt = entryIdBusAmtMap.get(entryId);
            // 暂估
            if (isAllocateEntryIdSet.contains(entryId)) {
                // 应暂估未传金额，认为是业务单据无单暂估或者估值为0的情况，故需要赋值应付单的法币金额
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                    // For an estimated entry with a zero estimate amount, the allocated value
                    // comes first from the summed fee records, then from the linked estimate
                    // entries, and last from the entry's local amount. For example, with no fee
                    // rows and two estimate entries with tax amounts 30 and 70 in a tax-inclusive
                    // org, allocated is 100 and unallocated is 0.
                    BigDecimal verifyAmt = entryIdVeriyAmtMap.get(entryId);
                    // 无3级日志核销数，则看无单暂估单据找到成本暂估单，是否有金额值
                    if (verifyAmt == null) {
                        Set<Long> casEntryIdSet = busEntryIdCasEntryIdMap.get(entryId);
                        if (ObjectUtils.isEmpty(busEntryIdCasEntryIdMap) || ObjectUtils.isEmpty(casEntryIdSet)) {
                            verifyAmt = busApLocAmt;
                        } else {
                            // 无核销数则找到对应成本暂估单的单据值。
                            Boolean isTax = orgIdAndIsTaxMap.get(orgId);
                            // An org missing from orgIdAndIsTaxMap counts as not tax-inclusive and
                            // uses the pre-tax estimate amount.
                            if (isTax != null && isTax) {
                                for (Long casEntryId : casEntryIdSet) {
                                    Map<String, BigDecimal> casFieldMap = casEntryIdFieldMap.get(casEntryId);
                                    BigDecimal estimateTaxAmt = casFieldMap.get("estimateTaxAmt");
                                    if (verifyAmt == null) {
                                        verifyAmt = estimateTaxAmt;
                                    } else {
                                        verifyAmt = verifyAmt.add(estimateTaxAmt);
                                    }
                                }
                            } else {
                                for (Long casEntryId : casEntryIdSet) {
                                    Map<String, BigDecimal> casFieldMap = casEntryIdFieldMap.get(casEntryId);
                                    BigDecimal estimateAmt = casFieldMap.get("estimateAmt");
                                    if (verifyAmt == null) {
                                        verifyAmt = estimateAmt;
                                    } else {
                                        verifyAmt = verifyAmt.add(estimateAmt);
                                    }
                                }
                            }

                        }
                    }
                    // The array order matches the update placeholders: allocated, unallocated,
                    // entry id.
                    params[0] = verifyAmt;
                    params[1] = BigDecimal.ZERO;
                    params[2] = entryId;
                } else {
                    // 有正向金额，直接同步
                    params[0] = interCostAmt;
                    params[1] = BigDecimal.ZERO;
                    params[2] = entryId;
                }
                updateParams.add(params);
            } else {
                // 应暂估未传金额，认为是业务单据无单暂估或者估值为0的情况，故需要赋值应付单的法币金额
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                    // Unestimated entries never use the fee record sums. With a zero estimate
                    // amount they take the linked estimate total, or the local amount when nothing
                    // is linked; for example, local amount 500 and no link gives allocated 0 and
                    // unallocated 500.
                    Set<Long> casEntryIdSet = busEntryIdCasEntryIdMap.get(entryId);
                    // 应暂估金额字段也未传值，业务单据暂估未传值。
                    if (ObjectUtils.isEmpty(busEntryIdCasEntryIdMap) || ObjectUtils.isEmpty(casEntryIdSet)) {
                        params[0] = BigDecimal.ZERO;
                        params[1] = busApLocAmt;
                        params[2] = entryId;
                    } else {
                        // Starts from zero and adds each linked entry; with tax off, estimate
                        // amounts of 20 and 30 give unallocated 50.
                        BigDecimal verifyAmt = BigDecimal.ZERO;
                        Boolean isTax = orgIdAndIsTaxMap.get(orgId);
                        if (isTax != null && isTax) {
                            for (Long casEntryId : casEntryIdSet) {
                                Map<String, BigDecimal> casFieldMap = casEntryIdFieldMap.get(casEntryId);
                                BigDecimal estimateTaxAmt = casFieldMap.get("estimateTaxAmt");
                                verifyAmt = verifyAmt.add(estimateTaxAmt);
                            }
                        } else {
                            for (Long casEntryId : casEntryIdSet) {
                                Map<String, BigDecimal> casFieldMap = casEntryIdFieldMap.get(casEntryId);
                                BigDecimal estimateAmt = casFieldMap.get("estimateAmt");
                                verifyAmt = verifyAmt.add(estimateAmt);
                            }
                        }
                        params[0] = BigDecimal.ZERO;
                        params[1] = verifyAmt;
                        params[2] = entryId;
                    }

                } else {
                    // 有正向金额，直接同步
                    params[0] = BigDecimal.ZERO;
                    // A non-zero estimate amount goes straight to unallocated, and allocated stays
                    // 0.
                    params[1] = interCostAmt;
                    params[2] = entryId;
                }
                updateParams.add(params);
            }

        }

        // 5.执行数据更新
        String updateSql = "update t_ap_busbillentry_e set fallocatedamt = ?, funallocatedamt = ? where fentryid = ?";
        // Each chunk commits in its own new transaction, apart from any surrounding one.
        try (TXHandle tx = TX.requiresNew("updateBusAllocatedAmt")) {
            try {
                DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
            } catch ( Throwable t ) {
                // A failed chunk is rolled back and logged without rethrowing, so later chunks
                // still run; its entries keep a zero sum and are selected again on a rerun.
                tx.markRollback();
                logger.error("-----BusApAllocatedFieldUpgradeHandle upgrade allocateamt failed ----", t);
            }
        }

    }
}
