/*
 * Tests the template view form. setUp saves an export template E01 with two rows, p.idno and
 * p.name. The tests check the read-only state of an import template in VIEW, the rule that
 * must-input rows are always exported, mapping a row to a tax item through the selector, saving a
 * copy opened in ADDNEW, and the permission that copy needs.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.CHINA;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.openView;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.save;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.taxItem;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.field.LockableComboEdit;

class ImportExportTemplateViewEditTest {
    private Object export;

    @BeforeEach
    void setUp() {
        Store.clear();
        export = template("E01", "2", "2", "p.idno", "p.name");
    }

    private static DynamicObject row(FormView view, int i) {
        return view.getModel().getEntryRowEntity("entryentity", i);
    }

    @Test
    void viewOfAnImportTemplateLocksItsSystemRows() {
        // The import template gets seven rows: six system keys and then "x".
        Object imports = template("I01", "1", "3", "empnumber", "empname", "cardtype", "cardnumber", "taxunit",
                "taxperiod", "x");
        FormView view = openView(imports, OperationStatus.VIEW);
        assertFalse(view.isVisible("bar_save"));
        assertFalse(view.isVisible("newentry"));
        assertTrue(view.getControl("templatetype") instanceof LockableComboEdit);
        assertFalse(view.isEnabled("templatetype"));
        assertEquals("工号", row(view, 0).getString("taxdisplayname"));
        // In VIEW, save and new entry are hidden and templatetype is a locked combo; the system
        // row 5 has its display name locked, while the notes of row 6, "x", stay editable.
        assertFalse(view.isEnabled("taxdisplayname", 5));
        assertTrue(view.isEnabled("notes", 6));
        assertFalse(view.isVisible("flextips"));
        // Opening in VIEW must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());

        Object itemFirst = template("I02", "1", "3", "item", "empnumber", "empname", "cardtype", "cardnumber",
                "taxunit", "taxperiod");
        DynamicObject stored = Store.load("sitbs_taxtemplate", itemFirst);
        // Row 0 of the stored copy is given a tax item id and saved, so the view opens with an
        // item row ahead of the six system rows.
        stored.getDynamicObjectCollection("entryentity").get(0).set("taxitem", 1123912112880510976L);
        Store.save(stored);
        view = openView(itemFirst, OperationStatus.VIEW);
        assertFalse(view.isEnabled("taxdisplayname", 0));
        // With the item row first, row 0's display name and row 6's notes are both locked.
        assertFalse(view.isEnabled("notes", 6));
        assertFalse("所属期间".equals(row(view, 0).getString("taxdisplayname")));
    }

    @Test
    void mustInputRowsAreAlwaysExported() {
        FormView view = openView(export, OperationStatus.EDIT);
        view.getModel().setValue("ismustinput", true, 0);
        // Must-input forces export on, and a later uncheck is undone with a tip.
        assertTrue(row(view, 0).getBoolean("isexport"));
        view.getModel().setValue("isexport", false, 0);
        assertTrue(row(view, 0).getBoolean("isexport"));
        assertEquals(List.of("必填的数据必须导出。"), view.getNotifications("tip"));
    }

    @Test
    void rowMapsToATaxItemThroughTheSelector() {
        Object wage = taxItem("工资", save("sitbs_taxcategory", "number", "C01", "country", CHINA));
        FormView view = openView(export, OperationStatus.EDIT);
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        Host.click(view, "taxdisplayname");
        FormView selector = view.getChildren().get(0);
        ((EntryGrid) selector.getControl("taxitementryentity")).selectRows(0);
        Host.click(selector, "ok");
        assertEquals(wage, row(view, 1).get("taxitem.id"));
        // Row 1 is not yet exported, so after the mapping it shows the ignore text; marking it for
        // export brings the item name 工资 into view.
        assertEquals("导出时将忽略该字段", row(view, 1).getString("taxdisplayname"));
        view.getModel().setValue("isexport", true, 1);
        assertEquals("工资", row(view, 1).getString("taxdisplayname"));
    }

    @Test
    void savedCopyIsAuditedAndGetsItsToolbarBack() {
        FormView copy = openView(export, OperationStatus.ADDNEW);
        // Opening an existing pk in ADDNEW gives a copy named "E01（1）" with the copy button
        // hidden.
        assertEquals("E01（1）", copy.getModel().getDataEntity().getString("name"));
        assertFalse(copy.isVisible("bar_copy"));
        copy.invokeOperation("save");
        assertTrue(copy.isVisible("bar_copy"));
        Object pk = copy.getModel().getDataEntity().getPkValue();
        // The save shows copy again, stores the status "C", and leaves two templates in the store.
        assertEquals("C", Store.load("sitbs_taxtemplate", pk).getString("status"));
        assertEquals(2, Store.query("sitbs_taxtemplate").size());
    }

    @Test
    void copyNeedsTheNewPermission() {
        FormView view = openView(export, OperationStatus.VIEW);
        // Without a grant row, copy throws KDBizException.
        assertThrows(KDBizException.class, () -> view.invokeOperation("copy"));
        save(SITPermissionServiceHelper.GRANTS, "user", 1L, "entity", "sitbs_taxtemplate", "permitem", "47156aff000000ac");
        // Once the grant for user 1 is saved, copy turns the view editable: save and new entry are
        // shown and copy is hidden.
        view.invokeOperation("copy");
        assertTrue(view.isVisible("bar_save"));
        assertFalse(view.isVisible("bar_copy"));
        assertTrue(view.isVisible("newentry"));
    }
}
