// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.common.util;

public class HRJSONUtils {
    /** A custom parameter given as a number or as its text, as a Long (null when absent). */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }
}
