/*
 * Tests the first page of the tax template wizard, opened as a new "sitbs_taxtemplate" form. The
 * tests cover the country the wizard starts with, how template type and scene type drive the scene
 * fields, the checks made on moving to page two, and the country filter on the tax category
 * lookup. Each test starts from an emptied Store that holds only the China country record, and
 * then opens a fresh wizard. Page position is checked both through the "tabap" tab and through the
 * "curpage" field.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.CHINA;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FieldTip;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class TaxTemplateBaseInfoEditTest {
    private FormView wizard;

    @BeforeEach
    void setUp() {
        Store.clear();
        save("bd_country", "id", CHINA);
        // No grant rows are stored at this point, and the tests expect the new wizard to select
        // China and lock the country field.
        wizard = Host.openEdit("sitbs_taxtemplate", null);
    }

    /**
     * Reads the wizard field each time, so it still returns the right entity after a test reopens
     * the wizard.
     */
    private DynamicObject data() {
        return wizard.getModel().getDataEntity();
    }

    @Test
    void newTemplateStartsOnPageOneWithThePermittedCountry() {
        assertEquals("pageone", ((Tab) wizard.getControl("tabap")).getCurrentTab());
        assertEquals(1, data().getInt("curpage"));
        assertEquals(CHINA, data().getLong("country.id"));
        assertFalse(wizard.isEnabled("country"));

        // This grant limits the tax item permission to country 2000002, which is not a stored
        // country. The reopened wizard then has no country and shows an error notification instead
        // of China.
        save(SITPermissionServiceHelper.GRANTS, "user", 1L, "entity", "sitbs_taxitem", "permitem", "47150e89000000ac",
                "country", 2000002L);
        wizard = Host.openEdit("sitbs_taxtemplate", null);
        assertNull(data().get("country"));
        assertEquals(List.of("无当前国家/地区业务数据权限，请联系管理员。"), wizard.getNotifications("error"));
    }

    @Test
    void templateTypeAndSceneTypeDecideTheSceneFields() {
        // Template type "2" offers scene types "1" and "2". It also forces the header line number
        // to 0 and hides it, and makes the tax category mandatory.
        wizard.getModel().setValue("templatetype", "2");
        assertEquals(List.of("1", "2"), sceneTypes());
        assertEquals(0, data().getInt("headerlinenumber"));
        assertFalse(wizard.isVisible("headerlinenumber"));
        assertTrue(wizard.isMustInput("taxcategory"));
        // Scene type "2" copies "2" into the scene field, which stays hidden, and shows the tax
        // category.
        wizard.getModel().setValue("scenetype", "2");
        assertEquals("2", data().getString("scene"));
        assertTrue(wizard.isVisible("taxcategory"));
        assertFalse(wizard.isVisible("scene"));

        // Switching to type "1" narrows the scene types to "2" and "3", clears the scene chosen
        // under type "2", and makes the tax group mandatory. Scene type "3" then maps to scene
        // "4", and that field is locked.
        wizard.getModel().setValue("templatetype", "1");
        assertEquals(List.of("2", "3"), sceneTypes());
        assertNull(data().get("scene"));
        assertTrue(wizard.isMustInput("taxgroup"));
        wizard.getModel().setValue("scenetype", "3");
        assertEquals("4", data().getString("scene"));
        assertFalse(wizard.isEnabled("scene"));
    }

    /**
     * Values of the scene type combo items in display order, used to compare the choices on offer.
     */
    private List<String> sceneTypes() {
        return ((ComboEdit) wizard.getControl("scenetype")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    @Test
    void nextPageChecksPageOneThenCachesTheCandidates() {
        // With page one empty, seven required fields fail in this order and only a tip is shown.
        // The page counter stays at 1.
        wizard.invokeOperation("donothing_nextpage");
        assertEquals(List.of("name", "number", "templatetype", "scenetype", "taxgroup", "taxcategory", "scene"),
                wizard.getFieldTips().stream().filter(t -> !t.isSuccess()).map(FieldTip::getFieldKey).collect(Collectors.toList()));
        assertEquals(List.of("请按要求填写必填项"), wizard.getNotifications("tip"));
        assertEquals(1, data().getInt("curpage"));

        // A stored template with the same number and name makes the move fail with the duplicate
        // error, and the wizard stays on page 1.
        save("sitbs_taxtemplate", "number", "T01", "name", "Persons");
        wizard.getModel().setValue("number", "T01");
        wizard.getModel().setValue("name", "Persons");
        wizard.getModel().setValue("templatetype", "2");
        wizard.getModel().setValue("scenetype", "1");
        wizard.invokeOperation("donothing_nextpage");
        assertEquals(List.of("编码，名称不允许重复"), wizard.getNotifications("error"));
        assertEquals(1, data().getInt("curpage"));

        // Once number and name are unique the wizard reaches page two. No tax items are stored, so
        // the text cached under "sitbs_taxitem_cache" is the empty array "[]".
        wizard.getModel().setValue("number", "T02");
        wizard.getModel().setValue("name", "Persons 2");
        wizard.invokeOperation("donothing_nextpage");
        assertEquals("pagetwo", ((Tab) wizard.getControl("tabap")).getCurrentTab());
        assertEquals(2, data().getInt("curpage"));
        assertEquals("[]", new HRPageCache(wizard).get("sitbs_taxitem_cache", String.class));
        // Going back resets the page counter to 1.
        wizard.invokeOperation("donothing_lastpage");
        assertEquals(1, data().getInt("curpage"));
    }

    @Test
    void taxCategoryLookupOffersTheTemplateCountry() {
        // Only C01 belongs to the template country. The lookup filter admits id 0 as well as
        // China, but C02, of country 2000002, is not among the rows.
        Object china = save("sitbs_taxcategory", "number", "C01", "country", CHINA);
        save("sitbs_taxcategory", "number", "C02", "country", 2000002L);
        ListShowParameter lookup = (ListShowParameter) Host.f7(wizard, "taxcategory", 0).getFormShowParameter();
        assertEquals("country.id in [0, 1000001]", lookup.getListFilterParameter().getQFilters().get(0).toString());
        assertEquals(List.of(china), Host.lookupRows(Host.f7(wizard, "taxcategory", 0)).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
