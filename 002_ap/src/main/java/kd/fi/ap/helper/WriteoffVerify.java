/*
 * Decides whether a batch of finance payable bills may be reversed, and returns a CheckResult that
 * fails with a localized message naming the first bill and the first rule that blocks it. check
 * gathers the cross-bill facts up front: unfinished transactions and locks, downstream target
 * bills, transfer-pay and premium child bills, and bills whose estimate was revalued (from
 * getHadRevalPurBill). It then runs each loaded bill through the checks in a fixed order.
 * Settlement-mode parameters are cached per org for the length of one call.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class WriteoffVerify {

    /**
     * Fields loaded for each bill in check; the loop reads billstatus, billno, ispremium,
     * iswrittenoff, org and the locked/settled pairs of detailentry and planentity, so a new check
     * on another field must add it here.
     */
    private static final String WRITE_OFF_PROS = "billstatus, billno,ispremium, settlestatus, iswrittenoff, verifystatus, detailentry, lockedamt, "
            + "settledamt, org, planentity, planlockedamt, plansettledamt, inventry.i_srctype";

    /**
     * 冲销校验
     */
    public static CheckResult check(Object[] pks) {
        //返回的结果
        CheckResult result = new CheckResult();
        // A null or empty array fails at once, before any query runs.
        if (ObjectUtils.isEmpty(pks)) {
            result.setMessage(ResManager.loadKDString("传入的单据id不能为空","WriteoffVerify_10","fi-ap-common",new Object[]{}));
            result.setIspass(false);
            return result;
        }
        // Each id is kept in two forms: the plain id for the transaction-log lookup and an
        // "ap_finapbill#id" key for the lock lookup; the loop rebuilds the same key format, so the
        // two must stay identical.
        List<String> billIds4Msmod = new ArrayList<>(pks.length);
        List<String> billIds = new ArrayList<>(pks.length);
        for(Object pk : pks){
            billIds.add(pk.toString());
            billIds4Msmod.add("ap_finapbill"+"#"+pk.toString());
        }
        List<String> unFinishedIds = TxCheckUtil.loadUnfinishedTx("ap_verify",billIds);
        List<String> unFinishedIds4Msmod = TxCheckUtil.getLocked(billIds4Msmod);

        //付款结算模式 ap_003 1金额 2计划行
        Map<Long, Integer> settleModelParam = new HashMap<>(2);
        // The pks must hold Long values here, because the cast throws on any other type even
        // though the lists above only use toString.
        Set<Long> pkSet = Stream.of(pks).map(pk ->(Long)pk).collect(Collectors.toSet());
        //是否进行过清理/是否转付
        Map<Long, Map<String,Set<Long>>> dirtTargetBillMap =
                BOTPHelper.findDirtTargetBillMap("ap_finapbill", pkSet.toArray(new Long[0]));
        //是否转付
        QFilter qFilter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        // qFilter selects bills sourced from the checked bills and is shared by the transfer-pay
        // and premium queries that follow.
        qFilter.and("sourcebillid", "in", pks);
        QFilter tanspayFilter = new QFilter("istanspay", "=", Boolean.TRUE);
        DynamicObject[] tanspayBills = BusinessDataServiceHelper.load("ap_finapbill", "sourcebillid", new QFilter[]{qFilter, tanspayFilter});
        // Ids of checked bills that have at least one transfer-pay child; several children for one
        // parent collapse into one entry.
        Set<Long> isTanspayPks = Stream.of(tanspayBills).map(tanspayBill -> tanspayBill.getLong("sourcebillid")).collect(Collectors.toSet());
        //查询质保金单据
        QFilter premiumFilter = new QFilter("ispremium", "=", Boolean.TRUE);
        DynamicObject[] premiumBills = BusinessDataServiceHelper.load("ap_finapbill", "sourcebillid,detailentry.lockedamt,detailentry.settledamt", new QFilter[]{qFilter, premiumFilter});
        // Premium children grouped by their parent id, so a parent with two premium bills maps to
        // a list of two.
        Map<Long, List<DynamicObject>> premiumBillsMap = Stream.of(premiumBills).collect(Collectors.groupingBy(premiumBill -> premiumBill.getLong("sourcebillid")));

        //已经重估的单据集合
        List<Long> hadRevalSrcBusIds = getHadRevalPurBill(pks);

        QFilter qf = new QFilter("id", "in", pks);
        // Ids with no matching bill are simply absent from the array, so they pass without any
        // check.
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", WRITE_OFF_PROS,new QFilter[]{qf});
        for (DynamicObject finApBill : finApBills) {
            String billno = finApBill.getString("billno");
            // The colon is appended so every message below reads as the bill number followed by
            // the reason, e.g. a bill numbered X is shown as "X:".
            billno+=":";
            Long billId = finApBill.getLong("id");
            // The helper's shared rules run first, and any non-empty message from them ends the
            // whole check.
            String writeOffCheckMessage = FinApBillHelper.getWriteOffCheckMessage(finApBill);
            if (EmptyUtils.isNotEmpty(writeOffCheckMessage)) {
                result.setMessage(writeOffCheckMessage);
                result.setIspass(false);
                return result;
            }
            //分布式事务
            if(unFinishedIds.contains(String.valueOf(billId)) || unFinishedIds4Msmod.contains("ap_finapbill"+"#" + billId)){
                result.setMessage(ResManager.loadKDString("%s存在未完成的核销分布式事务，不能冲销，请通过‘联查-联查事务日志’功能查看对应的信息或在‘配置工具-分布式事务-事务查询’菜单查看相关信息。",
                        "WriteoffVerify_9", "fi-ap-common", new Object[]{billno}));
                result.setIspass(false);
                return result;
            }
            // 判断该应付单是否存在有效的暂估 重估
            if(hadRevalSrcBusIds.contains(billId)){
                result.setMessage(ResManager.loadKDString("单据编号%s 对应的暂估应付单已重估，不允许冲销。","WriteoffVerify_8","fi-ap-common",new Object[]{billno}));
                result.setIspass(false);
                return result;
            }
            //单据状态不为已审核，直接报错返回
            if (!BillStatusEnum.AUDIT.getValue().equals(finApBill.getString("billstatus"))){
                result.setMessage(ResManager.loadKDString("%s冲销失败，请审核后重试！","WriteoffVerify_0","fi-ap-common",new Object[]{billno}));
                result.setIspass(false);
                return result;
            }
            //是质保金单不可冲销
            if (finApBill.getBoolean("ispremium")){
                result.setMessage(ResManager.loadKDString("%s质保金单据不能冲销","WriteoffVerify_1","fi-ap-common",new Object[]{billno}));
                result.setIspass(false);
                return result;
            }
            //是冲销发起单不可再次冲销
            if (finApBill.getBoolean("iswrittenoff")){
                result.setMessage(ResManager.loadKDString("%s冲销单据不允许再次冲销！", "WriteoffVerify_3", "fi-ap-common", new Object[]{billno}));
                result.setIspass(false);
                return result;
            }
            // The org must be set; a bill without one would fail here with an exception rather
            // than a message.
            long orgId = finApBill.getDynamicObject("org").getLong("id");
            // Bills of the same org reuse the cached value, so the parameter is read once per org
            // per call.
            Integer ap003 = settleModelParam.get(orgId);
            if(ap003 == null){
                ap003 = SystemParameterHelper.getParameterInteger(orgId,"ap_003");
                settleModelParam.put(orgId,ap003);
            }
            //关联了下游单据：且占用金额与结算金额不等，则不能冲销
            if( 1 ==ap003){
                DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entries) {
                    BigDecimal lockedAmt = entry.getBigDecimal("lockedamt");
                    BigDecimal settledAmt = entry.getBigDecimal("settledamt");
                    if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
                        result.setMessage(ResManager.loadKDString("%s下游单据处于在途状态，不允许冲销！", "WriteoffVerify_4", "fi-ap-common", new Object[]{billno}));
                        result.setIspass(false);
                        return result;
                    }
                }
            }else if(2 == ap003){
                DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : entries) {
                    BigDecimal lockedAmt = entry.getBigDecimal("planlockedamt");
                    BigDecimal settledAmt = entry.getBigDecimal("plansettledamt");
                    if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
                        result.setMessage(ResManager.loadKDString("%s下游单据处于在途状态，不允许冲销！", "WriteoffVerify_4", "fi-ap-common", new Object[]{billno}));
                        result.setIspass(false);
                        return result;
                    }
                }
            }
            long finPK = finApBill.getLong("id");
            Map<String, Set<Long>> targetBills = dirtTargetBillMap.get(finPK);
            // The liquidation, transfer-pay and premium checks run only when the downstream lookup
            // returned an entry for this bill; a bill without one skips all three.
            if(targetBills != null){
                Set<String> keySet = targetBills.keySet();
                //关联了清理单据
                if (keySet.contains("ap_liquidation")) {
                    result.setMessage(ResManager.loadKDString("%s单据已进行过清理，不允许冲销！", "WriteoffVerify_5", "fi-ap-common", new Object[]{billno}));
                    result.setIspass(false);
                    return result;
                }
                //已进行过转付的单据不能冲销
                if(isTanspayPks.contains(finPK)){
                    result.setMessage(ResManager.loadKDString("%s单据已进行过转付，不允许冲销！", "WriteoffVerify_6", "fi-ap-common", new Object[]{billno}));
                    result.setIspass(false);
                    return result;
                }
                //下游质保金单据存在在途单据时不能冲销
                List<DynamicObject> finprems = premiumBillsMap.get(finPK);
                // The premium children are held to the same locked-versus-settled rule on their
                // detail lines, and the first unequal line fails the parent bill.
                if (!EmptyUtils.isEmpty(finprems)) {
                    for (DynamicObject finprem : finprems) {
                        DynamicObjectCollection prmentries = finprem.getDynamicObjectCollection("detailentry");
                        for (DynamicObject entry : prmentries) {
                            BigDecimal lockedAmt = entry.getBigDecimal("lockedamt");
                            BigDecimal settledAmt = entry.getBigDecimal("settledamt");
                            if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
                                result.setMessage(ResManager.loadKDString("%s下游质保金单据存在下游单据处于在途状态，不允许冲销！", "WriteoffVerify_7", "fi-ap-common", new Object[]{billno}));
                                result.setIspass(false);
                                return result;
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no bill failed, so the result carries no message.
        return result;
    }

    /**
     * 判断单据是否存在已重估
     *
     * @return 对应暂估应付单已重估的财务应付单id
     */

    private static List<Long> getHadRevalPurBill(Object[] pks) {
        // Bills are split into two paths. Those sourced directly from a business bill are flagged
        // when that source has hadrevaluation set. The rest are matched through business bills
        // that name them in srcfinbillid, and the revaluation flag is checked on those business
        // bills' own sources.
        List<Long> hadSrcRevalBusIds = new ArrayList<>(pks.length);
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billno,sourcebilltype,sourcebillid", new QFilter[]{
                new QFilter("id", "in", pks)
        });
        List<Long> directSrcBusIds = new ArrayList<>(2);
        List<Long> sameSrcFinIds = new ArrayList<>(2);
        for (DynamicObject bill : finApBills) {
            String srcType = bill.getString("sourcebilltype");
            // Only an exact "ap_busbill" source type takes the direct path; a null or any other
            // type falls to the second path.
            if ("ap_busbill".equals(srcType)) {
                directSrcBusIds.add(bill.getLong("sourcebillid"));
            } else {
                sameSrcFinIds.add(bill.getLong("id"));
            }
        }
        //查找已重估的
        if (directSrcBusIds.size() > 0) {
            DynamicObjectCollection hadRevalBusBill = QueryServiceHelper.query("ap_busbill", "id", new QFilter[]{
                    new QFilter("id", "in", directSrcBusIds),
                    new QFilter("hadrevaluation", "=", true)
            });
            // Ids of the direct sources that carry the revaluation flag; the loop then maps them
            // back to the payable bills that reference them.
            List<Long> hadRevalBusIds = hadRevalBusBill.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            for (DynamicObject bill : finApBills) {
                String billno = bill.getString("billno");
                Long sourcebillId = bill.getLong("sourcebillid");
                if (hadRevalBusIds.contains(sourcebillId)) {
                    hadSrcRevalBusIds.add(bill.getLong("id"));
                }
            }
        }
        if (sameSrcFinIds.size() > 0) {
            DynamicObjectCollection sameWoffBills = QueryServiceHelper.query("ap_busbill", "id,srcfinbillid,sourcebillid", new QFilter[]{
                    new QFilter("srcfinbillid", "in", sameSrcFinIds)
            });
            Map<Long, List<Long>> sameSrcFinToBusIdMap = new HashMap<>(2);
            List<Long> srcBusIds = new ArrayList<>(sameSrcFinIds.size());
            for (DynamicObject woffBill : sameWoffBills) {
                // The source id is read as a string and parsed, so a blank value would throw a
                // NumberFormatException.
                Long srcBusId = Long.valueOf(woffBill.getString("sourcebillid"));
                // If several business bills point to the same payable bill, all of their source
                // ids are kept in the map under that bill. Every one of them is also added to srcBusIds.
                sameSrcFinToBusIdMap.computeIfAbsent(woffBill.getLong("srcfinbillid"), k -> new ArrayList<>()).add(srcBusId);
                srcBusIds.add(srcBusId);
            }
            if (srcBusIds.size() > 0) {
                DynamicObjectCollection hadRevalSameSrcBills = QueryServiceHelper.query("ap_busbill", "id", new QFilter[]{
                        new QFilter("id", "in", srcBusIds),
                        new QFilter("hadrevaluation", "=", true)
                });
                // The early return still keeps any ids already found by the direct path.
                if (hadRevalSameSrcBills == null || hadRevalSameSrcBills.size() == 0) {
                    return hadSrcRevalBusIds;
                }
                List<Long> hadRevalBillIds = hadRevalSameSrcBills.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

                // For example, if payable bill 7 is named by business bills whose sources are 11
                // and 12, and only 12 is revalued, then 7 is added because one match is enough.
                for (Map.Entry<Long, List<Long>> entrySet : sameSrcFinToBusIdMap.entrySet()) {
                    // 找到暂估单需要判断就这个暂估单是否对冲发起单的反写单据 也即sourcebillid 是否就是重估的单据id
                    if (entrySet.getValue().stream().anyMatch(hadRevalBillIds::contains)) {
                        // 找到这个重估单是重估的哪个暂估单
                        hadSrcRevalBusIds.add(entrySet.getKey());
                    }
                }
            }
        }
        // Holds the payable bill ids from both paths, in the order they were found.
        return hadSrcRevalBusIds;
    }

}
