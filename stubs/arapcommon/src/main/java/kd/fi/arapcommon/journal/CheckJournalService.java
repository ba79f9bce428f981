// Stand-in for the AR/AP module's journal check of orgs over a period: valid bills dated in the period without a journal (NoJournal) or with several (RepetitiveJournals), and journals dated in the period whose bill is gone or no longer valid (NoSourceBill); rules in JournalSource.
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckJournalService {

    private final List<Long> orgIds;
    private final Date startDate;
    private final Date endDate;

    /** The orgs and the period (both days included); app is the application checked by default. */
    public CheckJournalService(Long[] orgIds, Date startDate, Date endDate, String app) {
        this.orgIds = Arrays.asList(orgIds);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** The findings of the application ("ap" or "ar"), bill by bill, then journal by journal. */
    public List<JournalCheckResult> check(String app) {
        List<JournalCheckResult> results = new ArrayList<>();
        String journalEntity = JournalSource.journalEntity(app);
        for (String entity : JournalSource.entities(app)) {
            Map<Long, Integer> counts = new HashMap<>();
            for (DynamicObject journal : QueryServiceHelper.query(journalEntity, "sourcebillid",
                new QFilter[] {new QFilter("sourcebilltype", "=", entity)})) {
                counts.merge(journal.getLong("sourcebillid"), 1, Integer::sum);
            }
            for (DynamicObject bill : QueryServiceHelper.query(entity, "id,billno,billstatus", periodFilters("bizdate"),
                "billno")) {
                if (!JournalSource.isValid(bill)) {
                    continue;
                }
                int count = counts.getOrDefault(bill.getLong("id"), 0);
                if (count == 0) {
                    results.add(new JournalCheckResult(entity, bill.getString("billno"), "NoJournal", ""));
                } else if (count > 1) {
                    results.add(new JournalCheckResult(entity, bill.getString("billno"), "RepetitiveJournals",
                        String.valueOf(count)));
                }
            }
        }
        for (DynamicObject journal : QueryServiceHelper.query(journalEntity, "id,sourcebilltype,sourcebillid,sourcebillno",
            periodFilters("bizdate"), "id")) {
            DynamicObject bill = QueryServiceHelper.queryOne(journal.getString("sourcebilltype"), "id,billstatus",
                new QFilter[] {new QFilter("id", "=", journal.getLong("sourcebillid"))});
            if (bill == null || !JournalSource.isValid(bill)) {
                results.add(new JournalCheckResult(journalEntity, journal.getString("id"), "NoSourceBill",
                    journal.getString("sourcebillno")));
            }
        }
        return results;
    }

    private QFilter[] periodFilters(String dateField) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", "in", orgIds));
        if (startDate != null) {
            filters.add(new QFilter(dateField, ">=", startDate));
        }
        if (endDate != null) {
            filters.add(new QFilter(dateField, "<=", endDate));
        }
        return filters.toArray(new QFilter[0]);
    }
}
