/*
 * Batch check on payable bills (ap_finapbill) pulled from purchase-in bills. For each detail row
 * it traces the upstream row in either im_purinbill or im_mdc_omcmplinbill, reads that row's
 * logisticsbill flag, and looks for an ap_verifyrecord that links the upstream row to this payable
 * row. dataCheck(List) loads the upstream ids through BOTPHelper, queries both upstream entities,
 * and builds the verify-record map and the two row-to-source maps before judging each bill. The
 * single-bill overload returns null, and the list overload does the work. Each bill yields one
 * result, in billList order, and fails on its first offending row.
 */
package kd.fi.ap.formplugin.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 采购入库单明细行存在核销记录，但是启用原材料的应付单未找到该明细行
 *
 */
public class FinApPurInVerifyDataCheck extends AbstractDataCheck {
    /**
     * Core upstream entity; it is also one of the two bill types matched in ap_verifyrecord.
     */
    private String getSourceBillEntityName() {
        return "im_purinbill";
    }

    /**
     * Second upstream entity; rows that are not traced to the core entity are looked up here
     * instead.
     */
    private String getSourceBillExtEntityName() {
        return "im_mdc_omcmplinbill";
    }

    @Override
    public String getEntityName() {
        return "ap_finapbill";
    }

    /**
     * Loads only the fields read in dataCheck(List): detailentry.id drives all row tracing and
     * detailentry.seq goes into the error message.
     */
    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("sourcebilltype");
        selector.add("detailentry.id");
        selector.add("detailentry.seq");
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        // On top of the base filter, limits the check to bills that record an upstream source id
        // greater than zero.
        return getBaseFilter().and("sourcebillid", ">", 0L);
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        // Returns null; results come from the list overload because isBatch returns true.
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        List<DataCheckResult> results = new ArrayList<>(16);

        // 财务核心版拉单
        Map<Long, List<Long>> sourceBillIdMap = BOTPHelper.loadNearUpBillIds(
                getEntityName(),
                getSourceBillEntityName(),
                billList.stream().map(entity -> entity.getLong("id")).toArray(Long[]::new));
        Set<Long> sourceBillIds = new HashSet<>();
        for (List<Long> value : sourceBillIdMap.values()) {
            sourceBillIds.addAll(value);
        }

        // 财务MRP版拉单
        Map<Long, List<Long>> sourceExtBillIdMap = BOTPHelper.loadNearUpBillIds(
                getEntityName(),
                getSourceBillExtEntityName(),
                billList.stream().map(entity -> entity.getLong("id")).toArray(Long[]::new));
        Set<Long> sourceExtBillIds = new HashSet<>();
        for (List<Long> value : sourceExtBillIdMap.values()) {
            sourceExtBillIds.addAll(value);
        }

        // When neither upstream entity yields an id, every bill gets a default DataCheckResult and
        // no further queries run, which keeps one result per bill.
        if (EmptyUtils.isEmpty(sourceBillIds) && EmptyUtils.isEmpty(sourceExtBillIds)) {
            // 存在本次校验单据溯源记录项找不到上游核心版、MRP一开始单据，直接跳过校验
            billList.forEach(bill -> results.add(new DataCheckResult()));
            return results;
        }

        // The dotted selector flattens the result, so each returned row is one billentry of an
        // upstream bill and one bill can contribute several rows.
        DynamicObjectCollection sourceBillList = QueryServiceHelper.query(getSourceBillEntityName(),
                "id,billentry.id,billentry.logisticsbill",
                new QFilter[]{new QFilter("id", "in", sourceBillIds)});

        DynamicObjectCollection sourceExtBillList = QueryServiceHelper.query(getSourceBillExtEntityName(),
                "id,billentry.id,billentry.logisticsbill",
                new QFilter[]{new QFilter("id", "in", sourceExtBillIds)});

        // 上游业务单分录存在核销记录，且在本次校验单据溯源记录中
        Map<Long, Set<Long>> verifyMainEntryIdToAsstEntryIdMap = getVerifyMainEntryIdToAsstEntryIdMap(
                sourceBillList, sourceExtBillList, billList);

        // 溯源记录上游核心版明细id<->是否物流单据映射
        Map<Long, Boolean> sourceEntryIdToIsTicMap = sourceBillList.stream().collect(Collectors.toMap(
                entity -> entity.getLong("billentry.id"),
                entity -> entity.getBoolean("billentry.logisticsbill")));

        // 溯源记录上游MRP明细id<->是否物流单据映射
        Map<Long, Boolean> sourceExtEntryIdToIsTicMap = sourceExtBillList.stream().collect(Collectors.toMap(
                entity -> entity.getLong("billentry.id"),
                entity -> entity.getBoolean("billentry.logisticsbill")));

