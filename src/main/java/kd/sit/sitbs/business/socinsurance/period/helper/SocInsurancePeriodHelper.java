/*
 * Serves the social-insurance period types (sitbs_sinsurperiodtype) and periods
 * (sitbs_sinsurperiod). Date calculation, the batch-generation result form and the reference check
 * are passed unchanged to TaxPeriodHelper, so those rules match the tax periods'. The rest builds
 * QFilters and runs them through HRBaseServiceHelper. The filter builders are meant to feed the
 * matching query methods: getPeriodTypeQFilter into queryPeriodTypeDys, and getPeriodQFilter into
 * queryPeriodDys.
 */
package kd.sit.sitbs.business.socinsurance.period.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.taxperiod.TaxPeriodHelper;

/**
 * Social-insurance periods (sitbs_sinsurperiod) and their types (sitbs_sinsurperiodtype). The date
 * rules, the result form and the reference check are those of the tax periods.
 */
public final class SocInsurancePeriodHelper {
    /**
     * A private constructor: the class is used only through its static methods.
     */
    private SocInsurancePeriodHelper() {
    }

    /**
     * Every method down to baseDataCheckReference only forwards its arguments. A change to
     * TaxPeriodHelper therefore changes social-insurance periods too.
     */
    public static boolean getRightDateFlag(int day) {
        return TaxPeriodHelper.getRightDateFlag(day);
    }

    public static Date getRightDate(Date monthDate, int day) {
        return TaxPeriodHelper.getRightDate(monthDate, day);
    }

    public static Date getEndDate(int startDay, int endDay, Date startMonthDate) {
        return TaxPeriodHelper.getEndDate(startDay, endDay, startMonthDate);
    }

    public static Date calRightDate(boolean flag, Date date) {
        return TaxPeriodHelper.calRightDate(flag, date);
    }

    public static FormShowParameter getBatchGenerateResultForm(String formId, int rowCount, int successCount, int failCount,
                                                               Date startDate, boolean success, List<String> messages) {
        return TaxPeriodHelper.getBatchGenerateResultForm(formId, rowCount, successCount, failCount, startDate, success, messages);
    }

    public static BasedataEntityType getBaseDataEntityType(String entityNumber, Object pkId) {
        return TaxPeriodHelper.getBaseDataEntityType(entityNumber, pkId);
    }

    public static Map<Object, BaseDataCheckRefrenceResult> baseDataCheckReference(BasedataEntityType type, Object[] pks) {
        return TaxPeriodHelper.baseDataCheckReference(type, pks);
    }

    /** Period types under the filter, in display order. */
    public static List<DynamicObject> queryPeriodTypeDys(String selectFields, QFilter filter) {
        // Rows come back sorted by index, then by number. They are wrapped in a new ArrayList, so
        // the caller may add to or remove from the list.
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("sitbs_sinsurperiodtype")
                .query(selectFields, new QFilter[]{filter}, "index asc,number asc")));
    }

    /** Enabled period types, of the country, the type and the preset flag where given (null: any). */
    public static QFilter getPeriodTypeQFilter(Long countryId, Long periodTypeId, Boolean isSysPreset) {
        // The enable = 1 condition always applies. Each non-null argument below adds one more
        // condition; a null argument leaves that part open.
        QFilter filter = new QFilter("enable", "=", "1");
        if (countryId != null) {
            filter.and(new QFilter("country.id", "=", countryId));
        }
        if (periodTypeId != null) {
            filter.and(new QFilter("id", "=", periodTypeId));
        }
        // Boolean.FALSE also adds a condition, so only non-preset types match. Example: (null, 5L,
        // null) gives "enable = 1 and id = 5".
        if (isSysPreset != null) {
            filter.and(new QFilter("issyspreset", "=", isSysPreset));
        }
        return filter;
    }

    public static List<DynamicObject> queryPeriodDys(String selectFields, QFilter filter) {
        // No sort order is given, so the order of the periods is not fixed.
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("sitbs_sinsurperiod")
                .query(selectFields, new QFilter[]{filter})));
    }

    /** Periods of the type, and of the period id where given (null: any). */
    public static QFilter getPeriodQFilter(Long periodId, long periodTypeId) {
        // The type is always required, since it is a primitive. A null periodId selects every
        // period of that type.
        QFilter filter = new QFilter("periodtype.id", "=", periodTypeId);
        if (periodId != null) {
            filter.and(new QFilter("id", "=", periodId));
        }
        return filter;
    }
}
