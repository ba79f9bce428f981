// Stand-in for the AR/AP module's plan row worked out by a plan split: its due date and the group amounts it takes.
package kd.fi.arapcommon.service.plan.split.entity;

import java.util.Date;

public class PlanRowData {

    private final Date dueDate;
    private final DetailGroupData groupData;

    public PlanRowData(Date dueDate, DetailGroupData groupData) {
        this.dueDate = dueDate;
        this.groupData = groupData;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public DetailGroupData getGroupData() {
        return groupData;
    }
}
