package kd.sit.sitbs.formplugin.web.multiview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbs.business.multiview.AppCountryCacheService;

class AppCountryRelTest {
    private static final String REL = "sitbs_appcountryrel";
    private final AppCountryCacheService cache = AppCountryCacheService.getInstance();
    private Object sitA;
    private Object sitB;

    @BeforeEach
    void setUp() {
        Store.clear();
        cache.clearCache(null);
        DynamicObject sit = Store.save(cloud("SIT"));
        sitA = app("sit_a", sit);
        sitB = app("sit_b", sit);
        app("hr_c", Store.save(cloud("HR")));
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

    static Object rel(String entity, Object app, long country, String enable) {
        DynamicObject r = Store.newObject(entity);
        r.set("app", app);
        r.set("country", country);
        r.set("status", "C");
        r.set("enable", enable);
        return Store.save(r).getPkValue();
    }

    private static List<String> offeredApps(String form) {
        return Host.lookupRows(Host.f7(Host.openEdit(form, null), "app", 0)).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void appPickerHidesRelatedAndNonSitApps() {
        rel(REL, sitA, 1000001L, "0");
        assertEquals(List.of("sit_b"), offeredApps(REL));
    }

    @Test
    void secondRelationEntityHasItsOwnRelatedApps() {
        rel(REL, sitA, 1000001L, "1");
        rel("sitbs_sappcountryrel", sitB, 1000001L, "1");
        assertEquals(List.of("sit_a"), offeredApps("sitbs_sappcountryrel"));
    }

    @Test
    void clearCacheReadsRelationsAgain() {
        rel(REL, sitA, 1000001L, "1");
        assertNull(cache.getCountryId("sit_b", REL));
        rel(REL, sitB, 1000002L, "1");
        ListView list = Host.openList(REL);
        Host.itemClick(list, "toolbar", "clearcache", null);
        assertEquals(1000002L, cache.getCountryId("sit_b", REL));
        assertEquals(0, list.getNotifications().size());
    }

    @Test
    void disableDropsTheAppsFromTheCache() {
        Object a = rel(REL, sitA, 1000001L, "1");
        Object b = rel(REL, sitB, 1000002L, "1");
        assertEquals(1000001L, cache.getCountryId("sit_a", REL));
        ListView list = Host.openList(REL);
        list.select(a, b);
        list.invokeOperation("disable");
        assertNull(cache.getCountryId("sit_a", REL));
        assertNull(cache.getCountryId("sit_b", REL));
        assertEquals("0", list.getRows().get(1).getString("enable"));
    }
}
