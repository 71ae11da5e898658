/*
 * Checks the tax calculation formula list: its frozen columns, the hidden compare button, the
 * organisation filter default, and how the result item filter lookup is narrowed by the user's
 * organisation grants. Grants are rows written straight to the store for user 1.
 */
package kd.sit.sitbs.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class TaxCalFormulaListTest {

    @BeforeEach
    void setUp() {
        Store.clear();
    }

    /**
     * Saves one grant row for user 1 on the formula entity, for the given organisation, using
     * fixed app and permission item values.
     */
    private static void grantOrg(long org) {
        DynamicObject g = Store.newObject(SITPermissionServiceHelper.GRANTS);
        g.set("user", 1L);
        g.set("app", "17/+CT1QBPNP");
        g.set("entity", "sitbs_taxcalformula");
        g.set("permitem", "47150e89000000ac");
        g.set("org", org);
        Store.save(g);
    }

    @Test
    void freezesNumberAndNameWithoutCompareOrOrgDefault() {
        ListView list = Host.openList("sitbs_taxcalformula");
        assertEquals(Arrays.asList("number", "name"), Host.fixedColumns(list));
        assertFalse(list.isVisible("versionchangecomparebtn"));
        FilterColumn org = list.getFilterColumns().get(0);
        assertEquals("createorg.name", org.getFieldName());
        // The organisation filter defaults to a single empty string, so no organisation is
        // preselected.
        assertEquals(Arrays.asList(""), Arrays.asList(org.getDefaultValues()));
    }

    @Test
    void resultItemFilterListsTaxItemsOfPermittedOrgs() {
        grantOrg(100L);
        ListView list = Host.openList("sitbs_taxcalformula");
        BeforeFilterF7SelectEvent f7 = Host.filterF7(list, "resultitem.name");
        assertEquals("sitbs_taxitem", f7.getRefEntityId());
        // With a grant for organisation 100 only, the tax item lookup carries exactly one custom
        // filter.
        assertEquals(1, f7.getCustomQFilters().size());

        // Once a grant for organisation 0 is added next to the one for 100, the lookup carries no
        // custom filter at all.
        grantOrg(0L);
        assertTrue(Host.filterF7(list, "resultitem.name").getCustomQFilters().isEmpty());
        assertEquals("bos_org", Host.filterF7(list, "createorg.name").getRefEntityId());
    }
}
