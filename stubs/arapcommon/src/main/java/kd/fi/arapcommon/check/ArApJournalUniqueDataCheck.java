// Stand-in for the AR/AP module's check that a bill has at most one journal: the journals ("ap_journal", "ar_journal" when isAr) are objects naming their bill by "sourcebilltype" (the bill's entity) and "sourcebillid"; a bill named by more than one is reported.
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public abstract class ArApJournalUniqueDataCheck extends AbstractDataCheck {

    /** Whether the bills are receivable ones, whose journals are "ar_journal". */
    protected abstract boolean isAr();

    @Override
    public List<String> listSelector() {
        return Arrays.asList("id", "billno");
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
        return dataCheck(List.of(bill)).get(0);
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        List<Long> billIds = billList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        Map<Long, Integer> journals = new HashMap<>(billIds.size());
        for (DynamicObject journal : QueryServiceHelper.query(isAr() ? "ar_journal" : "ap_journal", "sourcebillid",
            new QFilter[] {new QFilter("sourcebilltype", "=", getEntityName()), new QFilter("sourcebillid", "in", billIds)})) {
            journals.merge(journal.getLong("sourcebillid"), 1, Integer::sum);
        }
        List<DataCheckResult> results = new ArrayList<>(billList.size());
        for (Long billId : billIds) {
            int count = journals.getOrDefault(billId, 0);
            results.add(count > 1 ? new DataCheckResult(ResManager.loadKDString("单据存在%s条日记账。",
                "ArApJournalUniqueDataCheck_0", "fi-arapcommon", count)) : new DataCheckResult());
        }
        return results;
    }
}
