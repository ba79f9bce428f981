// Stand-in for the AR/AP module's check that the bill's org has started the application (payables, or receivables for "ar_" bills): its init record ("ap_init" / "ar_init") with a start date.
package kd.fi.arapcommon.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

public class BillAppStatusValidator extends AbstractValidator {

    /**
     * A bill fails when its org has no init record with a "startdate", and an ordinary bill (not
     * "isperiod") also when its business date lies before that start date (by day).
     */
    @Override
    public void validate() {
        String entity = getEntityKey() == null ? "" : getEntityKey();
        String initEntity = entity.startsWith("ar_") ? "ar_init" : "ap_init";
        Map<Long, DynamicObject> inits = new HashMap<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong("org.id");
            DynamicObject init = inits.computeIfAbsent(orgId, id -> QueryServiceHelper.queryOne(initEntity,
                "org,startdate", new QFilter[] {new QFilter("org", "=", id)}));
            Date startDate = init == null ? null : init.getDate("startdate");
            if (startDate == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织“%s”尚未启用应收应付系统，不能进行此操作。",
                    "BillAppStatusValidator_0", "fi-arapcommon"), bill.getString("org.name")));
                continue;
            }
            Date bizDate = bill.getDate("bizdate");
            if (!bill.getBoolean("isperiod") && bizDate != null && DateUtils.compareTo(bizDate, startDate) < 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%1$s的业务日期不能早于组织的启用日期（%2$tF）。",
                    "BillAppStatusValidator_1", "fi-arapcommon"), dataEntity.getBillNo(), startDate));
            }
        }
    }
}
