// Stand-in for the AR/AP module's check that an upstream row gives one estimate bill: finance writes an estimate bill ("ap_busbill", "ar_busbill" when isAr) off by amount against its upstream, so an upstream row (a row of a bill of another entity that the host links to the estimate's rows) may carry one estimate bill only; estimate bills sharing an upstream row with another one are reported.
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Links;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public abstract class BusArApSrcFinWoffDataCheck extends AbstractDataCheck {

    /** Whether the estimate bills are receivable ones. */
    protected abstract boolean isAr();

    @Override
    public List<String> listSelector() {
        return Arrays.asList("id", "billno", "entry.id", "entry.seq");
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
        String entity = getEntityName();
        Map<String, Set<Long>> estimatesByUpRow = new HashMap<>();
        Map<Long, List<String>> upRowsByRow = new HashMap<>();
        for (Links.Link link : Links.all()) {
            if (entity.equals(link.targetEntity) && !entity.equals(link.sourceEntity) && link.sourceEntryId != 0L) {
                String upRow = link.sourceEntity + "#" + link.sourceEntryId;
                estimatesByUpRow.computeIfAbsent(upRow, k -> new LinkedHashSet<>()).add(link.targetId);
                upRowsByRow.computeIfAbsent(link.targetEntryId, k -> new ArrayList<>()).add(upRow);
            }
        }
        List<DataCheckResult> results = new ArrayList<>(billList.size());
        for (DynamicObject bill : billList) {
            DataCheckResult result = new DataCheckResult();
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                for (String upRow : upRowsByRow.getOrDefault(row.getLong("id"), List.of())) {
                    int count = estimatesByUpRow.get(upRow).size();
                    if (count > 1 && result.isSuccess()) {
                        String estimate = isAr() ? ResManager.loadKDString("暂估应收单", "BusArApSrcFinWoffDataCheck_1",
                            "fi-arapcommon") : ResManager.loadKDString("暂估应付单", "BusArApSrcFinWoffDataCheck_2", "fi-arapcommon");
                        result = new DataCheckResult(ResManager.loadKDString(
                            "第%1$s行的上游单据行按金额财务核销，却生成了%2$s张%3$s。", "BusArApSrcFinWoffDataCheck_0",
                            "fi-arapcommon", row.getInt("seq"), count, estimate));
                    }
                }
            }
            results.add(result);
        }
        return results;
    }
}
