/*
 * Covers the app-to-country relation forms: which apps their app lookup offers, and when the
 * relation cache read by new tax items changes. The country a new tax item starts with, as
 * appCountry reads it, only follows new relations after clearcache or disable. setUp empties the
 * store, clicks clearcache so cached relations from earlier tests are dropped, and creates apps
 * sit_a and sit_b under cloud SIT and hr_c under HR, plus countries 1000001 and 1000002.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class AppCountryRelTest {
    private static final String REL = "sitbs_appcountryrel";
    private Object sitA;
    private Object sitB;

    @BeforeEach
    void setUp() {
        Store.clear();
        // Clearing the cache comes before any data is created, so the first read in each test
        // loads only this test's relations.
        Host.itemClick(Host.openList(REL), "toolbar", "clearcache", null);
        DynamicObject sit = Store.save(cloud("SIT"));
        sitA = app("sit_a", sit);
        sitB = app("sit_b", sit);
        app("hr_c", Store.save(cloud("HR")));
        for (long id = 1000001L; id <= 1000002L; id++) {
            DynamicObject c = Store.newObject("bd_country");
            c.set("id", id);
            Store.save(c);
        }
    }

    static DynamicObject cloud(String number) {
        DynamicObject c = Store.newObject("bos_devportal_bizcloud");
        c.set("number", number);
        return c;
    }

    static Object app(String number, DynamicObject cloud) {
        DynamicObject a = Store.newObject("bos_devportal_bizapp");
        a.set("number", number);
        a.set("bizcloud", cloud);
        return Store.save(a).getPkValue();
    }

    /**
     * Saves every relation in audited status C; only the enable flag varies between calls.
     */
    static Object rel(String entity, Object app, long country, String enable) {
        DynamicObject r = Store.newObject(entity);
        r.set("app", app);
        r.set("country", country);
        r.set("status", "C");
        r.set("enable", enable);
        return Store.save(r).getPkValue();
    }

    /**
     * Opens a new edit of the given form and returns the app numbers its app lookup offers, in row
     * order.
     */
    private static List<String> offeredApps(String form) {
        return Host.lookupRows(Host.f7(Host.openEdit(form, null), "app", 0)).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void appPickerHidesRelatedAndNonSitApps() {
        // A disabled relation still hides sit_a, and hr_c is not offered, so sit_b is the only app
        // left.
        rel(REL, sitA, 1000001L, "0");
        assertEquals(List.of("sit_b"), offeredApps(REL));
    }

    @Test
    void secondRelationEntityHasItsOwnRelatedApps() {
        // Each entity hides only its own related apps, so sitbs_sappcountryrel still offers sit_a,
        // which is related only in the other entity.
        rel(REL, sitA, 1000001L, "1");
        rel("sitbs_sappcountryrel", sitB, 1000001L, "1");
        assertEquals(List.of("sit_a"), offeredApps("sitbs_sappcountryrel"));
    }

    /** The country a new tax item opened in the app starts with (0: none). */
    private static long appCountry(String app) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_taxitem");
        // The tax item opens as a new bill with the app as its check-right app, which is how the
        // app's related country is looked up.
        p.setStatus(OperationStatus.ADDNEW);
        p.setCheckRightAppId(app);
        return Host.open(p).getModel().getDataEntity().getLong("country.id");
    }

    @Test
    void clearCacheReadsRelationsAgain() {
        rel(REL, sitA, 1000001L, "1");
        assertEquals(0L, appCountry("sit_b"));
        // Saving a relation for sit_b leaves the cached answer at 0 until clearcache is clicked,
        // after which 1000002 appears with no notification.
        rel(REL, sitB, 1000002L, "1");
        assertEquals(0L, appCountry("sit_b"));
        ListView list = Host.openList(REL);
        Host.itemClick(list, "toolbar", "clearcache", null);
        assertEquals(1000002L, appCountry("sit_b"));
        assertEquals(0, list.getNotifications().size());
    }

    @Test
    void disableDropsTheAppsFromTheCache() {
        Object a = rel(REL, sitA, 1000001L, "1");
        Object b = rel(REL, sitB, 1000002L, "1");
        assertEquals(1000001L, appCountry("sit_a"));
        ListView list = Host.openList(REL);
        // Disabling both selected relations takes both apps out of the cache and sets enable to
        // "0" on the listed rows.
        list.select(a, b);
        list.invokeOperation("disable");
        assertEquals(0L, appCountry("sit_a"));
        assertEquals(0L, appCountry("sit_b"));
        assertEquals("0", list.getRows().get(1).getString("enable"));
    }
}
