/*
 * Flags purchase inbound bills whose lines have been carried into more AP quantity than the line
 * itself holds. Each bill's billentry rows are gathered, BOTPHelper supplies the linked target row
 * ids per source row and the linked target head ids per bill, and one query loads the matching
 * detailentry rows of ap_finapbill. Their quantities are then summed per source row. A bill fails
 * at its first line whose summed downstream quantity exceeds its own qty, and results line up with
 * billList by index.
 */
package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 财务应付单超数量核销校验器(生单到财务应付单)校验逻辑独立
 * 采购入库单数量-财务应付单数量分录行>=0
 */
public class FinApPurQtyFinDataCheck extends FinApPurQtyDataCheck {

    @Override
    public String getEntityName() {
        // Source entity whose billentry rows are the check's source rows; the same key is passed
        // to BOTPHelper below.
        return "im_purinbill";
    }

    /**
     * 校验
     */
    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        // Starts empty so that the one-result-per-bill appends in dataCheckApBills keep
        // results.get(i) aligned with billList.get(i).
        List<DataCheckResult> results = new ArrayList<>(16);
        // 采购入库单与财务应付之间的超额核销
        return dataCheckApBills(billList, results, "ap_finapbill");
    }

    /**
     * 采购入库单与财务应付之间的超额核销
     */
    @Override
    public List<DataCheckResult> dataCheckApBills(List<DynamicObject> billList, List<DataCheckResult> results, String billFormId) {
        // Every bill starts as passing, and only a failing line later flips its result. This
        // relies on results being empty on entry; otherwise index i in the final loop would point
        // at an earlier result.
        billList.forEach(t -> {
            DataCheckResult result = new DataCheckResult();
            result.setSuccess(true);
            results.add(result);
        });
        Long[] billIds = new Long[billList.size()];
        DynamicObjectCollection allEntryColls = new DynamicObjectCollection();
        for (int i = 0; i < billList.size(); i++) {
            DynamicObject bill = billList.get(i);
            DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("billentry"); // 入库单
            allEntryColls.addAll(entryColls);
            billIds[i] = bill.getLong("id");
        }
        // 创建目标ID分组
        List<Long> allEntryIds = allEntryColls.stream()
                .map(t -> t.getLong("id"))
                .collect(Collectors.toList());
        // Maps each source billentry id to the ids of the target rows linked to it in billFormId;
        // its keys drive the summing loop below.
        Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("im_purinbill",
                "billentry",
                allEntryIds.toArray(new Long[0]),
                billFormId);
        List<Long> allTarEntryIds = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> it : targetRowIdsMap.entrySet()) {
            Set<Long> tarIds = it.getValue();
            if (tarIds != null) {
                allTarEntryIds.addAll(tarIds);
            }
        }

        Map<Long, List<Long>> nearTargetBillIds = BOTPHelper.loadNearTarBillIds("im_purinbill", "ap_finapbill", billIds);
        List<Long> allTarHeadIds = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> it : nearTargetBillIds.entrySet()) {
            List<Long> tarIds = it.getValue();
            if (tarIds != null && tarIds.size() != 0) {
                allTarHeadIds.addAll(tarIds);
            }
        }
        // 查询所有的目标单单据
        QFilter filter = new QFilter("id", "in", allTarHeadIds);
        // Filtering on both head id and row id keeps only the downstream rows linked to these
        // source lines, not every line of the same AP bills.
        filter.and(new QFilter("detailentry.id", "in", allTarEntryIds));
        QFilter[] filters = {filter};
        DynamicObjectCollection apBills = QueryServiceHelper.query(
                "ap_finapbill", "id,detailentry.seq,detailentry.quantity,detailentry.id", filters);
        // 遍历上面的目标数据求和
        Map<Long, BigDecimal> compareMap = new HashMap<>();
        // For each source row, picks the queried AP rows whose detailentry.id is in that row's
        // target set; all of apBills is scanned once per source row.
        for (Map.Entry<Long, Set<Long>> it : targetRowIdsMap.entrySet()) {
            Long sourEntryId = it.getKey();
            Set<Long> tarIds = it.getValue();
            List<DynamicObject> tarBills = new ArrayList<>();
            for (int i = 0; i < apBills.size(); i++) {
                Long entryId = apBills.get(i).getLong("detailentry.id");
                if (tarIds.contains(entryId)) {
                    tarBills.add(apBills.get(i));
                }
            }
            // A source row with no matching AP row gets no compareMap entry, and the final loop
            // skips it.
            if (tarBills != null && tarBills.size() > 0) {
                BigDecimal allQty = FinApCheckSumAmtUtil.sumAmt(tarBills, "detailentry.quantity");
                compareMap.put(sourEntryId, allQty);
            }
        }
        // 可行性校验
        for (int i = 0; i < billList.size(); i++) {
            DataCheckResult result = results.get(i);
            DynamicObject bill = billList.get(i);
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntrys) {
                Long entryId = entry.getLong("id");
                BigDecimal qty = entry.getBigDecimal("qty");
                if (compareMap.get(entryId) == null) {
                    continue;
                }
                BigDecimal allQty = compareMap.get(entryId);
                // Strictly greater fails and equality passes: a line of qty 10 with AP rows of 6
                // and 5 sums to 11 and fails, while rows of 6 and 4 sum to 10 and pass.
                if (allQty.compareTo(qty) > 0) {
                    result.setSuccess(false);
                    String msg = String.format(ResManager.loadKDString("单据编号为：%1$s的采购入库单第%2$s行分录超数量财务应付,请检查！", "FinApPurQtyFinDataCheck_0",
                            "fi-ap-formplugin"), bill.getString("billno"), entry.get("seq"));
                    result.setErrorMessage(msg);
                    // Stops at the first failing line, so each bill's message names only that
                    // line's seq.
                    break;
                }
            }
        }
        return results;
    }

}
