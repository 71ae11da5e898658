/*
 * Tests the tax data grade edit form and list. setUp empties the Store and saves country 1000001,
 * the country a new grade defaults to when no grant narrows it. category() and grantCountry() add
 * a tax category or a country permission grant for user 1. Tests check the locked country default
 * and the loss of it when the only grant is for another country. They also check the category F7
 * filter, the clearing of grade parameters when categories change, and the buttons hidden on the
 * list.
 */
package kd.sit.sitbs.formplugin.web.datagrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class TaxDataGradeEditTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject china = Store.newObject("bd_country");
        china.set("id", 1000001L);
        Store.save(china);
    }

    /**
     * Saves an audited (status "C") category with countrytype "1" for the given country. The
     * enable flag is the only other varying field.
     */
    static Object category(String number, long country, String enable) {
        DynamicObject c = Store.newObject("sitbs_taxcategory");
        c.set("number", number);
        c.set("countrytype", "1");
        c.set("country", country);
        c.set("status", "C");
        c.set("enable", enable);
        return Store.save(c).getPkValue();
    }

    /**
     * Saves a grant row for user 1 on the entity, limited to the one country given.
     */
    static void grantCountry(String entity, long country) {
        DynamicObject g = Store.newObject(SITPermissionServiceHelper.GRANTS);
        g.set("user", 1L);
        g.set("entity", entity);
        g.set("permitem", "47150e89000000ac");
        g.set("country", country);
        Store.save(g);
    }

    @Test
    void countryComesFromPermissionAndIsLocked() {
        // A new grade gets countrytype "1" and country 1000001, both locked, without marking data
        // changed, and configurationbtn stays enabled.
        BillView view = Host.openEdit("sitbs_datagrade", null);
        assertEquals("1", view.getModel().getValue("countrytype"));
        assertEquals(1000001L, view.getModel().getDataEntity().getLong("country.id"));
        assertFalse(view.isEnabled("countrytype") || view.isEnabled("country"));
        assertFalse(view.getModel().getDataChanged());
        assertTrue(view.isEnabled("configurationbtn"));

        // Once the only grant is for country 1000002, a grade opened with fromPage "fromHisAction"
        // gets no country, one permission error and a disabled configuration button.
        grantCountry("sitbs_datagrade", 1000002L);
        BillShowParameter his = new BillShowParameter();
        his.setFormId("sitbs_datagrade");
        his.setCustomParam("fromPage", "fromHisAction");
        BillView other = (BillView) Host.open(his);
        assertNull(other.getModel().getValue("country"));
        assertEquals(Collections.singletonList("无当前国家/地区业务数据权限，请联系管理员。"), other.getNotifications("error"));
        assertFalse(other.isEnabled("configurationbtn"));
    }

    @Test
    void picksTheCountrysCategoriesAndResetsTheParameters() {
        // Only C01 is offered: C02 belongs to another country and C03 has enable "0".
        Object salary = category("C01", 1000001L, "1");
        category("C02", 1000002L, "1");
        category("C03", 1000001L, "0");
        BillView view = Host.openEdit("sitbs_datagrade", null);
        BeforeF7SelectEvent e = Host.f7(view, "taxcategories", -1);
        List<Object> offered = Host.lookupRows(e).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Collections.singletonList(salary), offered);
        // Exactly one QFilter is put on the tree filter parameter.
        assertEquals(1, ((ListShowParameter) e.getFormShowParameter()).getTreeFilterParameter().getQFilters().size());

        // Changing the categories discards any grade parameters already set.
        view.getModel().setValue("datagradeparam", "{\"p\":1}");
        view.getModel().setValue("taxcategories", new Object[]{salary});
        assertNull(view.getModel().getValue("datagradeparam"));

        // With the country cleared, the category F7 is cancelled and asks for a country first.
        view.getModel().setValue("country", null);
        assertTrue(Host.f7(view, "taxcategories", -1).isCancel());
        assertEquals(Collections.singletonList("请先选择指定国家/地区。"), view.getNotifications("error"));
    }

    @Test
    void listHidesInsertAndCompareButtons() {
        // The data grade list hides both the insert-data and version-compare buttons.
        ListView list = Host.openList("sitbs_datagrade");
        assertFalse(list.isVisible("insertdatabtn"));
        assertFalse(list.isVisible("versionchangecomparebtn"));
    }
}
