/*
 * Checks that the tax item list changes its columns, filters, tab title and operation checks with
 * the app it is opened in. setUp seeds one item specified for China (pk 1) and one general item
 * (pk 2). open() builds a list parameter whose rights-check app is the only thing the tests vary.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.CN;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class TaxAppItemListTest {

    @BeforeEach
    void setUp() {
        TaxItemSeed.countries();
        // Item 1 is specified for China and item 2 is general; the disable test relies on this
        // difference.
        save("sitbs_taxitem", 1L, "number", "S1", "countrytype", "1", "country", CN);
        save("sitbs_taxitem", 2L, "number", "G1", "countrytype", "0");
    }

    private static ListView open(String app) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxitem");
        p.setCheckRightAppId(app);
        return (ListView) Host.open(p);
    }

    @Test
    void columnsFiltersAndTabFollowTheApp() {
        ListView base = open("sitbs");
        // Under sitbs the list shows the country type and filters only by it; under itc that
        // column gives way to currency, calculation type, income item and split algorithm, and
        // four filter columns appear.
        assertEquals(List.of("createorg.name", "number", "name", "countrytype", "enable"), keys(base));
        assertEquals(List.of("countrytype"), base.getSchemeFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));

        ListView itc = open("itc");
        assertEquals(List.of("createorg.name", "number", "name", "currency.name", "caltaxtype.name", "incomeitem",
                "splitalgo.name", "enable"), keys(itc));
        assertEquals(4, itc.getSchemeFilterColumns().size());
        // The list's own page in the parent's _submaintab_ tab is titled as the China tax item
        // list.
        assertEquals("中国个税项目列表", ((Tab) itc.getParentView().getControl("_submaintab_")).getTabName(itc.getPageId()));
    }

    private static List<String> keys(ListView list) {
        return list.getColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    @Test
    void generalItemsBlockOperationsInItc() {
        HRBaseServiceHelper items = new HRBaseServiceHelper("sitbs_taxitem");
        ListView list = open("itc");
        // Selecting the specified and the general item together blocks the whole disable with one
        // error, and item 1 stays enabled ("1").
        list.select(1L, 2L);
        Host.itemClick(list, "toolbarap", "bar_disable", "disable");
        assertEquals(List.of("通用的个税项目在国家/地区的应用中不允许任何操作。"), list.getNotifications("error"));
        assertEquals("1", items.queryOne(1L).getString("enable"));

        // With only the specified item selected, disable goes through, and the error list keeps
        // its single earlier entry.
        list.select(1L);
        Host.itemClick(list, "toolbarap", "bar_disable", "disable");
        assertEquals("0", items.queryOne(1L).getString("enable"));
        assertTrue(list.getNotifications("error").size() == 1);
    }
}