        // 应付单、上游核心版
        Map<Long, Set<Long>> finEntryIdToSourceEntryIds = getFinEntryIdToSourceEntryIdsMap(
                billList, getSourceBillEntityName());

        // 应付单、上游MRP
        Map<Long, Set<Long>> finEntryIdToSourceExtEntryIds = getFinEntryIdToSourceEntryIdsMap(
                billList, getSourceBillExtEntityName());

        // 步骤1：明细行分录按id从溯源记录找到上游一开始业务单据
        // 步骤2：上游一开始业务单据是物流单据，或不是物流单据且未找到本次校验单据的核销记录，则存在异常
        for (DynamicObject bill : billList) {
            boolean normal = true;
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                long entryId = row.getLong("id");
                int seq = row.getInt("seq");

                // 步骤1：明细行分录按id从溯源记录找到上游一开始核心版明细
                boolean sourceBill = isSourceBill(entryId, finEntryIdToSourceEntryIds);
                // A row with no traced source yields 0. If no upstream row carries id 0, ticEntry
                // then stays null and the row passes.
                long sourceEntryId = getSourceEntryId(
                        sourceBill, entryId, finEntryIdToSourceEntryIds, finEntryIdToSourceExtEntryIds);

                // 步骤2：上游一开始业务单据是物流单据，或不是物流单据且未找到本次校验单据的核销记录，则存在异常
                Boolean ticEntry = null;
                if (sourceBill && sourceEntryIdToIsTicMap.get(sourceEntryId) != null) {
                    // 上游核心版业务单据
                    ticEntry = sourceEntryIdToIsTicMap.get(sourceEntryId);
                } else if (!sourceBill && sourceExtEntryIdToIsTicMap.get(sourceEntryId) != null) {
                    // 上游MRP业务单据
                    ticEntry = sourceExtEntryIdToIsTicMap.get(sourceEntryId);
                }

                // 当前应付单明细行在本次校验单据核销记录中的核销的来源单据行：
                // 上游行和非本次上游行都有可能，因为可能同时存在与多笔上游存在核销单情况
                Set<Long> verityEntryIds = verifyMainEntryIdToAsstEntryIdMap.get(sourceEntryId);
                // A row passes when its upstream flag is unknown, or when the upstream row is not
                // a logistics row and a verify record links it to this payable row. Example:
                // upstream row 501 has logisticsbill false and the map holds 501 -> {9001};
                // payable row 9001 passes and row 9002 fails. If 501 had logisticsbill true, both
                // rows would fail.
                boolean actual = ticEntry == null
                        || (!ticEntry && verityEntryIds != null && verityEntryIds.contains(entryId));
                if (!actual) {
                    // 暂估单明细行：物流单据来源，或非物流单据来源且未找到来源单据的核销记录
                    normal = false;
                    DataCheckResult result = new DataCheckResult(String.format(
                            ResManager.loadKDString("明细行分录第%s行,物流单据行存在核销记录或非物流单据行未找到核销记录",
                                    "FinApPurInVerifyDataCheck_0", "fi-ap-formplugin", new Object[0]), seq));
                    results.add(result);
                    // Stops at the first failing row, so a bill adds one failing result, and
                    // normal=false keeps a passing result from being added as well.
                    break;
                }
            }

