package kd.fi.ap.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the AP bills: day starts and ends, month bounds, day offsets and day gaps.
 */
public class DateUtils {

    /**
     * A fixed 24-hour day, so plain millisecond gaps across a daylight-saving change are an hour
     * off.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Uses the default time zone and locale.
     */
    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Changes the passed calendar in place as well as returning its time.
     */
    private static Date startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The date at the start of its day, or with isStart false at the last second of its day.
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar calendar = calendar(date);
        // Only the change to the calendar is wanted here.
        startOfDay(calendar);
        if (!isStart) {
            // Next day's start less one second: 2025-06-01 10:30 gives 2025-06-01 23:59:59.000.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.SECOND, -1);
        }
        return calendar.getTime();
    }

    /** The first day of the date's month. */
    public static Date getMinMonthDate(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return startOfDay(calendar);
    }

    /** The last day of the date's month. */
    public static Date getMaxMonthDate(Date date) {
        Calendar calendar = calendar(date);
        // Takes the month's own length, e.g. 29 for February 2024.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return startOfDay(calendar);
    }

    /** The day that lies the given number of days before the date. */
    public static Date getLastDay(Date date, int days) {
        // A negative count moves forward instead.
        return getNextDay(date, -days);
    }

    /** The day that lies the given number of days after the date. */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = calendar(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return startOfDay(calendar);
    }

    /**
     * Keeps the time of day, unlike getNextDay; a day past the new month's end is clamped, so
     * January 31 plus one month gives February's last day.
     */
    public static Date addMonths(Date date, int months) {
        Calendar calendar = calendar(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** The whole days from the first date to the second, negative where the second comes first. */
    public static int getDiffDays(Date from, Date to) {
        // Division truncates toward zero: 36 hours gives 1, minus 36 hours gives -1.
        return (int) ((to.getTime() - from.getTime()) / DAY_MILLIS);
    }

    /** The days from the first date's day to the second date's day. */
    public static int getDiffDaysIgnoreTime(Date from, Date to) {
        // Rounding rather than truncating keeps a 23- or 25-hour day across a daylight-saving
        // change counted as one.
        return Math.round((startOfDay(calendar(to)).getTime() - startOfDay(calendar(from)).getTime()) / (float) DAY_MILLIS);
    }
}
