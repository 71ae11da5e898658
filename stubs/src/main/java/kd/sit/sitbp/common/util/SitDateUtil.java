// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SitDateUtil {
    private SitDateUtil() {
    }

    /** The year and month as yyyyMM, 0 for no date. */
    public static int toYearMonth(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }
}
