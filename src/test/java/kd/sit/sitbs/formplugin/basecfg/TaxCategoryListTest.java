/*
 * Tests the tax category list: filtering by the taxgroupid parameter and by the group filter
 * column, the country lookup filter, the layout in lookup mode, and the warning shown when a
 * category of a disabled group is enabled. Each test starts from two tax groups with one category
 * each, and only the salary group's category has a country.
 */
package kd.sit.sitbs.formplugin.basecfg;

import static kd.sit.sitbs.formplugin.basecfg.TaxGroupListTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class TaxCategoryListTest {

    private final HRBaseServiceHelper categories = new HRBaseServiceHelper("sitbs_taxcategory");
    private Object salary;
    private Object labour;
    private Object wages;
    private Object fees;

    @BeforeEach
    void setUp() {
        Store.clear();
        salary = save("sitbs_taxgroup", "G01", null);
        labour = save("sitbs_taxgroup", "G02", null);
        wages = save("sitbs_taxcategory", "C01", salary);
        fees = save("sitbs_taxcategory", "C02", labour);
        // Only C01 (wages) gets country 1000001, so it is the only country that the country filter
        // column can offer.
        DynamicObject c = categories.queryOne(wages);
        c.set("country", 1000001L);
        categories.saveOne(c);
    }

    /**
     * A null groupId opens the list without a taxgroupid parameter, so the list shows categories
     * of every group.
     */
    private static ListView open(Long groupId, boolean lookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxcategory");
        p.setLookUp(lookUp);
        if (groupId != null) {
            p.setCustomParam("taxgroupid", groupId);
        }
        return (ListView) Host.open(p);
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void filtersByTaxGroupAndCountry() {
        // Opened with labour's id, the list shows only C02. The group filter column offers two
        // items, one per saved group. Filtering it by salary's id switches the rows to C01.
        ListView list = open((Long) labour, false);
        assertEquals(Arrays.asList("C02"), numbers(list));
        CommonFilterColumn groupColumn = (CommonFilterColumn) list.getFilterColumns().get(0);
        assertEquals(2, groupColumn.getComboItems().size());
        Host.filter(list, "taxgroupsearch.name", String.valueOf(salary));
        assertEquals(Arrays.asList("C01"), numbers(list));

        // The country lookup is a single "in" filter that holds just 1000001, the one country set
        // in setUp.
        List<QFilter> countryFilters = Host.filterColumnLookup(list, "country.name");
        assertEquals("in", countryFilters.get(0).getCP());
        assertEquals(1, ((Collection<?>) countryFilters.get(0).getValue()).size());
        assertTrue(((Collection<?>) countryFilters.get(0).getValue()).contains(1000001L));
    }

    @Test
    void lookupModeKeepsThePanelAndHidesSubordinateSwitch() {
        // In a normal list the left panel of splitcontainerap is marked hidden and the
        // iscontainlower switch is visible. In lookup mode the panel keeps no state and the switch
        // is hidden.
        ListView normal = open(null, false);
        assertEquals(Boolean.TRUE, normal.getState("splitcontainerap.left").get("hidden"));
        assertTrue(normal.isVisible("iscontainlower"));
        ListView lookup = open(null, true);
        assertTrue(lookup.getState("splitcontainerap.left").isEmpty());
        assertFalse(lookup.isVisible("iscontainlower"));
    }

    @Test
    void enableWarnsWhenTheGroupIsDisabled() {
        ListView groups = Host.openList("sitbs_taxgroup");
        groups.select(salary);
        groups.invokeOperation("disable");
        Host.answer(groups, MessageBoxResult.Yes);

        ListView list = open(null, false);
        list.select(wages);
        list.invokeOperation("disable");
        Host.answer(list, MessageBoxResult.Yes);
        assertEquals("0", categories.queryOne(wages).getString("enable"));

        list.select(wages);
        list.invokeOperation("enable");
        // The expected text holds backslash characters ("\r\n" as literal text, not a real line
        // break). It appears only in the confirmation for wages, whose group is disabled; the one
        // for fees, checked below, lacks it.
        assertTrue(((String) list.getMessageBox()[0]).contains("\\r\\n"));
        Host.answer(list, MessageBoxResult.Yes);
        assertEquals("1", categories.queryOne(wages).getString("enable"));

        list.select(fees);
        list.invokeOperation("enable");
        assertFalse(((String) list.getMessageBox()[0]).contains("\\r\\n"));
    }
}
