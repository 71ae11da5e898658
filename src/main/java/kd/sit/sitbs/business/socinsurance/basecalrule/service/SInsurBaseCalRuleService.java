package kd.sit.sitbs.business.socinsurance.basecalrule.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * The social-insurance base calculation rule (sitbs_basecalrule): which insurance items
 * (sitbs_insuranceitem) and formulas (sitbs_sinsurformula) its entry may take.
 */
public class SInsurBaseCalRuleService {
    private static final String FORMULA = "sitbs_sinsurformula";

    public static SInsurBaseCalRuleService createInstance() {
        return new SInsurBaseCalRuleService();
    }

    /**
     * The items or formulas the rule may use: audited and enabled, of the rule's country, usable by
     * its create org; formulas also in their current version and in effect on the rule's date.
     */
    public QFilter getCommonQFilter(DynamicObject rule, String entityNumber) {
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter();
        filter.and(new QFilter("country.id", "=", rule.getLong("country.id")));
        long createOrgId = rule.getLong("createorg.id");
        if (createOrgId != 0L) {
            filter.and(SITPermissionServiceHelper.getBaseDataFilter(entityNumber, createOrgId));
        }
        if (FORMULA.equals(entityNumber)) {
            filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            filter.and(new QFilter("firstbsed", "<=", rule.getDate("bsed")));
        }
        return filter;
    }

    /** Formula id to the id of its result item, in the order of the ids. */
    public Map<Long, Long> getFormulaAndRefItemMap(Set<Long> formulaIds) {
        Map<Long, Long> items = new LinkedHashMap<>(formulaIds.size());
        Map<Long, Long> found = new LinkedHashMap<>();
        for (DynamicObject formula : new HRBaseServiceHelper(FORMULA).query("id,resultitem",
            new QFilter[] {new QFilter("id", "in", formulaIds)})) {
            found.put(formula.getLong("id"), formula.getLong("resultitem.id"));
        }
        for (Long id : formulaIds) {
            if (found.containsKey(id)) {
                items.put(id, found.get(id));
            }
        }
        return items;
    }

    /** The entry column (its "id" path) that holds records of the entity. */
    public String getFieldKey(String entityNumber) {
        return FORMULA.equals(entityNumber) ? "calformula.id" : "insuritem.id";
    }
}
