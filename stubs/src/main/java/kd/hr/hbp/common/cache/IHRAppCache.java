// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.common.cache;

/** A named application cache: values by key, shared by all pages. */
public interface IHRAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    void clear();
}
