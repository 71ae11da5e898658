// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.formula.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.sit.sitbp.business.api.FormulaNodeItemBuilder;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;

/** The builders of the variable tree of tax formulas, by name; here the tax item builder ("TI"). */
public abstract class BaseFormulaNodeItemBuilder implements FormulaNodeItemBuilder {
    private static final Map<String, FormulaNodeItemBuilder> INSTANCES = new LinkedHashMap<>();

    static {
        INSTANCES.put("TI", new TaxItemBuilder());
    }

    public static Map<String, FormulaNodeItemBuilder> getInstances() {
        return INSTANCES;
    }

    /**
     * The root "TI" and the audited, enabled tax items of the category that are for any country or
     * for the country, under the filter "itemQfilter" of the condition.
     */
    static class TaxItemBuilder extends BaseFormulaNodeItemBuilder {
        @Override
        public int seq(long countryId, String appNumber, long taxCategoryId, Map<String, Object> cond) {
            return 10;
        }

        @Override
        public boolean match(long countryId, String appNumber, long taxCategoryId, Map<String, Object> cond) {
            return taxCategoryId != 0L;
        }

        @Override
        public List<TreeNodeItem> rootWithAllNode(long countryId, String appNumber, long taxCategoryId,
                Map<String, Object> cond) {
            List<TreeNodeItem> items = new ArrayList<>();
            TreeNodeItem root = new TreeNodeItem("TI", "TI", "", "个税项目");
            root.setExpand(true);
            items.add(root);
            QFilter filter = new QFilter("taxcategories.fbasedataid_id", "=", taxCategoryId)
                    .and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"))
                    .and(new QFilter("countrytype", "=", "0").or(new QFilter("country.id", "=", countryId)));
            for (DynamicObject item : Store.query("sitbs_taxitem", filter, (QFilter) cond.get("itemQfilter"))) {
                String id = item.getString("id");
                items.add(new TreeNodeItem(id, TaxCalItemUniCodeResolver.getResolverBy("TI").uniCode(id), "TI",
                        item.getString("name")));
            }
            return items;
        }
    }
}
