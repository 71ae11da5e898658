/*
 * Opens a stored import template (type "1", scene "2") in the template view form in edit mode; it
 * has eight field rows keyed "a" to "h". The tests check the entry grid rules: the caption, what
 * clearing a display name does, and which row operations are refused. Notifications build up over
 * a test, so later checks read them by index.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.openView;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class TemplateEntryentityEditTest {
    private FormView view;

    @BeforeEach
    void setUp() {
        Store.clear();
        view = openView(template("I01", "1", "2", "a", "b", "c", "d", "e", "f", "g", "h"), OperationStatus.EDIT);
    }

    /**
     * Replaces the grid selection with the given row indexes; calling it with no arguments clears
     * the selection.
     */
    private void select(int... rows) {
        ((EntryGrid) view.getControl("entryentity")).selectRows(rows);
    }

    @Test
    void tabIsNamedAfterTheTemplate() {
        assertEquals("I01", view.getFormShowParameter().getCaption());
    }

    @Test
    void clearingTheDisplayNameClearsTheMapping() {
        // Clearing the display name of row 7 empties only that row's field key; row 6 keeps "g"
        // until its own name is cleared.
        select(7);
        view.getModel().setValue("taxdisplayname", "", 7);
        assertNull(view.getModel().getEntryRowEntity("entryentity", 7).get("fieldkey"));
        assertEquals("g", view.getModel().getEntryRowEntity("entryentity", 6).get("fieldkey"));
        view.getModel().setValue("taxdisplayname", "", 6);
        assertNull(view.getModel().getEntryRowEntity("entryentity", 6).get("fieldkey"));
        // The field key is cleared even when no row is selected, as row 5 shows.
        select();
        view.getModel().setValue("taxdisplayname", "", 5);
        assertNull(view.getModel().getEntryRowEntity("entryentity", 5).get("fieldkey"));
    }

    @Test
    void mandatoryLeadingRowsOfAnImportStayInPlace() {
        // With nothing selected, delete is refused with a tip. With row 3 selected, it is refused
        // with an error.
        assertFalse(view.invokeOperation("deleteentry").isSuccess());
        assertEquals(List.of("请选中一行再进行操作"), view.getNotifications("tip"));
        select(3);
        assertFalse(view.invokeOperation("deleteentry").isSuccess());
        assertEquals(List.of("不允许删除数据导入的必须字段。"), view.getNotifications("error"));
        // Row 6 may not move up, which adds the second tip, but it may move down. Adding a row
        // still works and gives nine rows.
        select(6);
        assertFalse(view.invokeOperation("moveentryup").isSuccess());
        assertEquals("导入数据匹配必须字段，请勿调整", view.getNotifications("tip").get(1));
        assertTrue(view.invokeOperation("moveentrydown").isSuccess());
        Host.click(view, "newentry");
        assertEquals(9, view.getModel().getEntryEntity("entryentity").size());
    }
}
