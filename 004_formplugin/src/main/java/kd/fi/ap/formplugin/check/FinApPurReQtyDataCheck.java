/*
 * Checks purchase receipt bills against the ap_finapbill rows generated from them and fails a bill
 * when any receipt line has more downstream AP quantity than its own qty. listSelector names the
 * fields that the check later reads from each loaded bill, and the list overload of dataCheck
 * hands the bills to dataCheckApBills. That method uses BOTPHelper to map receipt rows to linked
 * AP rows and bills to linked AP heads. It then queries those AP rows, sums their quantity per
 * receipt row and compares the sum with the receipt line's qty. It returns one result per bill, in
 * billList order.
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
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 财务应付单超数量核销校验器
 * 收货单数量-应付单数量分录行>=0
 */
public class FinApPurReQtyDataCheck extends AbstractDataCheck {

    @Override
    public String getEntityName() {
        // Source entity key; the same key is passed to both BOTPHelper lookups in
        // dataCheckApBills.
        return "im_purreceivebill";
    }

    /**
     * 查询字段
     */
    @Override
    public List<String> listSelector() {
        // Each field listed here is read in dataCheckApBills: id for the BOTP head lookup,
        // billentry.id for row links, qty for the comparison, and billno with seq for the error
        // message. Dropping one breaks that read.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("billentry" + "." + "id");
        selector.add("billentry" + "." + "qty");
        selector.add("billentry" + "." + "seq");
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        // No filter of its own beyond the inherited base filter.
        return getBaseFilter();
    }

    @Override
    public boolean isBatch() {
        // Returns true; the check is carried out in the list overload below.
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        // Returns null; this class does no per-bill check.
        return null;
    }

    /**
     * 校验
     */
    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        // Must start empty so that the one result appended per bill keeps index i matched to
        // billList.get(i).
        List<DataCheckResult> results = new ArrayList<>(billList.size());
        // 根据收货单生成的财务应付单进行超数量校验
        return dataCheckApBills(billList, results);
    }

    /**
     * 根据采购收货单核销的应付单进行校验
     */
    public List<DataCheckResult> dataCheckApBills(List<DynamicObject> billList, List<DataCheckResult> results) {
        // Every bill starts as passing, and a failing line flips it later. Results are appended in
        // billList order, which the final loop depends on.
        billList.forEach(t -> {
            DataCheckResult result = new DataCheckResult();
            result.setSuccess(true);
            results.add(result);
        });
        Long[] billIds = new Long[billList.size()];
        DynamicObjectCollection allEntryColls = new DynamicObjectCollection();
        for (int i = 0; i < billList.size(); i++) {
            DynamicObject bill = billList.get(i);
            DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("billentry"); // 收货单
            allEntryColls.addAll(entryColls);
            billIds[i] = bill.getLong("id");
        }
        // 创建目标ID分组
        List<Long> allEntryIds = allEntryColls.stream()
                .map(t -> t.getLong("id"))
                .collect(Collectors.toList());
        // Maps each receipt billentry id to the ids of the ap_finapbill rows linked to it; its
        // keys drive the summing loop.
        Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("im_purreceivebill",
                "billentry",
                allEntryIds.toArray(new Long[0]),
                "ap_finapbill");
        List<Long> allTarEntryIds = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> it : targetRowIdsMap.entrySet()) {
            Set<Long> tarIds = it.getValue();
            if (tarIds != null) {
                allTarEntryIds.addAll(tarIds);
            }
        }

        // Collects the AP head ids linked to these receipts; they narrow the query below together
        // with the row ids.
        Map<Long, List<Long>> nearTargetBillIds = BOTPHelper.loadNearTarBillIds("im_purreceivebill", "ap_finapbill", billIds);
        List<Long> allTarHeadIds = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> it : nearTargetBillIds.entrySet()) {
            List<Long> tarIds = it.getValue();
            if (tarIds != null && tarIds.size() != 0) {
                allTarHeadIds.addAll(tarIds);
            }
        }
        // 查询所有的目标单单据
        QFilter filter = new QFilter("id", "in", allTarHeadIds);
        // Both conditions must hold, so only AP rows linked to these receipt lines are loaded, not
        // every row of the linked AP bills.
        filter.and(new QFilter("detailentry.id", "in", allTarEntryIds));
        QFilter[] filters = {filter};
        DynamicObjectCollection apBills = QueryServiceHelper.query(
                "ap_finapbill", "id,detailentry.quantity,detailentry.seq,detailentry.id", filters);
        // 遍历上面的目标数据求和
        Map<Long, BigDecimal> compareMap = new HashMap<>();
        // For each receipt row, gathers the AP rows whose detailentry.id is in its target set and
        // sums their quantity. The whole query result is scanned once per receipt row.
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
            // A receipt row with no loaded AP row gets no compareMap entry, and the check below
            // skips it.
            if (tarBills != null && tarBills.size() > 0) {
                BigDecimal allQty = FinApCheckSumAmtUtil.sumAmt(tarBills, "detailentry.quantity");
                compareMap.put(sourEntryId, allQty);
            }
        }
        // 可行性校验
        for (int i = 0; i < billList.size(); i++) {
            DynamicObject bill = billList.get(i);
            DataCheckResult result = results.get(i);
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntrys) {
                Long entryId = entry.getLong("id");
                BigDecimal qty = entry.getBigDecimal("qty");
                if (compareMap.get(entryId) == null) {
                    continue;
                }
                BigDecimal allQty = compareMap.get(entryId);
                // Only a sum above qty fails: qty 8 against AP quantities 5 and 3 gives 8 and
                // passes, while 5 and 4 gives 9 and fails.
                if (allQty.compareTo(qty) > 0) {
                    result.setSuccess(false);
                    String msg = String.format(ResManager.loadKDString("单据编号为：%1$s的采购收货单第%2$s行分录超数量财务应付,请检查！", "FinApPurReQtyDataCheck_0",
                            "fi-ap-formplugin"), bill.getString("billno"), entry.get("seq"));
                    result.setErrorMessage(msg);
                    // Ends the scan of this bill at its first failing line, so one message per
                    // bill names that line's seq.
                    break;
                }
            }
        }
        return results;
    }

}
