// Stand-in for the AR/AP module's date helpers: a date cut to the start or the end of its day, dates compared by day or month, days before a date, the day a month before, and the days between two dates.
package kd.fi.arapcommon.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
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

    /** The start of the day the given number of days before the date's day. */
    public static Date getLastDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDataFormat(date, false));
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /** Whether both dates lie in the same month of the same year; false when either is missing. */
    public static boolean isSameMonth(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    /**
     * The whole days from the first date's day to the second's, times left out: positive when the
     * second day is later, for example 3 from the 1st to the 4th; 0 when either date is missing.
     */
    public static int getDiffDays(Date start, Date end) {
        if (start == null || end == null) {
            return 0;
        }
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(Instant.ofEpochMilli(start.getTime()).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(end.getTime()).atZone(zone).toLocalDate());
    }

    /** The start of the day one month before the date's day, e.g. 2026-02-28 for 2026-03-31. */
    public static Date getLastMonthDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDataFormat(date, false));
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }
}
