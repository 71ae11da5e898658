// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** Strings kept for one page, in memory, by page id. */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> values;

    /** The cache of the page: every PageCache of the same page id holds the same values. */
    public PageCache(String pageId) {
        this.values = pageId == null ? new HashMap<>() : PAGES.computeIfAbsent(pageId, k -> new HashMap<>());
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
