package kd.sit.sitbs.business.calrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * Rules of the tax calculation rule (sitbs_calrule) and its formula entry (formulas of
 * sitbs_taxcalformula, one per result tax item).
 */
public class CalRuleHelper {
    private static final HRBaseServiceHelper CAL_RULE = new HRBaseServiceHelper("sitbs_calrule");
    private static final HRBaseServiceHelper FORMULA = new HRBaseServiceHelper("sitbs_taxcalformula");

    private CalRuleHelper() {
    }

    /**
     * True when no other enabled rule of the tax category and create org is in effect today (history
     * versions and the versions of the rule itself left out).
     */
    public static boolean checkTaxCategoryAndCalrule(long taxCategoryId, long calRuleId, long createOrgId) {
        Date today = new Date();
        QFilter[] filters = {new QFilter("taxcategory.id", "=", taxCategoryId),
            new QFilter("createorg.id", "=", createOrgId), new QFilter("enable", "=", "1"),
            new QFilter("iscurrentversion", "!=", "0").or(new QFilter("iscurrentversion", "is null", null)),
            new QFilter("bsed", "<=", today),
            new QFilter("bsled", ">=", today).or(new QFilter("bsled", "is null", null)),
            new QFilter("id", "!=", calRuleId), new QFilter("boid", "!=", calRuleId).or(new QFilter("boid", "is null", null))};
        return CAL_RULE.query("id", filters).length == 0;
    }

    /** Opens the formula read-only in a new tab, captioned with its name. */
    public static void openFormulaSettingPage(IFormView view, long formulaId, String formulaName) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("sitbs_taxcalformula");
        parameter.setPkId(formulaId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCaption(formulaName);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** The formulas of the ids, in a list the caller may change. */
    public static List<DynamicObject> getFormulaDys(Object[] formulaIds) {
        return new ArrayList<>(Arrays.asList(FORMULA.query("id,number,name,resultitem.id,resultitem.name",
            new QFilter[] {new QFilter("id", "in", formulaIds)})));
    }

    /** Moves the formulas whose result item already has a row in the entry from formulaDys to unPassOut. */
    public static void checkEntryFormula(List<DynamicObject> formulaDys, List<DynamicObject> unPassOut,
        DynamicObjectCollection entryDys) {
        Set<Long> usedItems = new HashSet<>();
        for (DynamicObject row : entryDys) {
            usedItems.add(row.getLong("taxitem.id"));
            usedItems.add(row.getLong("formula.resultitem.id"));
        }
        formulaDys.removeIf(formula -> usedItems.contains(formula.getLong("resultitem.id")) && unPassOut.add(formula));
    }

    /** Keeps the first formula of each result item; moves the later ones from formulaDys to unPassOut. */
    public static void checkSameTaxItemFormula(List<DynamicObject> formulaDys, List<DynamicObject> unPassOut) {
        Set<Long> seen = new HashSet<>();
        formulaDys.removeIf(formula -> !seen.add(formula.getLong("resultitem.id")) && unPassOut.add(formula));
    }

    /** The enabled, audited tax items of the category that are for any country or for the country. */
    public static DynamicObject[] getTaxItemsByTaxCategoryIdAndCountry(long taxCategoryId, long countryId) {
        return new HRBaseServiceHelper("sitbs_taxitem").query("id", new QFilter[] {
            new QFilter("taxcategories.fbasedataid_id", "=", taxCategoryId), new QFilter("enable", "=", "1"),
            new QFilter("status", "=", "C"),
            new QFilter("countrytype", "=", "0").or(new QFilter("country.id", "=", countryId))});
    }

    /** The formulas the create org may use; empty when it may use none. */
    public static List<QFilter> getFormulaQFilter(String appId, long createOrgId) {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter filter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_taxcalformula", createOrgId);
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }

    /** The current version of the rule's versions, or null. */
    public static DynamicObject getCurrentVersionDy(Long boid) {
        return CAL_RULE.queryOne("countrytype,country,currency,taxcategory,createorg",
            new QFilter[] {new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "1")});
    }
}
