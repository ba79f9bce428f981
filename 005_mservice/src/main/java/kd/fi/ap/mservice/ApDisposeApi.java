/*
 * Releases locked amounts on payable and receivable bills after payment bill rows are written off.
 * disposeLockAmt parses a JSON list of requests and maps each payment entry id to its amount. It
 * then loads the payment bills, strips the rows not in that map, and runs the payable writeback
 * and then the receivable writeback inside one transaction. Each writeback finds the upstream rows
 * linked to every remaining payment row, loads the linked bills, and moves the amount from locked
 * to unlocked fields on detail and plan rows. Each organization's settle parameter picks detail or
 * plan rows, both when rows are indexed and when the amount is applied.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.ApDisposeLockParam;
import kd.fi.ap.vo.PayEntryInfo;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.vo.Result;

public class ApDisposeApi {

    private static final Log logger = LogFactory.getLog(ApDisposeApi.class);

    /**
     * 核销锁定金额处理
     */
    public Result disposeLockAmt(String param) {
        // The raw JSON is logged in full so a failed call can be replayed from the log.
        logger.info("ApDisposeApi.disposeLockAmt param:" + param);
        // 1.根据传入参数构建最近的付款单分录与对应原始单据ID映射map
        List<ApDisposeLockParam> paramList = JSON.parseArray(param, ApDisposeLockParam.class);
        // Each request id is used as a payment bill primary key in the load filter below;
        // duplicate ids collapse in the set.
        Set<Long> ids = paramList.stream().map(ApDisposeLockParam::getId).collect(Collectors.toSet());
        // The transaction is opened before any load, so the saves of both writeback steps commit
        // together when the handle closes, or are undone together after markRollback.
        TXHandle txHandle = TX.required("apDisposeApi");
        try {
            // Only the entry id and entry source bill id are requested, and those are all the
            // later steps read from payment entries.
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "entry.id,entry.e_sourcebillid", new QFilter[]{new QFilter("id", "in", ids)});
            // The key set of this map is passed on as payEntryIds, so it is a live view of the
            // same map rather than a separate set.
            Map<Long, BigDecimal> payEntryMap = setPayEntryDisposeAmtMap(paramList);
            Set<Long> payEntryIds = payEntryMap.keySet();
            Set<Long> sourceIds = new HashSet<>(8);
            // Must run before both writebacks: it prunes the loaded payment entries in place, and
            // the writebacks then loop over the pruned collections.
            resolvePayBillEntry(payBills, payEntryIds, sourceIds);
            // 2.将付款单分录回写对应应付单分录锁定金额
            resolveApBillDispose(payBills, payEntryMap, payEntryIds, sourceIds);
            // 3.将付款单分录回写对应应收单分录锁定金额
            resolveArBillDispose(payBills, payEntryMap, payEntryIds, sourceIds);
            // Returning from inside try still runs the finally block, which closes the handle and
            // so ends the transaction.
            return Result.success();
        } catch (Exception e) {
            logger.error(e);
            // Any exception from either writeback, including arithmetic errors in the proportional
            // split, lands here, so payable saves already made are undone along with the rest.
            txHandle.markRollback();
            return Result.ex(e);
        } finally {
            // txHandle is assigned before the try, so by the time this block runs it cannot be
            // null.
            if(txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 建立付款单分录id与核销金额的map
     */
    private Map<Long, BigDecimal> setPayEntryDisposeAmtMap(List<ApDisposeLockParam> paramList) {
        // Keyed by payment entry id; a request whose entry list is null would throw in the loop
        // below.
        Map<Long, BigDecimal> payEntryMap = new HashMap<>(8);
        for(ApDisposeLockParam param : paramList) {
            List<PayEntryInfo> payEntryInfos = param.getPayEntryInfos();
            for(PayEntryInfo payEntryInfo : payEntryInfos) {
                // An entry id repeated across requests keeps only the last amount put, e.g.
                // amounts 30 then 50 for the same id leave 50, not 80.
                payEntryMap.put(payEntryInfo.getEntryId(), payEntryInfo.getEntryRefundAmt());
            }
        }
        return payEntryMap;
    }
    /**
     * 剔除不在参数中的付款单分录，并记录关联单据id
     */
    private void resolvePayBillEntry(DynamicObject[] payBills, Set<Long> payEntryIds, Set<Long> sourceIds) {
        // Removing through the iterator edits the loaded collections, so a bill can end with zero
        // entries and is then simply skipped by the later loops.
        for(int i = payBills.length - 1;i >= 0;i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while(iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                // An entry id absent from the request map is dropped; every kept entry adds its
                // source bill id, which becomes the bill filter for both writebacks.
                Long entryId = entry.getLong("id");
                if(!payEntryIds.contains(entryId)) {
                    iterator.remove();
                } else sourceIds.add(entry.getLong("e_sourcebillid"));
            }
        }
    }
    /**
     * 应付单回写
     * 1.关联单据为应付单的回写应付单分录锁定金额
     * 2.关联单据为预付退款/应收转预付单的调用自动核销生成的核销记录，回写对应的应付单分录锁定金额
     * @param payBills 付款单集合
     * @param payEntryMap 付款单分录id与核销金额的映射
     * @param payEntryIds 付款单分录id
     * @param sourceIds 所有关联应付单id
     * @return void
     */
    private void resolveApBillDispose(DynamicObject[] payBills, Map<Long, BigDecimal> payEntryMap, Set<Long> payEntryIds, Set<Long> sourceIds) {
        // The method may replace payEntryMap and sourceIds with new local values; those
        // reassignments do not reach the caller, so the receivable step still receives the
        // original map and ids.
        logger.info("ApDisposeApi.resolveApBillDispose start");
        // 1.找出上游为应付单的付款单分录,Map<付款单分录ID,Set<应付单分录ID>>
        Map<Long,Set<Long>> payUpApEntryMap = BOTPHelper.loadSourceRowIdsMap("cas_paybill", "entry", payEntryIds.toArray(new Long[]{}),"ap_finapbill");
        // 付款单分录id与核销记录主方应付单id的映射，付款单分录的关联单据不是应付单时使用
        Map<Long, Long> payEntryApBillMap = new HashMap<>(8);
        /**
         * payUpApEntryMap size为0 说明付款单分录全为预付退款/应收转预付单
         * 查询应付付款核销、已核销且自动核销类型为1的核销记录，辅方分录为付款单分录
         */
        if(payUpApEntryMap.size() == 0) {
            // Reached only when no payment entry at all has a payable upstream; if even one entry
            // has one, entries without one are just skipped later. The filter keeps
            // payable-to-payment settle records that are written off, auto settle type 1, and
            // whose assistant rows are these payment entries.
            QFilter filter = new QFilter("settlerelation","=",SettleRelationEnum.APPAYSETTLE.getValue());
            Set<Long> payIds = Arrays.stream(payBills).map(paybill -> paybill.getLong("id")).collect(Collectors.toSet());
            filter.and("entry.billid", "in", payIds);
            filter.and("entry.billentryid", "in", payEntryIds);
            filter.and("hadwrittenoff", "=", Boolean.TRUE);
            filter.and("autosettletype", "=", "1");
            // Only the main bill id, main row id, assistant row id and settled amount are read
            // from each record.
            DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord","id,mainbillid,mainbillentryid,entry.billentryid,entry.settleamt", "cas_paybill", payIds.toArray(),filter);
            // With no matching records, nothing is loaded or saved for payables; the receivable
            // step still runs in the caller.
            if(settleRecords.length == 0) return;
            // From here the amount per payment entry is the settled amount from the records, not
            // the requested amount.
            payEntryMap = new HashMap<>(8);
            for(DynamicObject settleRecord : settleRecords) {
                // The record's main row id becomes the payable row the assistant payment entry
                // maps to, filling the same map the upstream lookup would have filled.
                long mainEntryId = settleRecord.getLong("mainbillentryid");
                DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                for(DynamicObject entry : entries) {
                    long asstEntryId = entry.getLong("billentryid");
                    Set<Long> mainEntryIds = payUpApEntryMap.get(asstEntryId);
                    if(mainEntryIds == null) {
                        Set<Long> newMainEntryIds = new HashSet<>(8);
                        newMainEntryIds.add(mainEntryId);
                        payUpApEntryMap.put(asstEntryId,newMainEntryIds);
                    } else mainEntryIds.add(mainEntryId);
                    BigDecimal asstSettleAmt = entry.getBigDecimal("settleamt");
                    // Amounts from several records for one payment entry are summed, e.g. records
                    // settling 40 and 60 give 100.
                    payEntryMap.merge(asstEntryId, asstSettleAmt, BigDecimal::add);
                    // If several records point one payment entry at different main bills, the last
                    // record read wins.
                    payEntryApBillMap.put(asstEntryId, settleRecord.getLong("mainbillid"));
                }
            }
            // Payable bills are then loaded by the main bill ids from the records instead of the
            // payment entries' source bill ids.
            sourceIds = new HashSet<>(payEntryApBillMap.values());
        }
        // 2.找出来源于关联id的应付单，供回写操作使用
        List<String> disposeSelectors = getApDisposeSelectors();
        // Only the fields in getApDisposeSelectors are loaded, so any field read in disposeApBill
        // must also be listed there.
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", disposeSelectors), new QFilter[]{new QFilter("id", "in", sourceIds.toArray())});
        // 将应付单id与本身建立映射
        Map<Long, DynamicObject> apBillMap = new HashMap<>(8);
        // 将应付单分录id与本身建立映射
        Map<Long, DynamicObject> apBillEntryMap = new HashMap<>(8);
        for(DynamicObject apBill : apBills) {
            apBillMap.put(apBill.getLong("id"), apBill);
            // The org id is read per bill because the settle parameter can differ between
            // organizations within one call.
            Long orgId = apBill.getLong("org.id");
            //物料结算
            if(ArApHelper.getApSettleParam(orgId) == 1) {
                // Detail row ids and plan row ids share one map, but each bill contributes only
                // one kind of row.
                DynamicObjectCollection detailEntries = apBill.getDynamicObjectCollection("detailentry");
                for(DynamicObject detailEntry : detailEntries) {
                    apBillEntryMap.put(detailEntry.getLong("id"), detailEntry);
                }
            } else {
                //计划结算
                DynamicObjectCollection planEntries = apBill.getDynamicObjectCollection("planentity");
                for(DynamicObject planEntry : planEntries) {
                    apBillEntryMap.put(planEntry.getLong("id"), planEntry);
                }
            }
        }
        // 3.完成回写操作
        for(DynamicObject payBill : payBills) {
            // Entries were already pruned, so only requested rows are visited here.
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                Long sourceId = entry.getLong("e_sourcebillid");
                // The map's sets hold payable row ids, looked up by payment entry id.
                Set<Long> apBillEntryIds = payUpApEntryMap.get(entryId);
                // An entry without an upstream payable row is skipped; the remaining entries of
                // this payment bill are still processed.
                if(apBillEntryIds == null || apBillEntryIds.size() == 0) continue;
                // 取应付单分录id取其中一个
                Long apBillEntryId = apBillEntryIds.iterator().next();
                // The settle-record main bill id is used when one was recorded for the entry;
                // otherwise the entry's own source bill id picks the payable bill.
                DynamicObject apBill = apBillMap.get(payEntryApBillMap.getOrDefault(entryId, sourceId));
                BigDecimal disposeAmt = payEntryMap.get(entryId);
                // A missing payable bill for one entry skips only that entry.
                if(apBill == null) continue;
                // Several payment entries can hit the same payable bill; each call mutates the
                // same loaded object, so their amounts accumulate before the save below.
                disposeApBill(apBillEntryMap, apBillEntryId, apBill, disposeAmt);
            }
        }
        // Every loaded payable bill is saved in one batch, whether or not any of its rows were
        // changed.
        SaveServiceHelper.save(apBillMap.values().toArray(new DynamicObject[0]));
        logger.info("ApDisposeApi.resolveApBillDispose end");
    }
    /**
     * 核销操作应付单操作
     * @param apBillEntryMap 应付单分录id与本身的映射
     * @param apBillEntryId 应付单分录id
     * @param apBill 应付单头
     * @param disposeAmt 核销金额
     * @return void
     */
    private void disposeApBill(Map<Long, DynamicObject> apBillEntryMap, Long apBillEntryId,
        DynamicObject apBill, BigDecimal disposeAmt) {
        // The same settle parameter that indexed apBillEntryMap is read again here, so the row
        // found is of the kind this branch expects.
        Long orgId = apBill.getLong("org.id");
        if (ArApHelper.getApSettleParam(orgId) == 1) {
            logger.info("ApDisposeApi.disposeApBill material settle start");
            // A row id missing from the map returns null here, and the next line then throws,
            // rolling back the whole call.
            DynamicObject detailEntry = apBillEntryMap.get(apBillEntryId);
            BigDecimal lockedamt = detailEntry.getBigDecimal("lockedamt");
            // 锁定金额是负数的情况，付款单核销分录金额传过来是负数，取相反数；锁定金额是正数的情况，付款单核销分录金额传过来是正数，取原值;
            disposeAmt = disposeAmt.abs().multiply(new BigDecimal(lockedamt.signum()));
            // Example: lockedamt -50 and amount 30 give -30, so lockedamt becomes -20 and
            // unlockamt moves by -30; a zero lockedamt turns the amount into zero.
            detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").subtract(disposeAmt));
            detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").add(disposeAmt));
            // The same amount is then released from plan rows in collection order, skipping plan
            // rows whose locked amount is zero.
            DynamicObjectCollection planEntries = apBill.getDynamicObjectCollection("planentity");
            for (DynamicObject planEntry : planEntries) {
                BigDecimal planLockedAmt = planEntry.getBigDecimal("planlockedamt");
                if (planLockedAmt.compareTo(BigDecimal.ZERO) != 0) {
                    // A plan row takes the whole remaining amount if its locked amount covers it,
                    // else it releases all of its own locked amount. Example: remaining -30 and
                    // plan locked -10 release -10 and leave -20 for the next row.
                    BigDecimal curDisposeAmt =
                        planLockedAmt.abs().compareTo(disposeAmt.abs()) >= 0
                            ? disposeAmt : planLockedAmt;
                    planEntry.set("planlockedamt",
                        planEntry.getBigDecimal("planlockedamt").subtract(curDisposeAmt));
                    planEntry.set("unplanlockamt",
                        planEntry.getBigDecimal("unplanlockamt").add(curDisposeAmt));
                    disposeAmt = disposeAmt.subtract(curDisposeAmt);
                    // The loop stops once the amount is used up; if the plan rows cannot cover it,
                    // the remainder is dropped without error.
                    if (disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
            }
        } else {
            logger.info("ApDisposeApi.disposeApBill plan settle start");
            // The header total is both the divisor for each detail row's share and the target that
            // decides full release.
            BigDecimal headAmt = apBill.getBigDecimal("pricetaxtotal");
            DynamicObject planEntry = apBillEntryMap.get(apBillEntryId);
            BigDecimal lockedamt = planEntry.getBigDecimal("planlockedamt");
            // 锁定金额是负数的情况，付款单核销分录金额传过来是负数，取相反数；锁定金额是正数的情况，付款单核销分录金额传过来是正数，取原值
            disposeAmt = disposeAmt.abs().multiply(new BigDecimal(lockedamt.signum()));
            // In plan settle, the matched plan row is adjusted first, and detail rows are then
            // spread from the same signed amount.
            planEntry.set("planlockedamt",
                planEntry.getBigDecimal("planlockedamt").subtract(disposeAmt));
            planEntry.set("unplanlockamt",
                planEntry.getBigDecimal("unplanlockamt").add(disposeAmt));
            DynamicObjectCollection planEntries = apBill.getDynamicObjectCollection("planentity");
            // 当前是否完成和锁定
            BigDecimal unplanlockamtTotal = BigDecimal.ZERO;
            // The sum covers all plan rows after the update above, so this row's new unlocked
            // value counts.
            for (DynamicObject entry : planEntries) {
                unplanlockamtTotal = unplanlockamtTotal.add(entry.getBigDecimal("unplanlockamt"));
            }
            // When unlocked plan amounts equal the header total, e.g. 300 against 300, every
            // non-zero detail row is set fully unlocked and the amount is not split.
            boolean isWbAll = unplanlockamtTotal.compareTo(headAmt) == 0;
            DynamicObject baseCurrency = apBill.getDynamicObject("basecurrency");
            // 根据本位币取出金额精度，默认为2
            int scale = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
            // Detail rows with a zero price-tax total are filtered out, so they get no share and
            // do not count toward the last-row check.
            DynamicObjectCollection detailEntries = apBill.getDynamicObjectCollection("detailentry");
            // 过滤掉价税合计为零的情况
            List<DynamicObject> noPresenEntries = detailEntries.stream()
                .filter(detailentry -> detailentry.getBigDecimal("e_pricetaxtotal").compareTo(BigDecimal.ZERO) != 0).collect(
                    Collectors.toList());
            int entryCount = 0;
            // 剩余核销的金额
            BigDecimal remainDisposeAmt = disposeAmt;
            // entryCount rises only in the split branch; since isWbAll is fixed for the whole
            // loop, it still counts every filtered row.
            for (DynamicObject detailEntry : noPresenEntries) {
                if (isWbAll) {
                    detailEntry.set("unlockamt", detailEntry.getBigDecimal("e_pricetaxtotal"));
                    detailEntry.set("lockedamt", BigDecimal.ZERO);
                } else {
                    // Example: header 300, rows 100 and 200, amount 90, scale 2. The first share
                    // is 0.3333333333, so 29.999999997 rounds to 30.00; the last row takes the
                    // remaining 60.00.
                    BigDecimal entryAmt = detailEntry.getBigDecimal("e_pricetaxtotal");
                    entryCount++;
                    // 按比例分摊核销金额
                    BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
                    // 若为最后一个，则将剩余金额全部赋值给该分录
                    BigDecimal curSettleAmt = disposeAmt.multiply(proportion)
                        .setScale(scale, RoundingMode.HALF_UP);
                    // The last row takes whatever remains instead of its rounded share, so the
                    // rows together release exactly the full amount despite rounding.
                    if (entryCount == noPresenEntries.size()) {
                        detailEntry.set("lockedamt",
                            detailEntry.getBigDecimal("lockedamt").subtract(remainDisposeAmt));
                        detailEntry.set("unlockamt",
                            detailEntry.getBigDecimal("unlockamt").add(remainDisposeAmt));
                    } else {
                        detailEntry.set("lockedamt",
                            detailEntry.getBigDecimal("lockedamt").subtract(curSettleAmt));
                        detailEntry.set("unlockamt",
                            detailEntry.getBigDecimal("unlockamt").add(curSettleAmt));
                    }
                    // The rounded share is subtracted even on the last row, but remainDisposeAmt
                    // is not read after the loop.
                    remainDisposeAmt = remainDisposeAmt.subtract(curSettleAmt);
                }
            }
        }
        logger.info("ApDisposeApi.disposeApBill settle end");
    }
    /**
     * 应收单回写
     * @param payBills 付款单集合
     * @param payEntryMap 付款单分录id与核销金额的映射
     * @param payEntryIds 付款单分录id
     * @param sourceIds 所有关联应收单id
     * @return void
     */
    private void resolveArBillDispose(DynamicObject[] payBills, Map<Long, BigDecimal> payEntryMap, Set<Long> payEntryIds, Set<Long> sourceIds) {
        // Unlike payables, there is no settle-record fallback: entries without a receivable
        // upstream are ignored.
        logger.info("ApDisposeApi.resolveArBillDispose start");
        // 1.找出上游为应收单的付款单分录,Map<付款单分录ID,Set<应收单分录ID>>
        Map<Long,Set<Long>> payUpArEntryMap = BOTPHelper.loadSourceRowIdsMap("cas_paybill", "entry", payEntryIds.toArray(new Long[]{}), "ar_finarbill");
        // 若没有上游为应收单的付款单分录，则直接结束处理
        if(payUpArEntryMap.size() == 0) return;
        // 2.找出来源于关联id的应收单，供回写操作使用
        List<String> disposeSelectors = getArDisposeSelectors();
        // sourceIds here is the caller's set of payment entry source bill ids, unaffected by any
        // replacement inside the payable step.
        DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill", String.join(",", disposeSelectors),
            new QFilter[]{new QFilter("id", "in", sourceIds.toArray())});
        // 将应收单id与本身建立映射
        Map<Long, DynamicObject> arBillMap = new HashMap<>(8);
        // 将应收单分录id与本身建立映射
        Map<Long, DynamicObject> arBillEntryMap = new HashMap<>(8);
        for(DynamicObject arBill : arBills) {
            arBillMap.put(arBill.getLong("id"), arBill);
            // As for payables, the settle parameter is read per bill's organization and picks
            // detail or plan rows for the map.
            Long orgId = arBill.getLong("org.id");
            //物料结算
            if(ArApHelper.getArSettleParam(orgId) == 1) {
                // Receivable detail rows sit in the collection named entry, not detailentry.
                DynamicObjectCollection detailEntries = arBill.getDynamicObjectCollection("entry");
                for(DynamicObject detailEntry : detailEntries) {
                    arBillEntryMap.put(detailEntry.getLong("id"), detailEntry);
                }
            } else {
                //计划结算
                DynamicObjectCollection planEntries = arBill.getDynamicObjectCollection("planentity");
                for(DynamicObject planEntry : planEntries) {
                    arBillEntryMap.put(planEntry.getLong("id"), planEntry);
                }
            }
        }
        // 3.完成回写操作
        for(DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                Long sourceId = entry.getLong("e_sourcebillid");
                Set<Long> arBillEntryIds = payUpArEntryMap.get(entryId);
                // As with payables, an unmatched entry is skipped and the rest of this payment
                // bill is still processed.
                if(arBillEntryIds == null || arBillEntryIds.size() == 0) continue;
                // 取应收单分录id取其中一个
                Long arBillEntryId = arBillEntryIds.iterator().next();
                // The receivable bill is always found through the payment entry's source bill id.
                DynamicObject arBill = arBillMap.get(sourceId);
                BigDecimal disposeAmt = payEntryMap.get(entryId);
                // A bill not loaded skips only this entry; the remaining entries are still
                // processed.
                if(arBill == null) continue;
                disposeArBill(arBillEntryMap, arBillEntryId, arBill, disposeAmt);
            }
        }
        // All loaded receivable bills are saved in one batch within the caller's transaction.
        SaveServiceHelper.save(arBillMap.values().toArray(new DynamicObject[0]));
        logger.info("ApDisposeApi.resolveArBillDispose end");
    }
    /**
     * 核销操作应收单操作
     * @param arBillEntryMap 应收单分录id与本身的映射
     * @param arBillEntryId 应收单分录id
     * @param arBill 应收单头
     * @param disposeAmt 核销金额
     * @return void
     */
    private void disposeArBill(Map<Long, DynamicObject> arBillEntryMap, Long arBillEntryId,
        DynamicObject arBill, BigDecimal disposeAmt) {
        Long orgId = arBill.getLong("org.id");
        if (ArApHelper.getArSettleParam(orgId) == 1) {
            logger.info("ApDisposeApi.disposeArBill material settle start");
            DynamicObject detailEntry = arBillEntryMap.get(arBillEntryId);
            // Receivable field names carry an e_ prefix on detail rows, unlike the payable detail
            // fields.
            BigDecimal lockedamt = detailEntry.getBigDecimal("e_lockedamt");
            // 锁定金额是负数的情况，付款单核销分录金额传过来是正数，取相反数；锁定金额是正数的情况，付款单核销分录金额传过来是负数，取原值
            disposeAmt = disposeAmt.multiply(new BigDecimal(lockedamt.signum()));
            // Here the amount keeps its own sign before being multiplied by the lockedamt sign.
            // Example: lockedamt -50 and amount 30 give -30, leaving -20 locked; amount -30 would
            // give 30, leaving -80.
            detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").subtract(disposeAmt));
            detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").add(disposeAmt));
            DynamicObjectCollection planEntries = arBill.getDynamicObjectCollection("planentity");
            // Plan rows are released in order with the same cover-or-exhaust rule as the payable
            // material branch.
            for (DynamicObject planEntry : planEntries) {
                BigDecimal planLockedAmt = planEntry.getBigDecimal("planlockedamt");
                if (planLockedAmt.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal curDisposeAmt =
                        planLockedAmt.abs().compareTo(disposeAmt.abs()) >= 0
                            ? disposeAmt : planLockedAmt;
                    planEntry.set("planlockedamt",
                        planEntry.getBigDecimal("planlockedamt").subtract(curDisposeAmt));
                    planEntry.set("unplanlockamt",
                        planEntry.getBigDecimal("unplanlockamt").add(curDisposeAmt));
                    disposeAmt = disposeAmt.subtract(curDisposeAmt);
                    if (disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
            }
        } else {
            logger.info("ApDisposeApi.disposeArBill plan settle start");
            // The receivable amount on the header plays the role the price-tax total plays for
            // payables.
            BigDecimal headAmt = arBill.getBigDecimal("recamount");
            DynamicObject planEntry = arBillEntryMap.get(arBillEntryId);
            BigDecimal lockedamt = planEntry.getBigDecimal("planlockedamt");
            // 锁定金额是负数的情况，付款单核销分录金额传过来是正数，取相反数；锁定金额是正数的情况，付款单核销分录金额传过来是负数，取原值
            disposeAmt = disposeAmt.multiply(new BigDecimal(lockedamt.signum()));
            // Example: plan locked 100 and amount 40 give 60 locked and 40 more unlocked.
            planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").subtract(disposeAmt));
            planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").add(disposeAmt));
            DynamicObjectCollection planEntries = arBill.getDynamicObjectCollection("planentity");
            // 当前是否完成结算和锁定
            BigDecimal unplanlockamtTotal = BigDecimal.ZERO;
            for (DynamicObject entry : planEntries) {
                unplanlockamtTotal = unplanlockamtTotal.add(entry.getBigDecimal("unplanlockamt"));
            }
            // Full release again means the plan rows' unlocked total equals the header amount
            // exactly, compared by value so scale differences do not matter.
            boolean isWbAll = unplanlockamtTotal.compareTo(headAmt) == 0;
            DynamicObject baseCurrency = arBill.getDynamicObject("basecurrency");
            // 根据本位币取出金额精度，默认为2
            int scale = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
            // Rows with a zero receivable amount are dropped before splitting, as on the payable
            // side.
            DynamicObjectCollection detailEntries = arBill.getDynamicObjectCollection("entry");
            // 过滤掉价税合计为零的情况
            List<DynamicObject> noPresenEntries = detailEntries.stream()
                .filter(detailentry -> detailentry.getBigDecimal("e_recamount")
                    .compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
            int entryCount = 0;
            // 剩余核销的金额
            BigDecimal remainDisposeAmt = disposeAmt;
            // Each non-zero row either becomes fully unlocked or takes a proportional share
            // rounded to the currency scale, with the last row absorbing the rounding.
            for (DynamicObject detailEntry : noPresenEntries) {
                if (isWbAll) {
                    detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_recamount"));
                    detailEntry.set("e_lockedamt", BigDecimal.ZERO);
                } else {
                    BigDecimal entryAmt = detailEntry.getBigDecimal("e_recamount");
                    entryCount++;
                    // 按比例分摊核销金额
                    BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
                    // 若为最后一个，则将剩余金额全部赋值给该分录
                    BigDecimal curSettleAmt = disposeAmt.multiply(proportion)
                        .setScale(scale, RoundingMode.HALF_UP);
                    // With a single non-zero row, that row is also the last one and receives the
                    // whole amount.
                    if (entryCount == noPresenEntries.size()) {
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").subtract(remainDisposeAmt));
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").add(remainDisposeAmt));
                    } else {
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").subtract(curSettleAmt));
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").add(curSettleAmt));
                    }
                    remainDisposeAmt = remainDisposeAmt.subtract(curSettleAmt);
                }
            }
        }
        logger.info("ApDisposeApi.disposeArBill settle end");
    }
    /**
     * 获取应付单回写操作所需字段
     */
    private List<String> getApDisposeSelectors() {
        // These names are joined into the select list for the payable load; a field read in the
        // writeback but missing here is not loaded.
        List<String> selectors = new ArrayList<>(10);
        selectors.add("org");
        selectors.add("basecurrency");
        selectors.add("pricetaxtotal");
        selectors.add("e_pricetaxtotal");
        selectors.add("unlockamt");
        selectors.add("lockedamt");
        selectors.add("planpricetax");
        selectors.add("unplanlockamt");
        selectors.add("planlockedamt");
        return selectors;
    }
    /**
     * 获取应收单回写操作所需字段
     */
    private List<String> getArDisposeSelectors() {
        // This list also requests currency and planpricetax, though the receivable writeback reads
        // neither.
        List<String> selectors = new ArrayList<>(10);
        selectors.add("org");
        selectors.add("basecurrency");
        selectors.add("recamount");
        selectors.add("e_recamount");
        selectors.add("e_unlockamt");
        selectors.add("e_lockedamt");
        selectors.add("planlockedamt");
        selectors.add("unplanlockamt");
        selectors.add("planpricetax");
        selectors.add("currency");
        return selectors;
    }
}
