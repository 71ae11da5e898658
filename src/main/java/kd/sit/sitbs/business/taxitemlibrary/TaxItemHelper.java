package kd.sit.sitbs.business.taxitemlibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * Queries of tax items (sitbs_taxitem), their categories (sitbs_taxitemtype) and the countries of the
 * tax apps.
 */
public final class TaxItemHelper {
    private static final String TAX_ITEM = "sitbs_taxitem";
    private static final String TAX_ITEM_TYPE = "sitbs_taxitemtype";

    private TaxItemHelper() {
    }

    /**
     * The ids of the tax items used in past tax tasks of the country app: the taxitem of each row of
     * the app's tax task snapshot ("appnumber_taxtasksnapshot"); none when the app has no snapshot.
     */
    public static Set<Long> getAllTaxItemsReferredInTaxTaskSnapShot(String appNumber) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : new HRBaseServiceHelper(appNumber + "_taxtasksnapshot").query("taxitem", null)) {
            ids.add(row.getLong("taxitem"));
        }
        return ids;
    }

    /** The categories matching the filter (null: all), each parent before its children. */
    public static List<DynamicObject> getAllTaxItemTypes(QFilter filter) {
        DynamicObject[] rows = new HRBaseServiceHelper(TAX_ITEM_TYPE).query("id,name,parent,country",
                filter == null ? null : new QFilter[]{filter});
        Map<String, String> parents = new HashMap<>();
        for (DynamicObject row : rows) {
            parents.put(row.getString("id"), row.getString("parent.id"));
        }
        List<DynamicObject> sorted = new ArrayList<>(List.of(rows));
        sorted.sort((a, b) -> depth(a.getString("id"), parents) - depth(b.getString("id"), parents));
        return sorted;
    }

    private static int depth(String id, Map<String, String> parents) {
        int depth = 0;
        for (String p = parents.get(id); p != null && depth < parents.size(); p = parents.get(p)) {
            depth++;
        }
        return depth;
    }

    /** Country id to country name over the enabled and audited app-country relations matching the filter. */
    public static Map<Long, String> getAllCountryData(QFilter filter) {
        QFilter valid = SInsuranceCommonService.getAuditAndEnableQFilter();
        Map<Long, String> countries = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("sitbs_appcountryrel").query("country",
                filter == null ? new QFilter[]{valid} : new QFilter[]{valid, filter})) {
            if (row.getDynamicObject("country") != null) {
                countries.put(row.getLong("country.id"), row.getString("country.name"));
            }
        }
        return countries;
    }

    /** The category of the id, or null (also for the ids of the root, the general and the country nodes). */
    public static DynamicObject getTaxItemTypeDy(String id) {
        return new HRBaseServiceHelper(TAX_ITEM_TYPE).queryOne("id,name,country,issyspreset", id);
    }

    public static void deleteTaxItemTypesByTypeIds(List<Long> ids) {
        new HRBaseServiceHelper(TAX_ITEM_TYPE).delete(ids.toArray());
    }

    /** Whether a tax item belongs to one of the categories. */
    public static boolean checkHasDatas(List<Long> typeIds) {
        return new HRBaseServiceHelper(TAX_ITEM).query("id", new QFilter[]{new QFilter("taxitemtype.id", "in", typeIds)}).length > 0;
    }
}
