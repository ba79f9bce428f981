// Stand-in for the AR/AP module's data-check condition: the orgs and the creation period of the bills to check.
package kd.fi.arapcommon.check.base;

import java.util.Date;
import java.util.List;

public class HealthCheckFilter {

    private List<Long> orgIds;
    private Date startDate;
    private Date endDate;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
