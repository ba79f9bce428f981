// Stand-in for the AR/AP module's check that each journal belongs to a valid bill: a journal of the entity (e.g. "ap_journal") names its bill by "sourcebilltype", "sourcebillid" and "sourcebillno"; a journal whose bill is gone or back before audit (billstatus "A" or "B") is reported.
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public abstract class ArApJournalExistsDataCheck extends AbstractDataCheck {

    @Override
    public List<String> listSelector() {
        return Arrays.asList("id", "billno", "sourcebilltype", "sourcebillid", "sourcebillno");
    }

    /** Every journal of the orgs and period. */
    @Override
    public QFilter getExtendQFilter() {
        return null;
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject journal) {
        return dataCheck(List.of(journal)).get(0);
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> journals) {
        Map<String, List<Long>> billIdsByEntity = new LinkedHashMap<>();
        for (DynamicObject journal : journals) {
            billIdsByEntity.computeIfAbsent(journal.getString("sourcebilltype"), k -> new ArrayList<>())
                .add(journal.getLong("sourcebillid"));
        }
        Set<String> validBills = new HashSet<>();
        for (Map.Entry<String, List<Long>> bills : billIdsByEntity.entrySet()) {
            if (bills.getKey().isEmpty()) {
                continue;
            }
            for (DynamicObject bill : QueryServiceHelper.query(bills.getKey(), "id", new QFilter[] {
                new QFilter("id", "in", bills.getValue()), new QFilter("billstatus", "not in", Arrays.asList("A", "B"))})) {
                validBills.add(bills.getKey() + "#" + bill.getLong("id"));
            }
        }
        List<DataCheckResult> results = new ArrayList<>(journals.size());
        for (DynamicObject journal : journals) {
            boolean valid = validBills.contains(journal.getString("sourcebilltype") + "#" + journal.getLong("sourcebillid"));
            results.add(valid ? new DataCheckResult() : new DataCheckResult(ResManager.loadKDString(
                "日记账的来源单据%s不存在或未审核。", "ArApJournalExistsDataCheck_0", "fi-arapcommon",
                journal.getString("sourcebillno"))));
        }
        return results;
    }
}
