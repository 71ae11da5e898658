// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.cache;

/** A named application cache: values by key, shared by all pages. */
public interface ISITAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void clear();
}
