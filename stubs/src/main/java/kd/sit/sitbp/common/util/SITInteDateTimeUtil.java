// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates formatted for display ("yyyy-MM-dd"). */
public final class SITInteDateTimeUtil {
    private SITInteDateTimeUtil() {
    }

    public static String formatDate(String entity, String field, Date date) {
        return formateDate(date);
    }

    public static String formateDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
