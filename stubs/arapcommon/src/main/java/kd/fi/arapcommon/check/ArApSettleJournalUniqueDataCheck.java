// Stand-in for the AR/AP module's check that each payment line is settled once per amount: the settle record rows naming a payment bill ("entry.e_billentity" "cas_paybill", "cas_recbill" when isAr) are grouped by the payment row ("entry.billentryid") and amount ("entry.settleamt"); where rows of several records share a group, none can be told to be the right one, so all those records are reported.
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public abstract class ArApSettleJournalUniqueDataCheck extends AbstractDataCheck {

    /** Whether the records are receivable ones, settled against receipt bills. */
    protected abstract boolean isAr();

    @Override
    public List<String> listSelector() {
        return Arrays.asList("id", "billno", "entry.e_billentity", "entry.billid", "entry.billentryid", "entry.settleamt");
    }

    /** Every settle record of the orgs and period. */
    @Override
    public QFilter getExtendQFilter() {
        return null;
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject record) {
        return dataCheck(List.of(record)).get(0);
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> records) {
        String payEntity = isAr() ? "cas_recbill" : "cas_paybill";
        Map<String, Set<Long>> recordsByLine = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                if (payEntity.equals(row.getString("e_billentity"))) {
                    String line = row.getLong("billentryid") + "#" + row.getBigDecimal("settleamt").stripTrailingZeros().toPlainString();
                    recordsByLine.computeIfAbsent(line, k -> new LinkedHashSet<>()).add(record.getLong("id"));
                }
            }
        }
        Set<Long> repeated = new LinkedHashSet<>();
        for (Set<Long> recordIds : recordsByLine.values()) {
            if (recordIds.size() > 1) {
                repeated.addAll(recordIds);
            }
        }
        List<DataCheckResult> results = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            results.add(repeated.contains(record.getLong("id")) ? new DataCheckResult(ResManager.loadKDString(
                "同一付款行被多条结算记录以相同金额结算，无法判断哪条异常。", "ArApSettleJournalUniqueDataCheck_0",
                "fi-arapcommon")) : new DataCheckResult());
        }
        return results;
    }
}
