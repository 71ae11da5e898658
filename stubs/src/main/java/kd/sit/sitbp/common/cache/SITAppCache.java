// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.cache;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/** The application caches by name; the same caches as HRAppCache under the same names. */
public final class SITAppCache implements ISITAppCache {
    private final IHRAppCache cache;

    private SITAppCache(IHRAppCache cache) {
        this.cache = cache;
    }

    public static ISITAppCache get(String name) {
        return new SITAppCache(HRAppCache.get(name));
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return cache.get(key, type);
    }

    public void clear() {
        cache.clear();
    }
}
