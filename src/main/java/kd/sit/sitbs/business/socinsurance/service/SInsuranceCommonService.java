package kd.sit.sitbs.business.socinsurance.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.multiview.GetAppInfoService;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;

/**
 * Common services of the social-insurance base data: the country of a country app, the defaults of
 * new cards, the audited-and-enabled filter.
 */
public class SInsuranceCommonService {
    /** The currency of China. */
    private static final long CURRENCY_ID_CHINA = 1L;

    public static SInsuranceCommonService createInstance() {
        return new SInsuranceCommonService();
    }

    /**
     * On new data only: an empty "country" (when asked for) gets the country of the form's app, or
     * China where the app has none; "currency" (when asked for) gets the China currency for China.
     */
    public void setDefaultCountryAndCurrency(AbstractFormPlugin plugin, List<String> fieldKeys) {
        IDataModel model = plugin.getModel();
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && !Long.valueOf(0L).equals(pk) && !"0".equals(pk.toString())) {
            return;
        }
        if (fieldKeys.contains("country") && model.getValue("country") == null) {
            Long countryId = getCountryIdByAppId(plugin.getView().getFormShowParameter().getAppId());
            model.setValue("country", countryId == null ? SInsuranceConstants.COUNTRY_ID_CHINA : countryId);
        }
        if (fieldKeys.contains("currency") && model.getValue("currency") == null) {
            DynamicObject country = (DynamicObject) model.getValue("country");
            if (country != null && country.getLong("id") == SInsuranceConstants.COUNTRY_ID_CHINA) {
                model.setValue("currency", CURRENCY_ID_CHINA);
            }
        }
    }

    /** The plugin (a BeforeF7SelectListener) hears the lookups of these reference fields, where the form has them. */
    public void multiSetBeforeF7SelectListener(AbstractFormPlugin plugin, String... fieldKeys) {
        for (String key : fieldKeys) {
            Control control = plugin.getView().getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }

    /** The country of a social-insurance standard is China's and is not edited. */
    public void lockCommonFields(IFormView view) {
        view.setEnable(Boolean.FALSE, "country");
    }

    /**
     * The country of an app (by number) from the enabled and audited social-insurance app
     * relations, else from the tax app relations; null when the app has none.
     */
    public static Long getCountryIdByAppId(String appId) {
        if (appId == null || appId.isEmpty()) {
            return null;
        }
        for (String entity : new String[]{"sitbs_sappcountryrel", "sitbs_appcountryrel"}) {
            String countryId = GetAppInfoService.getInstance().getCountryId(appId, entity);
            if (countryId != null && Long.parseLong(countryId) != 0L) {
                return Long.valueOf(countryId);
            }
        }
        return null;
    }

    /**
     * Saves imported standards (sitbs_sinsurstd) in the caller's transaction. "new": new standards,
     * first valid from their start date. "A": saved standards changed in place. "C": new versions of
     * audited standards; each becomes the current version of its boid, and the version that was
     * current ends the day before it starts. The result lists the saved pks.
     */
    public static OperationResult saveDynamicObject(List<DynamicObject> stds, String status) {
        OperationResult result = new OperationResult();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        for (DynamicObject std : stds) {
            if ("new".equals(status)) {
                std.set("firstbsed", std.getDate("bsed"));
            } else if ("C".equals(status)) {
                QFilter current = new QFilter("boid", "=", std.getLong("boid")).and("iscurrentversion", "=", "1")
                        .and("id", "!=", std.getLong("id"));
                for (DynamicObject old : helper.query("", new QFilter[]{current})) {
                    std.set("firstbsed", old.getDate("firstbsed"));
                    old.set("iscurrentversion", "0");
                    old.set("bsled", new Date(std.getDate("bsed").getTime() - 24L * 3600 * 1000));
                    helper.saveOne(old);
                }
                std.set("iscurrentversion", "1");
            }
            helper.saveOne(std);
            result.getSuccessPkIds().add(std.getPkValue());
        }
        return result;
    }

    /** A new filter "status = C and enable = 1" each call (callers add to it). */
    public static QFilter getAuditAndEnableQFilter() {
        return new QFilter("status", "=", "C").and("enable", "=", "1");
    }
}
