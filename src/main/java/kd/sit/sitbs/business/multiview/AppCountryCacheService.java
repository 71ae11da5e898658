package kd.sit.sitbs.business.multiview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * The country of each app, per relation entity: app number to country id of the enabled and
 * audited relations, read from the entity on first use and kept until cleared or updated.
 */
public final class AppCountryCacheService {
    private static final AppCountryCacheService INSTANCE = new AppCountryCacheService();

    private final Map<String, Map<String, Long>> maps = new ConcurrentHashMap<>();

    private AppCountryCacheService() {
    }

    public static AppCountryCacheService getInstance() {
        return INSTANCE;
    }

    /** The country id of the app (by number) in the relation entity, or null when it has none. */
    public Long getCountryId(String appNumber, String relEntityName) {
        return maps.computeIfAbsent(relEntityName, rel -> read(rel, null)).get(appNumber);
    }

    /** Drops the map of the relation entity; null drops them all. */
    public void clearCache(String relEntityName) {
        if (relEntityName == null) {
            maps.clear();
        } else {
            maps.remove(relEntityName);
        }
    }

    /** Reads the relations of these apps again, so that a disabled relation no longer maps. */
    public void updateAppCountryMap(List<String> appNumbers, String relEntityName) {
        Map<String, Long> map = maps.get(relEntityName);
        if (map == null || appNumbers.isEmpty()) {
            return;
        }
        appNumbers.forEach(map::remove);
        map.putAll(read(relEntityName, new QFilter("app.number", "in", appNumbers)));
    }

    private static Map<String, Long> read(String relEntityName, QFilter apps) {
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter();
        if (apps != null) {
            filter.and(apps);
        }
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper(relEntityName).query("app.number,country.id", new QFilter[]{filter})) {
            map.put(row.getString("app.number"), row.getLong("country.id"));
        }
        return new ConcurrentHashMap<>(map);
    }
}
