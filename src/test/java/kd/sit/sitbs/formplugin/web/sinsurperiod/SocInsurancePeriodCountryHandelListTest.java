/*
 * Checks that the generic "sitbs" app lists periods with a filter column on the type's country
 * name, while the "sinsur_cn" app has no filter columns and, even from the root node, lists only
 * its own country's period.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.mvc.list.ListView;

class SocInsurancePeriodCountryHandelListTest {

    @Test
    void countryAppListsOnlyItsCountryWithoutCountryFilter() {
        SinsurPeriodSeed.seed();
        SinsurPeriodSeed.chinaApp();
        ListView base = SinsurPeriodSeed.open("sitbs");
        assertEquals(List.of("periodtype.country.name"), base.getFilterColumns().stream().map(FilterColumn::getFieldName)
                .collect(Collectors.toList()));
        ListView app = SinsurPeriodSeed.open("sinsur_cn");
        assertEquals(List.of(), app.getFilterColumns());
        // The root node "100000" sits above every country node, so getting the single row 3010
        // here comes from the app's own country limit, not from choosing a country in the tree.
        app.getTreeListView().getTreeView().treeNodeClick(null, "100000");
        assertEquals(List.of(3010L), app.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
    }
}
