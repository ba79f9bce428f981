// Stand-in for the AR/AP module's checks before an org closes its books: the financial and business bills up to the closing date that are not audited yet.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

public class CloseAccountHelper {

    /**
     * The bills of the org (payables "ap_finapbill" and "ap_busbill", or "ar_finarbill" and
     * "ar_busbill" when isAr) dated from the current date to the closing date (by day) that are not
     * audited (billstatus not "C"), one map each: "entity", "billid", "billno", "bizdate",
     * "billstatus" and "reason". Without a current date every bill up to the closing date counts.
     */
    public static List<Map<String, Object>> getAllValidateInfos(boolean isAr, Long orgId, Date closeDate, Date currentDate) {
        List<Map<String, Object>> infos = new ArrayList<>();
        String[] entities = isAr ? new String[] {"ar_finarbill", "ar_busbill"} : new String[] {"ap_finapbill", "ap_busbill"};
        for (String entity : entities) {
            for (DynamicObject bill : QueryServiceHelper.query(entity, "id,billno,bizdate,billstatus",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("billstatus", "!=", "C")}, "id")) {
                Date bizDate = bill.getDate("bizdate");
                if (bizDate == null || DateUtils.compareTo(bizDate, closeDate) > 0
                    || currentDate != null && DateUtils.compareTo(bizDate, currentDate) < 0) {
                    continue;
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("entity", entity);
                info.put("billid", bill.getLong("id"));
                info.put("billno", bill.getString("billno"));
                info.put("bizdate", bizDate);
                info.put("billstatus", bill.getString("billstatus"));
                info.put("reason", ResManager.loadKDString("单据未审核。", "CloseAccountHelper_0", "fi-arapcommon"));
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Puts the failures on the close-account record: its "entryentity" rows are replaced by one row
     * per failure, each key of the failure kept in the row field "e_" + key (e_entity, e_billid,
     * e_billno, e_bizdate, e_billstatus, e_reason).
     */
    public static void bindFailedInfoToEntityEntry(DynamicObject closeAccountInfo, List<Map<String, Object>> infos) {
        DynamicObjectCollection rows = closeAccountInfo.getDynamicObjectCollection("entryentity");
        rows.clear();
        for (Map<String, Object> info : infos) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> value : info.entrySet()) {
                row.set("e_" + value.getKey(), value.getValue());
            }
        }
    }
}
