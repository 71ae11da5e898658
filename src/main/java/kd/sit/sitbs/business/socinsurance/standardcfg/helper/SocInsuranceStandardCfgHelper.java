package kd.sit.sitbs.business.socinsurance.standardcfg.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.kingscript.util.Tuple;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/** Queries behind the standard configurations (sitbs_sinsurstdcfg). */
public final class SocInsuranceStandardCfgHelper {
    private SocInsuranceStandardCfgHelper() {
    }

    /** The ids of the audited and enabled insurance items passing the filter. */
    public static Object[] getValidInsuranceItemIdArr(QFilter filter) {
        QFilter valid = SInsuranceCommonService.getAuditAndEnableQFilter();
        DynamicObject[] items = new HRBaseServiceHelper("sitbs_insuranceitem").query("id", new QFilter[]{filter, valid});
        Object[] ids = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            ids[i] = items[i].getLong("id");
        }
        return ids;
    }

    /**
     * For each item found, what a new rule row of it starts with, as given by its insurance type
     * attribute: whether it takes a round type (isuseroundtype) and where its data comes from (datasrc).
     */
    public static Map<Long, Tuple<String, String>> queryInsuranceItemAttr(Set<Long> itemIds) {
        Map<Long, Tuple<String, String>> result = new HashMap<>(16);
        for (DynamicObject item : new HRBaseServiceHelper("sitbs_insuranceitem").query("id,insurancetypeattr",
                new QFilter[]{new QFilter("id", "in", itemIds)})) {
            DynamicObject attr = item.getDynamicObject("insurancetypeattr");
            result.put(item.getLong("id"), new Tuple<>(attr == null ? null : attr.getString("isuseroundtype"),
                    attr == null ? null : attr.getString("datasrc")));
        }
        return result;
    }

    /**
     * The name of another current configuration of the insurance type in the country (not the version
     * line boid), or "" when there is none.
     */
    public static String queryInsurTypeCfgInfo(long insurTypeId, long countryId, long boid) {
        QFilter filter = new QFilter("insurtype.id", "=", insurTypeId).and("country.id", "=", countryId)
                .and("iscurrentversion", "=", "1");
        if (boid != 0L) {
            filter.and("id", "not in", new Long[]{boid}).and("boid", "not in", new Long[]{boid});
        }
        DynamicObject cfg = new HRBaseServiceHelper("sitbs_sinsurstdcfg").queryOne("name", new QFilter[]{filter});
        return cfg == null ? "" : cfg.getString("name");
    }
}
