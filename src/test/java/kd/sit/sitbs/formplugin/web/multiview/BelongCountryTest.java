/*
 * Tests the belonging-country form: its country lookup hides countries already taken for the
 * chosen business type, and disable and clearcache keep the app cache entry belongCountryMap in
 * step. setUp clears the store and seeds countries 1000001 to 1000003.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.cache.HRAppCache;

class BelongCountryTest {
    private static final String ENTITY = "sitbs_belongcountry";

    @BeforeEach
    void setUp() {
        Store.clear();
        for (long id = 1000001L; id <= 1000003L; id++) {
            DynamicObject c = Store.newObject("bd_country");
            c.set("id", id);
            Store.save(c);
        }
    }

    /**
     * Saves one row and returns its key; the enable and status flags are passed in so tests can
     * mix enabled and disabled rows.
     */
    static Object belong(long country, String businessType, String enable, String status) {
        DynamicObject r = Store.newObject(ENTITY);
        r.set("country", country);
        r.set("businesstype", businessType);
        r.set("enable", enable);
        r.set("status", status);
        return Store.save(r).getPkValue();
    }

    @Test
    void countryPickerHidesCountriesTakenForTheBusinessType() {
        // 1000001 is enabled for type 1 and hidden; 1000002 is type 1 but disabled, and 1000003
        // belongs to type 2, so both are offered.
        belong(1000001L, "1", "1", "C");
        belong(1000002L, "1", "0", "C");
        belong(1000003L, "2", "1", "C");
        BillView edit = Host.openEdit(ENTITY, null);
        edit.getModel().setValue("businesstype", "1");
        List<Long> offered = Host.lookupRows(Host.f7(edit, "country", 0)).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        assertEquals(List.of(1000002L, 1000003L), offered);
    }

    @Test
    void disableUpdatesAndClearCacheEmptiesTheAppCache() {
        Object a = belong(1000001L, "1", "1", "C");
        belong(1000001L, "2", "1", "C");
        Object c = belong(1000002L, "1", "1", "C");
        ListView list = Host.openList(ENTITY);
        list.select(a);
        list.invokeOperation("disable");
        assertEquals(List.of("0", "1", "1"), list.getRows().stream().map(r -> r.getString("enable")).collect(Collectors.toList()));
        HRAppCache cache = HRAppCache.get("sitbs");
        // The cached map is keyed by the country id as a string and lists the business types of
        // enabled rows; after disabling a, 1000001 keeps only "2".
        assertEquals(Map.of("1000001", List.of("2"), "1000002", List.of("1")), cache.get("belongCountryMap", Map.class));
        list.select(c);
        list.invokeOperation("disable");
        // Disabling c removes the 1000002 key altogether rather than leaving an empty list.
        assertEquals(Map.of("1000001", List.of("2")), cache.get("belongCountryMap", Map.class));
        Host.itemClick(list, "toolbar", "clearcache", null);
        // Clearcache drops the whole entry, so reading it gives null.
        assertNull(cache.get("belongCountryMap", Map.class));
    }
}
