// Stand-in for the AR/AP module's journal service: makes and removes the journals of given bills (rules in JournalSource).
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JournalService {

    /** Makes and saves a journal for each given bill (loaded again whole) that keeps one. */
    public void pushAndSaveJournals(DynamicObject[] bills) {
        List<DynamicObject> journals = new ArrayList<>(bills.length);
        for (DynamicObject given : bills) {
            String entity = given.getDataEntityType().getName();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(given.getPkValue(), entity);
            if (bill != null && JournalSource.isValid(bill)) {
                journals.add(JournalSource.newJournal(entity, bill));
            }
        }
        if (!journals.isEmpty()) {
            SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        }
    }

    /** Deletes every journal of the given bills. */
    public void deleteJournals(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            DeleteServiceHelper.delete(JournalSource.journalEntity(JournalSource.appOf(entity)), new QFilter[] {
                new QFilter("sourcebilltype", "=", entity), new QFilter("sourcebillid", "=", bill.getPkValue())});
        }
    }
}
