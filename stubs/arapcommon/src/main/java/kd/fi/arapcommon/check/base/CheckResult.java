// Stand-in for the AR/AP module's result of a data check run: the abnormal bills, their number, and a message where the run could not start.
package kd.fi.arapcommon.check.base;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {

    private final List<AbnormalBillInfo> bills = new ArrayList<>();
    private int total;
    private String message;

    /** The abnormal bills, to be added to. */
    public List<AbnormalBillInfo> getBills() {
        return bills;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
