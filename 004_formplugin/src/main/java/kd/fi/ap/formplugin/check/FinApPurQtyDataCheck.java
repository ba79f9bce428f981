/*
 * Batch check on purchase-in bills (im_purinbill). For every billentry row it totals e_quantity
 * over the ap_busbill entry rows that BOTP traces downstream from it, and fails the bill when that
 * total exceeds the row's own qty. dataCheck(List) delegates to dataCheckApBills, which pre-fills
 * one successful result per bill in billList order, gathers entry ids, loads the downstream row
 * ids, queries ap_busbill once, builds a per-row total map and compares. FinApCheckSumAmtUtil does
 * the summing.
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
 * 采购入库单明细行数量大小和暂估单明细行数量大小不一致，虽然分录上标了溯源采购入库关联查看
 *
 */
public class FinApPurQtyDataCheck extends AbstractDataCheck {
    @Override
    public String getEntityName() {
        return "im_purinbill";
    }

    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("billentry.id");
        // qty is compared with the downstream total, and seq goes into the error message.
        selector.add("billentry.qty");
        selector.add("billentry.seq");
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        return getBaseFilter();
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
        List<DataCheckResult> results = new ArrayList<>(billList.size());
        // dataCheckApBills fills the list it is given and returns that same list.
        return dataCheckApBills(billList, results, "ap_busbill");
    }

    public List<DataCheckResult> dataCheckApBills(List<DynamicObject> billList ,
          List<DataCheckResult> results, String billFormId ){
        // Results start as successful, one per bill, so results.get(i) lines up with
        // billList.get(i) and a bill without an oversupplied row stays successful.
        billList.forEach(t ->{
            DataCheckResult result = new DataCheckResult();
            result.setSuccess(true);
            results.add(result);
        });
        List<Long> billIds = new ArrayList<>(10);
        // Entry rows from all bills are pooled so that BOTP and the ap_busbill query each run once
        // for the batch.
        DynamicObjectCollection allEntryColls = new DynamicObjectCollection();
        for (DynamicObject bill : billList) {
            DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("billentry");
            allEntryColls.addAll(entryColls);
            billIds.add(bill.getLong("id"));
        }
        List<Long> allEntryIds = allEntryColls.stream().map(t-> t.getLong("id")).collect(Collectors.toList());
        //通过本次采购入库单分录找到下游暂估单的分录
        Map<Long,Set<Long>> targetRowIdsMap  = BOTPHelper.loadTargetRowIdsMap("im_purinbill","billentry",
                allEntryIds.toArray(new Long[0]),"ap_busbill");
        //所有的下游的暂估单分录的id
        List<Long> allTarEntryIds = new ArrayList<>();
        for(Map.Entry<Long,Set<Long>> it : targetRowIdsMap.entrySet()){
            Set<Long> tarIds = it.getValue();
            // Null row sets are skipped when collecting downstream ids.
            if(tarIds != null){
                allTarEntryIds.addAll(tarIds);
            }
        }
        // Confines the query to the downstream rows found.
        QFilter filter =  new QFilter("entry.id","in",allTarEntryIds);
        QFilter[] filters = new QFilter[]{filter};
        // The result is flattened: each returned row is one ap_busbill entry carrying entry.id and
        // entry.e_quantity.
        DynamicObjectCollection apBills =  QueryServiceHelper.query("ap_busbill","id,entry.seq,entry.e_quantity,entry.id",filters);
        //采购入库单分录id<->下游暂估单分录数量合计
        Map<Long, BigDecimal> compareMap = new HashMap<>();
        for(Map.Entry<Long,Set<Long>> it : targetRowIdsMap.entrySet()){
            Long sourEntryId = it.getKey();
            Set<Long> tarIds = it.getValue();
            List<DynamicObject> tarBills = new ArrayList<>();
            // Scans all queried rows for each source row, so the cost grows with the number of
            // source rows times the number of downstream rows.
            for (int i = 0; i < apBills.size(); i++) {
                Long entryId = apBills.get(i).getLong("entry.id");
                if(tarIds.contains(entryId)){
                    tarBills.add(apBills.get(i));
                }
            }
            // A source row whose downstream rows were not returned gets no map entry and is
            // skipped during the comparison.
            if(tarBills != null && tarBills.size() > 0){
                // Example: source row 7001 traced to downstream rows 8001 (quantity 4) and 8002
                // (quantity 3) gives 7001 -> 7.
                BigDecimal allQty = FinApCheckSumAmtUtil.sumAmt(tarBills,"entry.e_quantity");
                compareMap.put(sourEntryId,allQty);
            }
        }
        for (int i = 0; i < billList.size(); i++) {
            DynamicObject bill = billList.get(i);
            DataCheckResult result = results.get(i);
            //每张单据都需要比较
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntrys) {
                Long entryId = entry.getLong("id");
                BigDecimal qty = entry.getBigDecimal("qty");
                if(compareMap.get(entryId) == null){
                    continue;
                }
                BigDecimal allQty = compareMap.get(entryId);
                // Only a total strictly above qty fails: with qty 7, a total of 7 passes and a
                // total of 8 fails.
                if(allQty.compareTo(qty) > 0){
                    result.setSuccess(false);
                    String msg = String.format(ResManager.loadKDString("单据编号为：%1$s的采购入库单第%2$s行分录超数量暂估应付,请检查！",
                            "FinApPurQtyDataCheck_0", "fi-ap-formplugin", new Object[0]), bill.getString("billno"), entry.get("seq"));
                    result.setErrorMessage(msg);
                    // The first oversupplied row sets the message, and later rows of the same bill
                    // are not examined.
                    break;
                }
            }
        }
        return results;
    }
}
