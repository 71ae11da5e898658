// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** Objects kept in a view's page cache as JSON. */
public class HRPageCache {
    private final IPageCache cache;

    public HRPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public HRPageCache(IPageCache cache) {
        this.cache = cache;
    }

    public <T> T get(String key, Class<T> type) {
        String json = cache.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    public void put(String key, Object value) {
        cache.put(key, JSON.toJSONString(value));
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
