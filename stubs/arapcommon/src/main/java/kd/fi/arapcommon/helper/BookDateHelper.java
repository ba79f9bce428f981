// Stand-in for the AR/AP module's book date rule: a bill is booked on its business date, but never before its org's current closing date ("ap_closeaccount" / "ar_closeaccount": org, currentdate).
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BookDateHelper {

    /**
     * Sets "bookdate" on each bill: its "bizdate" (today when empty), moved forward to the org's
     * current closing date when that is later. isAr picks the receivable closing records.
     */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        String closeEntity = isAr ? "ar_closeaccount" : "ap_closeaccount";
        Map<Long, Date> currentDates = new HashMap<>();
        for (DynamicObject bill : bills) {
            long orgId = bill.getLong("org.id");
            Date currentDate = currentDates.computeIfAbsent(orgId, id -> {
                DynamicObject close = QueryServiceHelper.queryOne(closeEntity, "currentdate",
                    new QFilter[] {new QFilter("org", "=", id)});
                return close == null ? null : close.getDate("currentdate");
            });
            Date bookDate = bill.getDate("bizdate");
            if (bookDate == null) {
                bookDate = new Date();
            }
            if (currentDate != null && bookDate.before(currentDate)) {
                bookDate = currentDate;
            }
            bill.set("bookdate", bookDate);
        }
    }

    /** As setBookDate on bills, for the bill on a screen's model: "bookdate" is set through the model. */
    public static void setBookDate(IDataModel model, boolean isAr) {
        DynamicObject bill = model.getDataEntity();
        Date bookDate = bill.getDate("bizdate");
        if (bookDate == null) {
            bookDate = new Date();
        }
        DynamicObject close = QueryServiceHelper.queryOne(isAr ? "ar_closeaccount" : "ap_closeaccount", "currentdate",
            new QFilter[] {new QFilter("org", "=", bill.getLong("org.id"))});
        if (close != null && close.getDate("currentdate") != null && bookDate.before(close.getDate("currentdate"))) {
            bookDate = close.getDate("currentdate");
        }
        model.setValue("bookdate", bookDate);
    }
}
