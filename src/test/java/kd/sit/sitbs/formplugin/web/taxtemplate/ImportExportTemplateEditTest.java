/*
 * Tests the export template wizard and the new import template form. setUp saves a China category
 * with the item 工资, opens the wizard for it and uploads a header row of three columns, which
 * become entry rows 0 to 2. The tests cover must-input rows that cannot be unexported, mapping a
 * row to a tax file field, refusing a duplicate mapping, the system rows of an import template,
 * lookups limited to one country, and the view that opens after the first save.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.CHINA;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.save;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.taxItem;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class ImportExportTemplateEditTest {
    private static final String IGNORED = "导出时将忽略该字段";
    private FormView wizard;
    private Object salary;

    @BeforeEach
    void setUp() throws Exception {
        Store.clear();
        salary = save("sitbs_taxcategory", "number", "C01", "country", CHINA);
        taxItem("工资", salary);
        wizard = TaxTemplateFixture.exportWizard(salary);
        // The "*" on the first header makes row 0 a must-input row, which the first test finds
        // cannot be unexported.
        Host.upload(wizard, "btnuploadexcel", "header.xlsx", xlsx(0, "*证件号码", "工资", "其它"));
    }

    private DynamicObject row(int i) {
        return wizard.getModel().getEntryRowEntity("entryentity", i);
    }

    @Test
    void mustInputRowsAreAlwaysExported() {
        // Unchecking export on the must-input row is undone at once and a tip explains why.
        wizard.getModel().setValue("isexport", false, 0);
        assertTrue(row(0).getBoolean("isexport"));
        assertEquals(List.of("必填的数据必须导出。"), wizard.getNotifications("tip"));
        wizard.getModel().setValue("isexport", true, 1);
        // Once a row is unexported, its display name becomes the ignore text.
        wizard.getModel().setValue("isexport", false, 1);
        assertEquals(IGNORED, row(1).getString("taxdisplayname"));
        // Setting must-input on row 2 switches its export on as well.
        wizard.getModel().setValue("ismustinput", true, 2);
        assertTrue(row(2).getBoolean("isexport"));
    }

    @Test
    void rowMapsToATaxFileFieldThroughTheSelector() {
        ((EntryGrid) wizard.getControl("entryentity")).selectRows(2);
        wizard.getModel().setValue("isexport", true, 2);
        Host.click(wizard, "taxdisplayname");
        FormView selector = wizard.getChildren().get(0);
        Host.selectTab(selector, "tabap", "taxfiletab");
        // Searching "姓名" on the tax file tab leaves that field in row 0, so OK writes fieldkey
        // empname into wizard row 2.
        Host.search(selector, "search", "姓名");
        ((EntryGrid) selector.getControl("taxfileentryentity")).selectRows(0);
        Host.click(selector, "ok");
        assertEquals("empname", row(2).getString("fieldkey"));
        assertEquals("姓名", row(2).getString("taxdisplayname"));

        Host.click(wizard, "taxdisplayname");
        // The first selector is still listed as child 0, so the new one is child 1.
        selector = wizard.getChildren().get(1);
        ((EntryGrid) selector.getControl("taxitementryentity")).selectRows(0);
        Host.click(selector, "ok");
        assertEquals("empname", row(2).getString("fieldkey"));
        // Choosing the item is refused as already chosen in row 2 of the message, which counts
        // from 1; row index 2 keeps empname.
        assertEquals(List.of("第2行已选择该字段，请勿重复选择。"), wizard.getNotifications("error"));
    }

    @Test
    void pageThreeOfAnImportTemplateStartsWithTheSystemFields() {
        FormView imports = Host.openEdit("sitbs_taxtemplate", null);
        imports.getModel().setValue("templatetype", "1");
        imports.getModel().setValue("scenetype", "3");
        Host.selectTab(imports, "tabap", "pagethree");
        // Template type "1" with scene "3" fills page three with six system rows and shows
        // importfield instead of exportfield.
        assertEquals(6, imports.getModel().getEntryRowCount("entryentity"));
        assertTrue(imports.isVisible("importfield"));
        assertFalse(imports.isVisible("exportfield"));
        Host.selectTab(imports, "tabap", "pagetwo");
        Host.selectTab(imports, "tabap", "pagethree");
        // Leaving page three and coming back must not add the system rows again; the count stays
        // 6.
        assertEquals(6, imports.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void groupAndCategoryLookupsAreLimitedToChina() {
        ListShowParameter category = (ListShowParameter) Host.f7(wizard, "taxcategory", 0).getFormShowParameter();
        // The category lookup's tree filter is pinned to country id 1000001.
        assertEquals("country.id = 1000001", category.getTreeFilterParameter().getQFilters().get(0).toString());
        Object china = save("sitbs_taxgroup", "number", "G01", "country", CHINA);
        save("sitbs_taxgroup", "number", "G02", "country", 1000002L);
        // Of the two groups, only the one saved with CHINA appears in the group lookup.
        assertEquals(List.of(china), Host.lookupRows(Host.f7(wizard, "taxgroup", 0)).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void firstSaveContinuesInTheTemplateView() {
        // The first save opens sitbs_taxtemplateview as a child in EDIT, carrying the three rows
        // from the uploaded header.
        wizard.invokeOperation("save");
        BillShowParameter view = wizard.getChildren().get(0).getFormShowParameter();
        assertEquals("sitbs_taxtemplateview", view.getFormId());
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertEquals(3, wizard.getChildren().get(0).getModel().getEntryRowCount("entryentity"));
    }
}
