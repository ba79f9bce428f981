/*
 * Batch data check for accounts-payable financial bills that compares each detail entry's verified
 * amount and quantity with sums taken from verify records. The framework loads the selected fields
 * for bills matching the base filter. Because isBatch returns true, the list overload of dataCheck
 * does the work. That method queries verify records for the whole batch once, builds per-entry
 * sums, and returns one result per bill in the same order as the input list.
 */
package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.ArApXDBHelper;

/**
 * 校验财务应付单的已核销金额、已核销数量与核销记录是否一致
 * */
public class FinApVerifyRecordDataCheck extends AbstractDataCheck {
    @Override
    public String getEntityName() {
        return "ap_finapbill";
    }

    @Override
    public List<String> listSelector() {
        // Only the bill id, the bill number, and each detail entry's id, verified quantity and
        // verified amount are loaded; the checks below read nothing else.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("detailentry.id");
        selector.add("detailentry.verifyquantity");
        selector.add("detailentry.verifyamount");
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

    /**
     * Returns null; the batch overload is the one that produces results.
     */
    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        List<DataCheckResult> result = new ArrayList<DataCheckResult>(16);
        List<Long> billIds = billList.stream().map(b -> b.getLong("id")).collect(Collectors.toList());
        // 构造查询核销记录的xdb过滤条件
        QFilter filter = new QFilter("entry.e_billid", "in", billIds);
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ap_finapbill", billIds.toArray(), false);
        filter.and(commonFilter);
        // 找到这几张单子的核销记录，按照单据的row为key分组，得到对应的分录核销金额合计
        DynamicObjectCollection asstBillVerifyCollection = QueryServiceHelper.query("ap_verifyrecord", "entry.e_billid,entry.e_billentryid,entry.e_verifyqty,entry.e_verifyamount", new QFilter[] { filter });
        // 已有核销记录的财务单Id，这些单据跳过不校验
        HashSet<Long> verifyFinBillIds = listVerifyFinBillId(asstBillVerifyCollection);
        // 核销金额按照分录维度分组合计
        Map<Long, BigDecimal> finEntryIdToVerifyAmtSummaryMap = getFinEntryIdToVerifySummaryMap("entry.e_verifyamount", asstBillVerifyCollection);
        // 核销数量按照分录维度分组合计
        Map<Long, BigDecimal> finEntryIdToVerifyQtySummaryMap = getFinEntryIdToVerifySummaryMap("entry.e_verifyqty", asstBillVerifyCollection);
        for (DynamicObject bill : billList) {
            // 已经有核销记录，按照正常数据处理
            if (verifyFinBillIds.contains(bill.getLong("id"))) {
                result.add(new DataCheckResult());
                continue;
            }
            // 无对应核销记录，但单据上已经存在核销金额，异常
            DynamicObjectCollection rowCollection = bill.getDynamicObjectCollection("detailentry");

            // Bills reaching this point had no verify record row carrying their id, so an entry
            // normally finds no sum and is compared with zero. For example, an entry showing a
            // verified amount of 50 fails. Amount is checked before quantity, and only the first
            // failure is reported for each bill.
            boolean verifyAmtEquals = isSummaryEquals(rowCollection, "verifyamount", finEntryIdToVerifyAmtSummaryMap);
            if (!verifyAmtEquals) {
                result.add(new DataCheckResult(ResManager.loadKDString("财务单已核销金额不等于本次核销金额合计", "FinApVerifyRecordDataCheck_0", "fi-ap-formplugin")));
                continue;
            }
            boolean verifyQtyEquals = isSummaryEquals(rowCollection, "verifyquantity", finEntryIdToVerifyQtySummaryMap);
            if (!verifyQtyEquals) {
                result.add(new DataCheckResult(ResManager.loadKDString("财务单已核销数量不等于本次核销数量合计", "FinApVerifyRecordDataCheck_1", "fi-ap-formplugin")));
                continue;
            }
            // 两个都校验通过
            result.add(new DataCheckResult());
        }
        return result;
    }

    /**
     * 某一列的核销金额或者核销数量，是否全部与合计相等
     *
     * @param rowEntryCollection 分录数据
     * @param propertyName 列名
     * @param summaryMap 合计
     * */
    private boolean isSummaryEquals(DynamicObjectCollection rowEntryCollection, String propertyName, Map<Long, BigDecimal> summaryMap) {
        // An empty entry collection returns true. compareTo ignores scale, so 5.00 equals 5; a
        // null entry value would throw.
        for (DynamicObject row : rowEntryCollection) {
            BigDecimal propertyValue = row.getBigDecimal(propertyName);
            // An entry with no record sum counts as zero.
            BigDecimal summaryValue = summaryMap.getOrDefault(row.getLong("id"), BigDecimal.ZERO);
            if (propertyValue.compareTo(summaryValue) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 已有核销记录的财务单Id
     *
     * @param asstBillVerifyCollection 核销记录动态对象集合
     */
    private HashSet<Long> listVerifyFinBillId(DynamicObjectCollection asstBillVerifyCollection) {
        HashSet<Long> result = new HashSet<Long>(16);
        for (DynamicObject bill : asstBillVerifyCollection) {
            result.add(bill.getLong("entry.e_billid"));
        }
        return result;
    }

    /**
     * 核销金额或核销数量按照分录维度分组合计
     *
     * @param propertyName 要合计的字段名
     * @param billList 核销记录集合
     */
    private Map<Long, BigDecimal> getFinEntryIdToVerifySummaryMap(String propertyName, List<DynamicObject> billList) {
        // Adds the values of rows that share an entry id: records of 30 and 20 for entry 7 give 50
        // under key 7. A null value in a record would throw on add.
        Map<Long, BigDecimal> billMap = new HashMap<Long, BigDecimal>(16);
        for (DynamicObject bill : billList) {
            Long entryId = bill.getLong("entry.e_billentryid");
            BigDecimal propertyValue = bill.getBigDecimal(propertyName);
            BigDecimal summary = billMap.getOrDefault(entryId, BigDecimal.ZERO);
            billMap.put(entryId, summary.add(propertyValue));
        }
        return billMap;
    }
}
