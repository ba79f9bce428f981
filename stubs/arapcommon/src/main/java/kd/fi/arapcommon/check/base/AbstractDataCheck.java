// Stand-in for the AR/AP module's base of the bill data checks: loads the entity's bills of the condition's orgs and creation period that pass the check's own filter, runs the check on them (all at once or one by one) and reports the bills that break its rule.
package kd.fi.arapcommon.check.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractDataCheck implements DataCheckService {

    private final HealthCheckFilter healthCheckFilter = new HealthCheckFilter();

    /** The entity whose objects are checked. */
    public abstract String getEntityName();

    /** The fields the check reads. */
    public abstract List<String> listSelector();

    /** The check's own condition on the objects, beside the orgs and the period; null for none. */
    public abstract QFilter getExtendQFilter();

    /** Whether the check takes all objects at once (dataCheck of a list) or one by one. */
    public abstract boolean isBatch();

    public abstract DataCheckResult dataCheck(DynamicObject bill);

    /** One result per bill, in the order of the bills. */
    public abstract List<DataCheckResult> dataCheck(List<DynamicObject> billList);

    /** The bills a check looks at unless it says otherwise: the audited ones (billstatus "C"). */
    protected QFilter getBaseFilter() {
        return new QFilter("billstatus", "=", "C");
    }

    /** Takes the orgs ("org" in ...) and the period ("createtime" >= start, <= end) from the condition. */
    @SuppressWarnings("unchecked")
    @Override
    public void setQFilter(QFilter filter) {
        if ("org".equals(filter.getProperty())) {
            healthCheckFilter.setOrgIds((List<Long>) filter.getValue());
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            QFilter part = nest.getFilter();
            if ("createtime".equals(part.getProperty()) && ">=".equals(part.getCP())) {
                healthCheckFilter.setStartDate((Date) part.getValue());
            } else if ("createtime".equals(part.getProperty()) && "<=".equals(part.getCP())) {
                healthCheckFilter.setEndDate((Date) part.getValue());
            }
        }
    }

    /**
     * The bills of the orgs and period (a bound not given is open) that break the check's rule, each
     * with the check's message; a run without orgs gives only a message.
     */
    @Override
    public CheckResult getCheckResult() {
        CheckResult result = new CheckResult();
        List<Long> orgIds = healthCheckFilter.getOrgIds();
        if (orgIds == null || orgIds.isEmpty()) {
            result.setMessage(ResManager.loadKDString("组织范围不能为空", "AbstractDataCheck_0", "fi-arapcommon"));
            return result;
        }
        QFilter scope = new QFilter("org", "in", orgIds);
        if (healthCheckFilter.getStartDate() != null) {
            scope.and("createtime", ">=", healthCheckFilter.getStartDate());
        }
        if (healthCheckFilter.getEndDate() != null) {
            scope.and("createtime", "<=", healthCheckFilter.getEndDate());
        }
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load(getEntityName(),
            String.join(",", listSelector()), new QFilter[] {scope, getExtendQFilter()}));
        List<DataCheckResult> results = new ArrayList<>(bills.size());
        if (isBatch()) {
            if (!bills.isEmpty()) {
                results.addAll(dataCheck(bills));
            }
        } else {
            for (DynamicObject bill : bills) {
                results.add(dataCheck(bill));
            }
        }
        for (int i = 0; i < bills.size(); i++) {
            DataCheckResult checked = results.get(i);
            if (checked != null && !checked.isSuccess()) {
                DynamicObject bill = bills.get(i);
                result.getBills().add(new AbnormalBillInfo(bill.getLong("id"), bill.getString("billno"),
                    getEntityName(), checked.getErrorMessage()));
            }
        }
        result.setTotal(result.getBills().size());
        return result;
    }
}
