// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * The page configuration of each multi-view scheme (sitbs_combinepagecfg), read from the store on
 * first use and kept until updated or cleared. A configuration is a map whose "PageJson" is the
 * JSON of the scheme's cards by area: {"toppage":[...],"mainpage":[...],"tabpage":[...],
 * "siderpage":[...]}, each card {id, number, name}.
 */
public final class CombinePageCfgCacheService {
    private static final CombinePageCfgCacheService INSTANCE = new CombinePageCfgCacheService();
    private static final String ENTITY = "sitbs_combinepagecfg";

    private final Map<Long, Map<String, Object>> cfgs = new ConcurrentHashMap<>();

    private CombinePageCfgCacheService() {
    }

    public static CombinePageCfgCacheService getInstance() {
        return INSTANCE;
    }

    /** The configuration of the scheme, or null when it does not exist. */
    public Map<String, Object> getCfg(Long cfgId) {
        Map<String, Object> cfg = cfgs.get(cfgId);
        if (cfg == null) {
            cfg = read(cfgId);
            if (cfg != null) {
                cfgs.put(cfgId, cfg);
            }
        }
        return cfg;
    }

    /** Reads the scheme again; a deleted scheme leaves the cache. */
    public void updateCfg(Long cfgId) {
        Map<String, Object> cfg = read(cfgId);
        if (cfg == null) {
            cfgs.remove(cfgId);
        } else {
            cfgs.put(cfgId, cfg);
        }
    }

    public void updateCfg(Object[] cfgIds) {
        for (Object id : cfgIds) {
            updateCfg(Long.valueOf(String.valueOf(id)));
        }
    }

    public void clearCache() {
        cfgs.clear();
    }

    private static Map<String, Object> read(Long cfgId) {
        DynamicObject scheme = Store.load(ENTITY, cfgId);
        if (scheme == null) {
            return null;
        }
        Map<String, Object> pages = new LinkedHashMap<>();
        List<Map<String, Object>> top = new ArrayList<>();
        if (scheme.getDynamicObject("toppage") != null) {
            top.add(card(scheme.getDynamicObject("toppage")));
        }
        pages.put("toppage", top);
        for (String area : new String[]{"main", "tab", "sider"}) {
            List<Map<String, Object>> cards = new ArrayList<>();
            for (DynamicObject row : scheme.getDynamicObjectCollection(area + "entry")) {
                cards.add(card(row.getDynamicObject(area + "pagereg")));
            }
            pages.put(area + "page", cards);
        }
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("PageJson", JSON.toJSONString(pages));
        return cfg;
    }

    private static Map<String, Object> card(DynamicObject page) {
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("id", page.getPkValue());
        card.put("number", page.getString("number"));
        card.put("name", page.getString("name"));
        return card;
    }
}
