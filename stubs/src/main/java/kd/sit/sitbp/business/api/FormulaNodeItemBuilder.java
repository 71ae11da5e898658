// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.api;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;

/** Builds part of the variable tree of a tax formula for a country, app and tax category. */
public interface FormulaNodeItemBuilder {
    /** The place of this builder's nodes among all builders' nodes (lower first). */
    int seq(long countryId, String appNumber, long taxCategoryId, Map<String, Object> cond);

    boolean match(long countryId, String appNumber, long taxCategoryId, Map<String, Object> cond);

    /** The builder's root node and all nodes under it. */
    List<TreeNodeItem> rootWithAllNode(long countryId, String appNumber, long taxCategoryId, Map<String, Object> cond);
}
