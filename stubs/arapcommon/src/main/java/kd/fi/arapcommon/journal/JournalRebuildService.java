// Stand-in for the AR/AP module's journal rebuild of orgs over a period: the journals dated in the period are deleted and made again from the valid bills dated in it (rules in JournalSource).
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JournalRebuildService {

    private final List<Long> orgIds;
    private final Date startDate;
    private final Date endDate;

    /** The orgs and the period (both days included). */
    public JournalRebuildService(List<Long> orgIds, Date startDate, Date endDate) {
        this.orgIds = orgIds;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** Rebuilds the journals of the application ("ap" or "ar"). */
    public void rebuild(String app) {
        DeleteServiceHelper.delete(JournalSource.journalEntity(app), periodFilters());
        List<DynamicObject> journals = new ArrayList<>();
        for (String entity : JournalSource.entities(app)) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, null, periodFilters(), "billno")) {
                if (JournalSource.isValid(bill)) {
                    journals.add(JournalSource.newJournal(entity, bill));
                }
            }
        }
        if (!journals.isEmpty()) {
            SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        }
    }

    private QFilter[] periodFilters() {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", "in", orgIds));
        if (startDate != null) {
            filters.add(new QFilter("bizdate", ">=", startDate));
        }
        if (endDate != null) {
            filters.add(new QFilter("bizdate", "<=", endDate));
        }
        return filters.toArray(new QFilter[0]);
    }
}
