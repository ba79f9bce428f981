// Stand-in for the AR/AP module's tax helper: one "arap_taxlog" object in the host's store per financial bill whose tax is reported, and the orgs that calculate tax costs, named by enabled "arap_taxsetting" objects (org, isar, enable).
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaxHelper {

    /**
     * Logs each bill with tax: its entity ("ap_finapbill", "ar_finarbill" when isAr), "billid",
     * "billno", "org", "bizdate", "tax", "taxlocamt", the current user ("operator") and now
     * ("logtime"). Bills without tax are not logged.
     */
    public static void recordTaxLog(DynamicObject[] bills, boolean isAr) {
        List<DynamicObject> logs = new ArrayList<>(bills.length);
        Date now = new Date();
        for (DynamicObject bill : bills) {
            if (bill.getBigDecimal("tax").signum() == 0) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("arap_taxlog");
            log.set("entity", isAr ? "ar_finarbill" : "ap_finapbill");
            log.set("billid", bill.getLong("id"));
            log.set("billno", bill.getString("billno"));
            log.set("org", bill.get("org"));
            log.set("bizdate", bill.getDate("bizdate"));
            log.set("tax", bill.getBigDecimal("tax"));
            log.set("taxlocamt", bill.getBigDecimal("taxlocamt"));
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("logtime", now);
            logs.add(log);
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Whether the org calculates tax costs on its payables (receivables when isAr): an enabled
     * "arap_taxsetting" of the org and side (isar true for receivables, unset or false for payables) exists.
     */
    public static boolean isNeedTax(long orgId, boolean isAr) {
        return QueryServiceHelper.exists("arap_taxsetting", new QFilter[] {new QFilter("org", "=", orgId),
            new QFilter("isar", isAr ? "=" : "!=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)});
    }
}
