// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Values handed from a form plugin to the operation that follows it, by key. */
public class GlobalParam {
    private static final Map<String, Object> VALUES = Collections.synchronizedMap(new HashMap<>());

    public static void set(String key, Object value) {
        VALUES.put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get(key);
    }
}
