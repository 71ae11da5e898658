/*
 * Checks the formula list with two stored formulas: the version-compare button is hidden and the
 * filter panel holds only the org and result item filters. Each filter's lookup opens its own
 * entity, insurance items for the result item and orgs for the org filter. Store.clear runs first
 * so the list shows exactly the two formulas saved here.
 */
package kd.sit.sitbs.formplugin.web.sinsurformula;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class SinsurCalFormulaListTest {

    @Test
    void listHidesCompareClearsOrgDefaultAndRedirectsResultLookup() {
        Store.clear();
        SinsurCalFormulaEditTest.save("sitbs_sinsurformula", "number", "F1");
        SinsurCalFormulaEditTest.save("sitbs_sinsurformula", "number", "F2");
        ListView list = Host.openList("sitbs_sinsurformula");
        assertFalse(list.isVisible("versionchangecomparebtn"));
        assertEquals(List.of("createorg.name", "resultitem.name"),
                list.getFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        FilterColumn org = list.getFilterColumns().get(0);
        assertArrayEquals(new Object[]{""}, org.getDefaultValues());
        assertEquals(2, list.getRows().size());
        // The result item filter is looked up on insurance items rather than on formulas.
        assertEquals("sitbs_insuranceitem", Host.filterF7(list, "resultitem.name").getRefEntityId());
        assertEquals("bos_org", Host.filterF7(list, "createorg.name").getRefEntityId());
    }
}
