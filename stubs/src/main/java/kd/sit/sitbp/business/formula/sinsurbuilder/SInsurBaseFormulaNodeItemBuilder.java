// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.formula.sinsurbuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.sdk.sit.sitbp.entity.SInsurFormulaConditionDTO;
import kd.sdk.sit.sitbp.service.spi.SInsurCalItemUniCodeResolver;

/** Builds the variable tree of a social-insurance formula: the insurance items ("II") it may use. */
public final class SInsurBaseFormulaNodeItemBuilder {
    private SInsurBaseFormulaNodeItemBuilder() {
    }

    /**
     * Per condition: the root "II" and the audited, enabled items (sitbs_insuranceitem) of the
     * country, only those of the insurance type when one is given.
     */
    public static List<TreeNodeItem> getTreeNodeItem(List<SInsurFormulaConditionDTO> conditions) {
        List<TreeNodeItem> items = new ArrayList<>();
        for (SInsurFormulaConditionDTO c : conditions) {
            TreeNodeItem root = new TreeNodeItem("II", "II", "", "险种项目");
            root.setExpand(true);
            items.add(root);
            QFilter filter = new QFilter("country.id", "=", c.getCountryId())
                    .and("status", "=", "C").and("enable", "=", "1");
            if (c.getInsurTypeId() != 0L) {
                filter.and("group.id", "=", c.getInsurTypeId());
            }
            for (DynamicObject item : Store.query("sitbs_insuranceitem", filter)) {
                String id = item.getString("id");
                items.add(new TreeNodeItem(id, SInsurCalItemUniCodeResolver.getResolverBy("II").uniCode(id), "II",
                        item.getString("name")));
            }
        }
        return items;
    }
}
