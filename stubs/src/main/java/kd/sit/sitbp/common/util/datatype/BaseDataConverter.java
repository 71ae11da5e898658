// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.util.datatype;

/** Converts a value to Long, Integer or String; null and blank stay null. */
public final class BaseDataConverter {
    private BaseDataConverter() {
    }

    public static Object convert(Object value, Class<?> type) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        String text = value.toString().trim();
        if (type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        return type == String.class ? text : value;
    }
}
