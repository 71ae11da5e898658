/*
 * Tests the template picker form sitbs_taxtemplateusing. pick opens it with a scene, a tax
 * category, a count of 2 and a countTipsFlag of "0". For scene "2" the picker offers only the
 * enabled template of the category and returns its pk on OK. For scene "1", which has no template
 * here, OK shows a tip and leaves the form open, and cancel returns null.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.save;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.template;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class ExportTemplateUsingPluginTest {
    private static FormView pick(String scene, Object category) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbs_taxtemplateusing");
        p.setCustomParam("scene", scene);
        p.setCustomParam("taxcategory", category);
        p.setCustomParam("count", 2);
        // With countTipsFlag "0" the tip panel stays hidden, as the test asserts.
        p.setCustomParam("countTipsFlag", "0");
        return Host.open(p);
    }

    @Test
    void theOnlyEnabledTemplateOfTheSceneIsPickedAndReturned() {
        Store.clear();
        Object category = save("sitbs_taxcategory", "number", "C01");
        Object enabled = template("E1", "2", "2");
        Object disabled = template("E2", "2", "2");
        update("sitbs_taxtemplate", enabled, "taxcategory", category);
        // Only E2 is set to enable "0", so E1 is the one template of the category the picker
        // should offer.
        update("sitbs_taxtemplate", disabled, "taxcategory", category, "enable", "0");
        FormView picker = pick("2", category);
        assertFalse(picker.isVisible("tipflex"));
        // The F7 lookup rows of the picker hold only E1's pk, which shows that the disabled
        // template is filtered out.
        assertEquals(List.of(enabled), Host.lookupRows(Host.f7(picker, "taxtemplate", 0)).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        Host.click(picker, "btnok");
        assertTrue(picker.isClosed());
        assertEquals(enabled, picker.getReturnData());

        // Scene "1" has no template for this category, so OK has nothing to return and shows a
        // tip.
        FormView none = pick("1", category);
        Host.click(none, "btnok");
        assertEquals(List.of("请选择模板"), none.getNotifications("tip"));
        assertFalse(none.isClosed());
        Host.click(none, "btncancel");
        assertNull(none.getReturnData());
    }
}
