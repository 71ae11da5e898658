// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    /** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
    public static Date parseDate(String text) throws ParseException {
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).parse(text.trim());
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        return new SimpleDateFormat(pattern).parse(text.trim());
    }

    /** The whole days ("d") from start to end, counted on the calendar. */
    public static long dateDiff(String unit, Date start, Date end) {
        return java.time.temporal.ChronoUnit.DAYS.between(
                start.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate(),
                end.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
