// Stand-in for the AR/AP module's date helpers: a date cut to the start or the end of its day.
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
}
