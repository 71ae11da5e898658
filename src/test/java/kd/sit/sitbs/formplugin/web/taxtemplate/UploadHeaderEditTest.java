/*
 * Tests the upload of an Excel header on page two of the tax template wizard and the entry rows
 * built from it. setUp stores two tax categories of China, each with one tax item, and opens an
 * export wizard on the first category. Only the "工资" item therefore belongs to the wizard's
 * category. Uploads go through the "btnuploadexcel" control, using workbooks built by the
 * fixture's xlsx helper.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.CHINA;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.save;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.taxItem;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class UploadHeaderEditTest {
    private FormView wizard;
    /**
     * Pk of the tax item in the wizard's category; it is expected on the row whose title matches
     * the item's name.
     */
    private Object wage;

    @BeforeEach
    void setUp() {
        Store.clear();
        Object salary = save("sitbs_taxcategory", "number", "C01", "country", CHINA);
        wage = taxItem("工资", salary);
        taxItem("劳务", save("sitbs_taxcategory", "number", "C02", "country", CHINA));
        wizard = TaxTemplateFixture.exportWizard(salary);
    }

    private DynamicObjectCollection rows() {
        return wizard.getModel().getEntryEntity("entryentity");
    }

    @Test
    void headerTitlesBecomeRowsMappedToItemsAndFields() throws Exception {
        // Titles are written at row index 0. The leading "*" is stripped from the first title,
        // turns on both the export and mandatory flags, and maps the title to the "cardnumber"
        // field. "工资" is matched to the item by name, "其它" matches nothing, and the wizard moves
        // on to page 3.
        Host.upload(wizard, "btnuploadexcel", "header.xlsx", xlsx(0, "*证件号码", "工资", "其它"));
        assertEquals(3, rows().size());
        DynamicObject id = rows().get(0);
        assertEquals("证件号码", id.getString("exportfield"));
        assertTrue(id.getBoolean("isexport") && id.getBoolean("ismustinput"));
        assertEquals("cardnumber", id.getString("fieldkey"));
        assertEquals(wage, rows().get(1).get("taxitem.id"));
        assertEquals("工资", rows().get(1).getString("taxdisplayname"));
        assertNull(rows().get(2).get("taxitem"));
        assertEquals(3, wizard.getModel().getDataEntity().getInt("curpage"));
    }

    @Test
    void importHeaderDropsSystemFieldsAndAnEmptySheetIsRefused() throws Exception {
        wizard.invokeOperation("donothing_lastpage");
        wizard.getModel().setValue("templatetype", "1");
        wizard.getModel().setValue("scenetype", "2");
        wizard.getModel().setValue("taxgroup", save("sitbs_taxgroup", "number", "G01"));
        wizard.getModel().setValue("headerlinenumber", 1);
        wizard.invokeOperation("donothing_nextpage");
        // A workbook with an empty header row is refused with an error. The page stays at 2 and no
        // rows are added.
        Host.upload(wizard, "btnuploadexcel", "empty.xlsx", xlsx(0));
        assertEquals(List.of("请上传正确的模板"), wizard.getNotifications("error"));
        assertEquals(2, wizard.getModel().getDataEntity().getInt("curpage"));
        assertEquals(0, rows().size());

        Host.upload(wizard, "btnuploadexcel", "import.xlsx", xlsx(1, "*工号", "工资"));
        assertEquals(8, rows().size());
        assertEquals("empnumber", rows().get(0).getString("fieldkey"));
        assertEquals(1123912112880510976L, rows().get(6).getLong("taxitem.id"));
        assertEquals("工资", rows().get(7).getString("importfield"));
    }
}
