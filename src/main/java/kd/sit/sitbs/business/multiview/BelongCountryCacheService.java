package kd.sit.sitbs.business.multiview;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * The business types each country is the belonging country of: country id (as text) to the
 * business types of its enabled and audited sitbs_belongcountry rows, read once and kept until
 * cleared or updated.
 */
public final class BelongCountryCacheService {
    private static final BelongCountryCacheService INSTANCE = new BelongCountryCacheService();

    private volatile Map<String, Set<String>> map;

    private BelongCountryCacheService() {
    }

    public static BelongCountryCacheService getInstance() {
        return INSTANCE;
    }

    /** The business types the country is set for; empty when none. */
    public Set<String> getBusinessTypes(String countryId) {
        if (map == null) {
            map = read(null);
        }
        return map.getOrDefault(countryId, new HashSet<>());
    }

    public void clearCache() {
        map = null;
    }

    /** Reads the rows of these countries again, so that a disabled row no longer counts. */
    public void updateBelongCountryMap(List<String> countryIds) {
        Map<String, Set<String>> current = map;
        if (current == null || countryIds.isEmpty()) {
            return;
        }
        countryIds.forEach(current::remove);
        current.putAll(read(new QFilter("country", "in", countryIds)));
    }

    private static Map<String, Set<String>> read(QFilter countries) {
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter();
        if (countries != null) {
            filter.and(countries);
        }
        Map<String, Set<String>> read = new ConcurrentHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("sitbs_belongcountry").query("country,businesstype", new QFilter[]{filter})) {
            read.computeIfAbsent(row.getString("country"), k -> new HashSet<>()).add(row.getString("businesstype"));
        }
        return read;
    }
}
