// Replacement for the framework layer: date arithmetic on java.util.Date (system time zone).
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

/**
 * Dates are days: every result is a day at 00:00:00, except getDataFormat(date, false), which
 * gives the day's last second so that "<=" takes in the whole day. Weeks run Monday to Sunday.
 */
public final class DateUtils {

    private static final LocalTime LAST_SECOND = LocalTime.of(23, 59, 59);

    private DateUtils() {
    }

    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date for pattern " + pattern + ": " + text, e);
        }
    }

    /** The day of the date at 00:00:00 when startOfDay, else at 23:59:59. */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        if (date == null) {
            return null;
        }
        LocalDate day = toLocalDate(date);
        return startOfDay ? toDate(day) : toDate(day.atTime(LAST_SECOND));
    }

    public static Date getNextDay(Date date, int days) {
        return toDate(toLocalDate(date).plusDays(days));
    }

    public static Date getFirstDayOfWeek(Date date) {
        return toDate(toLocalDate(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    public static Date getMaxWeekDate(Date date) {
        return toDate(toLocalDate(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
    }

    public static Date getNextWeekMonday(Date date) {
        return toDate(toLocalDate(date).with(TemporalAdjusters.next(DayOfWeek.MONDAY)));
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toLocalDate(date).with(TemporalAdjusters.firstDayOfMonth()));
    }

    public static Date getMinMonthDate(Date date) {
        return getFirstDayOfMonth(date);
    }

    public static Date getMaxMonthDate(Date date) {
        return toDate(toLocalDate(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return toDate(toLocalDate(date).with(TemporalAdjusters.firstDayOfNextMonth()));
    }

    public static Date getLastDateOfNextMonth(Date date) {
        return toDate(toLocalDate(date).plusMonths(1).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getFirstSeasonDate(Date date) {
        LocalDate day = toLocalDate(date);
        int firstMonth = (day.getMonthValue() - 1) / 3 * 3 + 1;
        return toDate(LocalDate.of(day.getYear(), firstMonth, 1));
    }

    public static Date getLastSeasonDate(Date date) {
        LocalDate firstDay = toLocalDate(getFirstSeasonDate(date));
        return toDate(firstDay.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getFirstDayOfCurYear() {
        return toDate(LocalDate.now().with(TemporalAdjusters.firstDayOfYear()));
    }

    public static Date getLastDayOfCurYear() {
        return toDate(LocalDate.now().with(TemporalAdjusters.lastDayOfYear()));
    }

    private static LocalDate toLocalDate(Date date) {
        // Through the epoch millis: java.sql.Date does not support toInstant().
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return toDate(day.atStartOfDay());
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
