// Stand-in for the AR/AP module's payment plan row worked out from payment terms: its due date and amount.
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.util.Date;

public class PlanRow {

    private final Date dueDate;
    private final BigDecimal planAmt;

    public PlanRow(Date dueDate, BigDecimal planAmt) {
        this.dueDate = dueDate;
        this.planAmt = planAmt;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }
}
