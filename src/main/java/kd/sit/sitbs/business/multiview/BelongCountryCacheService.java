package kd.sit.sitbs.business.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * The cache of the business types each country is the belonging country of: country id (as text)
 * to the business types of its enabled and audited sitbs_belongcountry rows, kept in the sitbs app
 * cache, where the other modules read it.
 */
public final class BelongCountryCacheService {
    private static final BelongCountryCacheService INSTANCE = new BelongCountryCacheService();

    private static final String CACHE_KEY = "belongCountryMap";

    private BelongCountryCacheService() {
    }

    public static BelongCountryCacheService getInstance() {
        return INSTANCE;
    }

    public void clearCache() {
        HRAppCache.get("sitbs").remove(CACHE_KEY);
    }

    /** Called after rows of these countries were disabled: their rows are read again. */
    @SuppressWarnings("unchecked")
    public void updateBelongCountryMap(List<String> countryIds) {
        HRAppCache cache = HRAppCache.get("sitbs");
        Map<String, List<String>> map = cache.get(CACHE_KEY, Map.class);
        if (map == null) {
            map = read(null);
        } else {
            countryIds.forEach(map::remove);
            map.putAll(read(new QFilter("country", "in", countryIds)));
        }
        cache.put(CACHE_KEY, map);
    }

    private static Map<String, List<String>> read(QFilter countries) {
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter();
        if (countries != null) {
            filter.and(countries);
        }
        Map<String, List<String>> map = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("sitbs_belongcountry").query("country,businesstype", new QFilter[]{filter})) {
            map.computeIfAbsent(String.valueOf(row.getLong("country.id")), k -> new ArrayList<>()).add(row.getString("businesstype"));
        }
        return map;
    }
}
