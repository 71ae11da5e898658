/*
 * Drives the sum-item edit form and list through the host and checks what the user sees. Each test
 * starts from a store holding only org 100 and country 1000001. It seeds insurance items with
 * item(), opens a bill with form() and reads the member grid back with entryItems(). The tests
 * cover which insurance items the add-item picker offers, the country and member checks before a
 * save, and the list controls that are hidden.
 */
package kd.sit.sitbs.formplugin.web.sumitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

class SumItemEditTest {

    @BeforeEach
    void setUp() {
        // Clearing first keeps each test free of rows saved by another; the two references saved
        // next are the org and country that form() fills in.
        Store.clear();
        Store.save(Store.loadReference("bos_org", 100L));
        Store.save(Store.loadReference("bd_country", 1000001L));
    }

    /**
     * Saves an audited ("C"), enabled ("1") insurance item for the given country, data type and
     * creating org, and returns its primary key so tests can compare it with picker rows and entry
     * values.
     */
    static Object item(long country, SitDataTypeEnum type, long org) {
        DynamicObject i = Store.newObject("sitbs_insuranceitem");
        i.set("country", country);
        i.set("datatype", type.getId());
        i.set("createorg", Store.loadReference("bos_org", org));
        i.set("status", "C");
        i.set("enable", "1");
        return Store.save(i).getPkValue();
    }

    private BillView form(Object... items) {
        // A null key opens a new bill; org 100, area type "2" and country 1000001 are set before
        // any rows, so the picker in addsInsuranceItemsAsMembers filters by that org and country.
        BillView view = Host.openEdit("sitbs_sumitem", null);
        view.getModel().setValue("createorg", 100L);
        view.getModel().setValue("areatype", "2");
        view.getModel().setValue("country", 1000001L);
        for (Object i : items) {
            // Each given item goes into a freshly created entryentity row, in argument order,
            // which is the order entryItems() reports.
            view.getModel().setValue("insuranceitem", i, view.getModel().createNewEntryRow("entryentity"));
        }
        return view;
    }

    private static List<Object> entryItems(BillView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("insuranceitem.id")).collect(Collectors.toList());
    }

    @Test
    void addsInsuranceItemsAsMembers() {
        Object a = item(1000001L, SitDataTypeEnum.AMOUNT, 100L);
        Object b = item(1000001L, SitDataTypeEnum.AMOUNT, 100L);
        Object c = item(1000001L, SitDataTypeEnum.AMOUNT, 100L);
        // These three items each differ from a in exactly one property (country, data type,
        // creating org), so the picker must leave them out; with a already a member, only b and c
        // remain.
        item(1000002L, SitDataTypeEnum.AMOUNT, 100L);
        item(1000001L, SitDataTypeEnum.NUMBER, 100L);
        item(1000001L, SitDataTypeEnum.AMOUNT, 200L);
        BillView view = form(a);
        Host.itemClick(view, "advcontoolbarap", "additem", null);
        // The picker opened by additem is the view's first child.
        ListView picker = (ListView) view.getChildren().get(0);
        assertEquals(Arrays.asList(b, c), picker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        Host.pick(picker, b, c);
        assertEquals(Arrays.asList(a, b, c), entryItems(view));
    }

    @Test
    void needsACountryAndAMemberToSave() {
        BillView view = form();
        // With the country cleared, additem opens no child and reports one error instead.
        view.getModel().setValue("country", null);
        Host.itemClick(view, "advcontoolbarap", "additem", null);
        assertTrue(view.getChildren().isEmpty());
        assertEquals(Collections.singletonList("请先选择国家/地区后，再选择“薪酬项目构成及计算公式”和“总薪资与净薪资”。"),
                view.getNotifications("error"));

        // The first save fails because the entry has no member row; adding one matching item makes
        // the second save succeed.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("请先维护“合计成员”。"), view.getNotifications("tip"));
        view.getModel().setValue("insuranceitem", item(1000001L, SitDataTypeEnum.AMOUNT, 100L),
                view.getModel().createNewEntryRow("entryentity"));
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void listHidesOperationColumnAndCompareButton() {
        ListView list = Host.openList("sitbs_sumitem");
        assertFalse(list.isVisible("listoperatecol"));
        assertFalse(list.isVisible("versionchangecomparebtn"));
    }
}
