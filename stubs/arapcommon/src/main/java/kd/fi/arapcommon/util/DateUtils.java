// Stand-in for the AR/AP module's date helpers: a date cut to the start or the end of its day, and dates compared by day.
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * The day of the date without its time: its first moment (00:00:00.000), or with isEnd its last
     * moment (23:59:59.999). Null stays null.
     */
    public static Date getDataFormat(Date date, boolean isEnd) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, isEnd ? 23 : 0);
        calendar.set(Calendar.MINUTE, isEnd ? 59 : 0);
        calendar.set(Calendar.SECOND, isEnd ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, isEnd ? 999 : 0);
        return calendar.getTime();
    }

    /**
     * The two dates compared by their days, times left out: -1 when the first day is earlier, 1
     * when it is later, 0 on the same day. A missing date comes before any date.
     */
    public static int compareTo(Date first, Date second) {
        if (first == null || second == null) {
            return first == second ? 0 : first == null ? -1 : 1;
        }
        return Integer.signum(getDataFormat(first, false).compareTo(getDataFormat(second, false)));
    }
}
