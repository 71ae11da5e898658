// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.multiview;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.container.FlexPanelAp;

/** Builds the panels of a multi-view scheme's page from its configuration. */
public final class PageFrameLoadMetaHelper {
    private static final PageFrameLoadMetaHelper INSTANCE = new PageFrameLoadMetaHelper();

    private PageFrameLoadMetaHelper() {
    }

    public static PageFrameLoadMetaHelper getInstance() {
        return INSTANCE;
    }

    /** A panel holding one child panel per card of the main page, the side-bar tabs and the side-bar cards, keyed by card number. */
    public FlexPanelAp createDynamicPanelAp(Long cfgId) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey("dynamicpanel" + cfgId);
        Map<String, Object> cfg = CombinePageCfgCacheService.getInstance().getCfg(cfgId);
        if (cfg == null) {
            return panel;
        }
        JSONObject pages = JSON.parseObject((String) cfg.get("PageJson"));
        for (String area : new String[]{"mainpage", "tabpage", "siderpage"}) {
            JSONArray cards = pages.getJSONArray(area);
            for (Object card : cards == null ? List.of() : cards) {
                FlexPanelAp item = new FlexPanelAp();
                item.setKey(((JSONObject) card).getString("number"));
                panel.getItems().add(item);
            }
        }
        return panel;
    }
}
