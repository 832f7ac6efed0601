/*
 * Formats, parses and shifts java.util.Date values with SimpleDateFormat and Calendar, in the
 * default time zone and locale. It also tests whether a date, shifted by an amount of a Calendar
 * field, still lies after the current time. Each format or parse creates its own SimpleDateFormat,
 * and parse failures come back as null rather than as exceptions.
 */
package net.galnoren.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

final public class DateUtils {

    public static String format(String format, Date date) { return (new SimpleDateFormat(format)).format(date); }

    @SuppressWarnings("unused")
    public static String formatWithMillis(Date date) {
        if (null == date) return "";
        return format("yyyy-MM-dd HH:mm:ss.SSS", date);
    }

    @SuppressWarnings("unused")
    public static String formatSeconds(Date date) {
        if (null == date) return "";
        return format("yyyy-MM-dd HH:mm:ss", date);
    }

    /**
     * Returns null both for input TextUtils.isEmpty reports empty and for text the pattern cannot
     * parse; the ParseException is printed, not thrown.
     */
    public static Date parse(String format, String date) {
        if (TextUtils.isEmpty(date)) return null;
        Date parsed = null;
        try { parsed = (new SimpleDateFormat(format)).parse(date); } catch (ParseException ex) { ex.printStackTrace(); }
        return parsed;
    }

    @SuppressWarnings("unused")
    public static Date parseWithMillis(String date) { return parse("yyyy-MM-dd HH:mm:ss.SSS", date); }

    @SuppressWarnings("unused")
    public static Date parseSeconds(String date) { return parse("yyyy-MM-dd HH:mm:ss", date); }

    /**
     * A null base starts from the current time, so addToDate(Calendar.DATE, 1) gives this moment
     * tomorrow.
     */
    @SuppressWarnings("unused")
    public static Date addToDate(int field, int amount, Date base) {
        Calendar cal = Calendar.getInstance();
        if (null != base) cal.setTime(base);
        cal.add(field, amount);
        return cal.getTime();
    }

    @SuppressWarnings("unused")
    public static Date addToDate(int field, int amount) { return addToDate(field, amount, null); }

    /**
     * Fields are added largest first, and each add clamps to the month end. For example, Jan 31
     * plus one month and one day becomes Feb 28, then Mar 1, in a non-leap year.
     */
    @SuppressWarnings("unused")
    public static Date addToDate(Date base, int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        if (null != base) cal.setTime(base);
        if (0 != year)   cal.add(Calendar.YEAR, year);
        if (0 != month)  cal.add(Calendar.MONTH, month);
        if (0 != day)    cal.add(Calendar.DATE, day);
        if (0 != hour)   cal.add(Calendar.HOUR, hour);
        if (0 != minute) cal.add(Calendar.MINUTE, minute);
        if (0 != second) cal.add(Calendar.SECOND, second);
        return cal.getTime();
    }

    public static Date addToDate(Date base, int year, int month, int day) { return addToDate(base, year, month, day, 0, 0, 0); }

    /**
     * The result is negative, zero or positive as date plus amount of field lies before, at or
     * after now, and -1 for a null date. For example, yesterday shifted by DATE 2 is tomorrow, so
     * the result is positive.
     */
    @SuppressWarnings("unused")
    public static int compareWithNow(Date date, int field, int amount) {
        if (null == date)
            return -1;
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        target.add(field, amount);
        return target.compareTo(now);
    }

    /**
     * A null date gives false, since compareWithNow returns -1 for it.
     */
    @SuppressWarnings("unused")
    public static boolean isAfterNow(Date date, int field, int amount) {
        return 0 < compareWithNow(date, field, amount);
    }

    /**
     * True while date plus amount of the Calendar field is still ahead of now; a null date is
     * never within.
     */
    public static boolean isWithin(Date date, int field, int amount) {
        return null != date && isAfterNow(date, field, amount);
    }
}
