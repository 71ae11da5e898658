// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.common.cache;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.concurrent.ConcurrentHashMap;

/** A cache per app, in memory, shared by all pages of the process. */
public class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> APPS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static HRAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, k -> new HRAppCache());
    }

    /** A string comes back as put; any other value as a new copy read from its JSON, as a shared cache gives it. */
    public <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        return v instanceof Json ? JSON.parseObject(((Json) v).text, type) : type.cast(v);
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
            return;
        }
        values.put(key, value instanceof String ? value : new Json(JSON.toJSONString(value, SerializerFeature.WriteMapNullValue)));
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }

    private static final class Json {
        private final String text;

        Json(String text) {
            this.text = text;
        }
    }
}
