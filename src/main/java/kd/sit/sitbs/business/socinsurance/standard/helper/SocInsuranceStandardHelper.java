package kd.sit.sitbs.business.socinsurance.standard.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/** Queries of the social insurance standards and the data they rest on. */
public final class SocInsuranceStandardHelper {
    private SocInsuranceStandardHelper() {
    }

    /** The default end of a version: 2999-12-31. */
    public static Date getDefaultBsled() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    /** The fully loaded rows of the entity that pass the filter. */
    public static List<DynamicObject> queryInfoByEntityName(String entityNumber, QFilter filter) {
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber).query("", new QFilter[]{filter});
        return new ArrayList<>(Arrays.asList(rows));
    }

    /**
     * The boids among these that a feature business uses. No feature business is kept in this
     * module, so none is.
     */
    public static Set<Long> queryFeatureBoId(Set<Long> boIds) {
        return new HashSet<>(0);
    }

    /** The insurance types (sitbs_welfaretype) passing the filter (none when null), audited and enabled ones only if asked. */
    public static List<DynamicObject> queryDefaultInsurTypeInfo(QFilter filter, boolean enableAndAudit) {
        if (filter == null) {
            return new ArrayList<>();
        }
        QFilter auditAndEnable = enableAndAudit ? SInsuranceCommonService.getAuditAndEnableQFilter() : null;
        DynamicObject[] rows = new HRBaseServiceHelper("sitbs_welfaretype")
                .query("id,number,name", new QFilter[]{filter, auditAndEnable}, "number asc");
        return new ArrayList<>(Arrays.asList(rows));
    }

    /** The audited and enabled insurance items of these insurance types, also passing the extra filter when given. */
    public static DynamicObject[] queryInsurItemInfo(List<Long> insurTypeIds, QFilter extra) {
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter().and("group.id", "in", insurTypeIds);
        return new HRBaseServiceHelper("sitbs_insuranceitem").query("id,name,group.id", new QFilter[]{filter, extra});
    }

    /** The insurance items (sitbs_insuranceitem) with these ids, also passing the extra filter when given. */
    public static DynamicObjectCollection queryInsurItemInfoById(Collection<Long> itemIds, QFilter extra) {
        DynamicObject[] rows = new HRBaseServiceHelper("sitbs_insuranceitem")
                .query("id,name,datatype.id,dataprecision.scale,insurancetypeattr.id,group.id",
                        new QFilter[]{new QFilter("id", "in", itemIds), extra});
        return new DynamicObjectCollection(null, null, Arrays.asList(rows));
    }
}
