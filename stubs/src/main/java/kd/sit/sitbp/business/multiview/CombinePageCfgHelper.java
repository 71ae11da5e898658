// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.multiview;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Rules on the belonging countries of the multi-view schemes (sitbs_combinepagecfg). */
public final class CombinePageCfgHelper {
    private static final String ENTITY = "sitbs_combinepagecfg";

    private CombinePageCfgHelper() {
    }

    /** The belonging countries of the audited and enabled schemes. */
    public static Set<Long> getAlreadyUsedBelongCountries() {
        Set<Long> countries = new HashSet<>();
        for (DynamicObject row : Store.query(ENTITY, new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"))) {
            countries.add(row.getLong("belongcountry.id"));
        }
        return countries;
    }

    /** Whether two or more of the schemes (by pk) that the operation acts on share a belonging country. */
    public static boolean checkSameBelongCountry(List<String> pkIds, String operateKey) {
        Set<Long> countries = new HashSet<>();
        for (DynamicObject row : Store.query(ENTITY, new QFilter("id", "in", pkIds))) {
            if (!countries.add(row.getLong("belongcountry.id"))) {
                return true;
            }
        }
        return false;
    }
}
