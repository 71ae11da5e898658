package kd.sit.sitbs.business.socinsurance.basefetchitem.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The social-insurance base fetch items and the fetch configurations (hsbs_sinsbsfetchcfg) that use them. */
public class BaseFetchItemService {
    private static final String FETCH_CFG = "hsbs_sinsbsfetchcfg";

    /**
     * For each fetch item, the first configuration whose "fetchitem" is that item and whose "enable"
     * is the status: {"id": cfg id, "name": cfg name}. Items without one get no key; never null.
     */
    public static Map<Long, Map<String, String>> getBaseFetchCfgInfoByStatus(List<Long> fetchItemIds, int status) {
        Map<Long, Map<String, String>> result = new HashMap<>();
        if (fetchItemIds == null || fetchItemIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("fetchitem.id", "in", fetchItemIds).and("enable", "=", String.valueOf(status));
        for (DynamicObject cfg : new HRBaseServiceHelper(FETCH_CFG).query("id,name,fetchitem", new QFilter[]{filter})) {
            Map<String, String> info = new HashMap<>();
            info.put("id", cfg.getString("id"));
            info.put("name", cfg.getString("name"));
            result.putIfAbsent(cfg.getLong("fetchitem.id"), info);
        }
        return result;
    }
}
