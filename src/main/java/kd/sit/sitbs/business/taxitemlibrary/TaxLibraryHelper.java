package kd.sit.sitbs.business.taxitemlibrary;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.multiview.GetAppInfoService;

/**
 * Field rules of the tax item forms and the lookups they rest on.
 */
public final class TaxLibraryHelper {
    private static final String CHINA = "1000001";
    /** The preset tax category "正常工资薪金所得" (normal wages and salaries). */
    private static final long NORMAL_SALARY_TAX_CATEGORY = 1010L;

    private TaxLibraryHelper() {
    }

    /**
     * A value of the page cache; "countryid" (the country of the form's app) is worked out from the
     * app-country relations the first time and kept in the page cache. Null when unknown.
     */
    public static String getDataByPageCache(IFormView view, String key) {
        String value = view.getPageCache().get(key);
        if (value == null && "countryid".equals(key)) {
            value = GetAppInfoService.getInstance().getCountryId(view.getFormShowParameter().getCheckRightAppId(),
                    "sitbs_appcountryrel");
            if (value != null) {
                view.getPageCache().put(key, value);
            }
        }
        return value;
    }

    /** Shows currency (required, defaulting to currencyId) for the amount data type; else hides and clears it. */
    public static void ctrlFieldVisible(IFormView view, long dataTypeId, String currencyId) {
        IDataModel model = view.getModel();
        boolean amount = SitDataTypeEnum.AMOUNT.getId() == dataTypeId;
        show(view, "currency", amount);
        if (amount && model.getValue("currency") == null && currencyId != null) {
            model.setValue("currency", currencyId);
        } else if (!amount) {
            model.setValue("currency", null);
        }
    }

    /** Country type "0" hides and clears the country; "1" shows it as required. */
    public static void setCountryVisible(IFormView view) {
        String countryType = view.getModel().getDataEntity().getString("countrytype");
        if ("0".equals(countryType)) {
            show(view, "country", false);
            view.getModel().setValue("country", null);
        } else if ("1".equals(countryType)) {
            show(view, "country", true);
        }
    }

    /**
     * For the amount data type of a specified-country item currency is shown, required and defaults to
     * the country's currency; otherwise it is hidden and cleared.
     */
    public static void setCurrency(IFormView view, long dataTypeId) {
        IDataModel model = view.getModel();
        boolean shown = SitDataTypeEnum.AMOUNT.getId() == dataTypeId
                && !"0".equals(model.getDataEntity().getString("countrytype"));
        show(view, "currency", shown);
        if (!shown) {
            model.setValue("currency", null);
        } else if (model.getValue("currency") == null) {
            String currency = queryCurrencyByCountryId(model.getDataEntity().getString("country.id"));
            if (currency != null) {
                model.setValue("currency", currency);
            }
        }
    }

    /** The calculation tax type is shown and required only for China. */
    public static void ctrlCalTaxTypeVisible(IFormView view) {
        show(view, "caltaxtype", CHINA.equals(view.getModel().getDataEntity().getString("country.id")));
    }

    /** The currency id of the country (its own currency in bd_country), or null. */
    public static String queryCurrencyByCountryId(String countryId) {
        DynamicObject country = countryId == null ? null : new HRBaseServiceHelper("bd_country").queryOne("currency", countryId);
        return country == null ? null : country.getString("currency.id");
    }

    /** Whether the categories are set and all are "正常工资薪金所得". */
    public static boolean validateTaxCategory(DynamicObjectCollection taxCategories) {
        if (taxCategories == null || taxCategories.isEmpty()) {
            return false;
        }
        for (DynamicObject row : taxCategories) {
            if (row.getLong("fbasedataid_id") != NORMAL_SALARY_TAX_CATEGORY) {
                return false;
            }
        }
        return true;
    }

    private static void show(IFormView view, String key, boolean shown) {
        view.setVisible(shown, key);
        FieldEdit edit = view.getControl(key);
        edit.setMustInput(shown);
    }
}
