package kd.sit.sitbs.business.multiview;

import java.util.List;

/**
 * The cache of the business types each country is the belonging country of (sitbs_belongcountry).
 * No line of this module reads it, so nothing is kept here: clearing it and updating it after a
 * disable leave nothing behind.
 */
public final class BelongCountryCacheService {
    private static final BelongCountryCacheService INSTANCE = new BelongCountryCacheService();

    private BelongCountryCacheService() {
    }

    public static BelongCountryCacheService getInstance() {
        return INSTANCE;
    }

    public void clearCache() {
        // nothing is kept
    }

    /** Called after rows of these countries were disabled. */
    public void updateBelongCountryMap(List<String> countryIds) {
        // nothing is kept
    }
}
