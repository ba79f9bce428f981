// Stand-in for the platform's date field control: the earliest and latest date it lets the user pick.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
