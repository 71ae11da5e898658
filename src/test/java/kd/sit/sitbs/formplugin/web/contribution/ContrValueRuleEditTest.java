/*
 * Checks that the contribution value rule form shows and requires only the fields that the value
 * method (valuemethod) and payer type (wptype) call for. It also checks that opening a saved rule
 * takes its country from the group's contribution type and reapplies that visibility for the saved
 * choices.
 */
package kd.sit.sitbs.formplugin.web.contribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;

class ContrValueRuleEditTest {

    @BeforeEach
    void setUp() {
        Store.clear();
    }

    @Test
    void showsOnlyTheFieldsTheMethodAndPayerTypeNeed() {
        BillView view = Host.openEdit("sitbs_contrvaluerule", null);
        assertFalse(view.isVisible("fixedvalue") || view.isVisible("iscoverlap") || view.isVisible("welpayer"));
        // Method "C" shows fixedvalue, makes it required and requires iscoverlap. Method "A" hides
        // iscoverlap and drops the fixedvalue requirement.
        view.getModel().setValue("valuemethod", "C");
        assertTrue(view.isVisible("fixedvalue") && view.isMustInput("fixedvalue") && view.isMustInput("iscoverlap"));
        view.getModel().setValue("valuemethod", "A");
        assertFalse(view.isVisible("iscoverlap") || view.isMustInput("fixedvalue"));
        // Payer type "B" shows welpayer and requires it; "A" hides it again.
        view.getModel().setValue("wptype", "B");
        assertTrue(view.isVisible("welpayer") && view.isMustInput("welpayer"));
        view.getModel().setValue("wptype", "A");
        assertFalse(view.isVisible("welpayer") || view.isMustInput("welpayer"));
    }

    @Test
    void countryFollowsTheGroupAndSavedChoicesShow() {
        // The type is saved first so its primary key can be set as the rule's group.
        DynamicObject type = Store.newObject("sitbs_contributiontype");
        type.set("country", 1000002L);
        Store.save(type);
        DynamicObject rule = Store.newObject("sitbs_contrvaluerule");
        rule.set("group", type.getPkValue());
        rule.set("valuemethod", "C");
        rule.set("wptype", "A");
        Store.save(rule);
        BillView view = Host.openEdit("sitbs_contrvaluerule", rule.getPkValue());
        // The country 1000002 comes from the group's type, not from the rule itself.
        assertEquals(1000002L, view.getModel().getDataEntity().getLong("country.id"));
        assertTrue(view.isVisible("fixedvalue") && view.isMustInput("fixedvalue"));
        assertFalse(view.isVisible("welpayer"));
    }
}
