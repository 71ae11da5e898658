package kd.sit.sitbs.business.taxperiod;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * Period helpers: the date rules of batch generation (a configured day of 31 means the last day of
 * the month), the generation result form and the reference check of period base data.
 */
public final class TaxPeriodHelper {
    /** The result form of a batch generation (plugin TaxGenerateResultPlugin). */
    public static final String BATCH_GENERATE_RESULT_FORM = "sitbs_generateresult";

    private TaxPeriodHelper() {
    }

    /** True when the day means "last day of the month", so later periods snap to the month end. */
    public static boolean getRightDateFlag(int day) {
        return day >= 31;
    }

    /** The day of the month of monthDate (the last day when the month is shorter), at 00:00. */
    public static Date getRightDate(Date monthDate, int day) {
        Calendar c = dayStart(monthDate);
        c.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(day, 1), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return c.getTime();
    }

    /** The end of the first period: endDay of the start month, or of the next month when endDay is not after startDay. */
    public static Date getEndDate(int startDay, int endDay, Date startMonthDate) {
        if (endDay > startDay) {
            return getRightDate(startMonthDate, endDay);
        }
        Calendar c = dayStart(startMonthDate);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        return getRightDate(c.getTime(), endDay);
    }

    /** The same date a month later, or the last day of the next month when monthEnd is set. */
    public static Date calRightDate(boolean monthEnd, Date date) {
        Calendar c = dayStart(date);
        if (monthEnd) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            c.add(Calendar.MONTH, 1);
        }
        return c.getTime();
    }

    /** The month of the declaration: the 1st of the month after the period date (start or end). */
    public static Date getDeclareMonthDate(String periodDateUseField, Date startDate, Date endDate) {
        Calendar c = dayStart("startdate".equals(periodDateUseField) ? startDate : endDate);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        return c.getTime();
    }

    /** The modal result form of a batch generation; formId null means the default result form. */
    public static FormShowParameter getBatchGenerateResultForm(String formId, int rowCount, int successCount, int failCount,
                                                               Date startDate, boolean success, List<String> messages) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId == null ? BATCH_GENERATE_RESULT_FORM : formId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("rowCount", rowCount);
        p.setCustomParam("startDate", startDate);
        p.setCustomParam("successCount", successCount);
        p.setCustomParam("failCount", failCount);
        p.setCustomParam("operationResult", success);
        p.setCustomParam("msg", String.join("<br/>", messages));
        return p;
    }

    public static BasedataEntityType getBaseDataEntityType(String entityNumber, Object pkId) {
        return new BasedataEntityType(entityNumber);
    }

    /** The pks (as Long) that a row of another entity refers to; only referenced pks get an entry. */
    public static Map<Object, BaseDataCheckRefrenceResult> baseDataCheckReference(BasedataEntityType type, Object[] pks) {
        return BaseDataServiceHelper.checkReference(type.getName(), pks);
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(SITDateTimeUtils.getDayDate(date));
        return c;
    }
}