            // Adds the passing result only when no row failed, so the results list stays one entry
            // per bill.
            if (normal) {
                results.add(new DataCheckResult());
            }
        }
        return results;
    }

    /**
     * 根据应付单行是否是核心版数据找到上游一开始业务行
     * @param sourceBill 应付单行是否是核心版数据
     * @param entryId 应付单行Id
     * @param finEntryIdToSourceEntryIds 应付单行、上游核心版
     * @param finEntryIdToSourceExtEntryIds 应付单行、上游MRP
     */
    private long getSourceEntryId(
            boolean sourceBill,
            long entryId,
            Map<Long, Set<Long>> finEntryIdToSourceEntryIds,
            Map<Long, Set<Long>> finEntryIdToSourceExtEntryIds) {
        // If a row maps to more than one source id, which one findAny returns is unspecified,
        // because a HashSet stream has no order.
        if (sourceBill) {
            // 上游核心版数据
            return finEntryIdToSourceEntryIds.getOrDefault(
                    entryId,
                    new HashSet<>())
                    .stream()
                    .findAny()
                    .orElse(0L);
        }

        // Extension path; it also falls back to 0 when the row has no entry in the map.
        return finEntryIdToSourceExtEntryIds.getOrDefault(
                entryId,
                new HashSet<>())
                .stream()
                .findAny()
                .orElse(0L);
    }

    /**
     * 根据应付单行Id判断是否来源于核心版
     * 核心版、MRP，只有一个，不会多个、且不会同时存在
     * @param entryId 应付单行Id
     * @param finEntryIdToSourceEntryIds 【应付单行、上游核心版】
     */
    private boolean isSourceBill(long entryId, Map<Long, Set<Long>> finEntryIdToSourceEntryIds) {
        // Depends only on the core map, so a row with no source in either entity is also
        // classified as extension-sourced.
        if (EmptyUtils.isEmpty(finEntryIdToSourceEntryIds.get(entryId))) {
            // 来源单据非核心版，即MRP
            return false;
        }
        // 来源单据是核心版
        return true;
    }

    /**
     * 上游业务单分录存在核销记录，且在本次校验单据中(应付单分录)
     * @param mainBillEntryIds 上游业务单单据分录id
     * @param asstBillEntryIds 应付款单应付单单据分录id
     */
    private List<DynamicObject> listVerifyRecord(List<Long> mainBillEntryIds,
                                                 List<Long> asstBillEntryIds) {
        // Every filter must hold: the main side is one of the two upstream types with billentryid
        // among the upstream rows, and the entry side is ap_finapbill with e_billentryid among
        // this batch's rows. Only records that tie these upstream rows to these payable rows come
        // back, one row per entry.
        return QueryServiceHelper.query(
                "ap_verifyrecord",
                "billentryid,entry.e_billentryid",
                new QFilter[]{new QFilter(
                        "billtype",
                        "in",
                        Arrays.asList(getSourceBillEntityName(), getSourceBillExtEntityName())),
                        new QFilter("entry.e_billtype", "=", getEntityName()),
                        new QFilter("billentryid", "in", mainBillEntryIds),
                        new QFilter("entry.e_billentryid", "in", asstBillEntryIds)});
    }

    /**
     * 上游核心版、MRP业务单分录存在核销记录，且在本次校验单据中(应付单分录)
     */
    private Map<Long, Set<Long>> getVerifyMainEntryIdToAsstEntryIdMap(
            DynamicObjectCollection sourceBillList,
            DynamicObjectCollection sourceExtBillList,
            List<DynamicObject> billList) {
        // Core and extension entry ids are joined into one list because listVerifyRecord filters
        // on both upstream types at once.
        List<Long> sourceBillEntryIds = sourceBillList.stream().map(entity -> entity.getLong("billentry.id")).collect(Collectors.toList());
        List<Long> sourceExtBillEntryIds = sourceExtBillList.stream().map(entity -> entity.getLong("billentry.id")).collect(Collectors.toList());
        sourceBillEntryIds.addAll(sourceExtBillEntryIds);

        // Collects the detail row ids of the whole batch, so a single query serves every bill.
        List<Long> finBillEntryIds = new ArrayList<>(16);
        for (DynamicObject bill : billList) {
            DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("detailentry");
            entryCollection.forEach(row -> finBillEntryIds.add(row.getLong("id")));
        }

        // 上游业务单分录存在核销记录，且在本次校验单据中(应付单分录)
        List<DynamicObject> verifyList = listVerifyRecord(sourceBillEntryIds, finBillEntryIds);

        // Map<上游核销单分录id，list应付单分录id>
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Groups the flattened verify rows by upstream entry id, so (501, 9001) and (501, 9002)
        // become 501 -> {9001, 9002}. The put is needed because a new set from getOrDefault is not
        // stored in the map on its own.
        verifyList.forEach(entity -> {
            Set<Long> value = result.getOrDefault(entity.getLong("billentryid"), new HashSet<>(16));
            value.add(entity.getLong("entry.e_billentryid"));
            result.put(entity.getLong("billentryid"), value);
        });
        return result;
    }

    /**
     * 应付单分集id与上游核心版0或MRP1对应关系
     * @param billList 应付单
     * @param sourceEntityName 上游
     */
    private Map<Long, Set<Long>> getFinEntryIdToSourceEntryIdsMap(
            List<DynamicObject> billList,
            String sourceEntityName) {
        // Gathers every detail row id of the batch into a set, so each row is sent to BOTP once.
        Set<Long> finEntryIds = new HashSet<>(16);
        for (DynamicObject bill : billList) {
            finEntryIds.addAll(bill.getDynamicObjectCollection("detailentry")
                    .stream().map(row -> row.getLong("id")).collect(Collectors.toSet()));
        }

        // 应付单分集id与上游单据对应关系
        return BOTPHelper.loadSourceRowIdsMap(getEntityName(), "detailentry",
                finEntryIds.toArray(new Long[0]), sourceEntityName);
    }
}
