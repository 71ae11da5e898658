/*
 * Checks that on a new welfare type the country decides the currency. Country 1000001 fills in
 * currency 1 and locks it, another country clears and unlocks it, and switching back refills and
 * relocks it. setUp saves the two countries and the one currency.
 */
package kd.sit.sitbs.formplugin.web.sinsurtype;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.country;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;

class SocInsuranceTypeEditTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        country(1000001L, "001");
        country(1000002L, "065");
        save("bd_currency", "id", 1L);
    }

    @Test
    void chinaFixesTheCurrency() {
        BillView card = Host.openEdit("sitbs_welfaretype", null);
        DynamicObject type = card.getModel().getDataEntity();
        assertEquals(1000001L, type.getLong("country.id"));
        assertEquals(1L, type.getLong("currency.id"));
        assertFalse(card.isEnabled("currency"));

        // Country 1000002 frees the currency field and leaves it empty.
        card.getModel().setValue("country", 1000002L);
        assertTrue(card.isEnabled("currency"));
        assertNull(type.get("currency"));

        // Returning to 1000001 brings back currency 1 and locks it again.
        card.getModel().setValue("country", 1000001L);
        assertEquals(1L, type.getLong("currency.id"));
        assertFalse(card.isEnabled("currency"));
    }
}
