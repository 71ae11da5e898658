/*
 * Tests the field selector that opens from the taxdisplayname column of an export template. setUp
 * saves a China category with two tax items, 工资 and 奖金, opens a template in EDIT, marks row 1 for
 * export and opens the selector as child 0. The selector lists items and tax file fields, filters
 * both by its search box, and on OK writes the chosen item and its name into the template row.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.CHINA;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.openView;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.save;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.taxItem;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class FieldSelectorEditTest {
    private FormView template;
    private FormView selector;
    private Object bonus;

    @BeforeEach
    void setUp() {
        Store.clear();
        Object salary = save("sitbs_taxcategory", "number", "C01", "country", CHINA);
        taxItem("工资", salary);
        bonus = taxItem("奖金", salary);
        // The trailing values become entry rows, so the template has a cardnumber row and a row
        // with an empty key; row 1 is the row the selector fills.
        template = openView(template("E1", "2", "2", "cardnumber", ""), OperationStatus.EDIT);
        ((EntryGrid) template.getControl("entryentity")).selectRows(1);
        // Row 1 is marked for export first, because an unexported row shows the ignore text in
        // place of the item name that the second test reads back.
        template.getModel().setValue("isexport", true, 1);
        Host.click(template, "taxdisplayname");
        selector = template.getChildren().get(0);
    }

    private int rows(String entry) {
        return selector.getModel().getEntryRowCount(entry);
    }

    @Test
    void browseAndSearchItemsAndFields() {
        // Both tax items are listed at first; searching "奖" leaves only 奖金.
        assertEquals(2, rows("taxitementryentity"));
        Host.search(selector, "search", "奖");
        assertEquals(1, rows("taxitementryentity"));
        Host.selectTab(selector, "tabap", "taxfiletab");
        // The tax file tab lists five fields, and searching "姓" narrows them to one.
        assertEquals(5, rows("taxfileentryentity"));
        Host.search(selector, "search", "姓");
        assertEquals(1, rows("taxfileentryentity"));

        // After scene changes to "1", a second click opens child 1 (child 0 is still listed),
        // which hides the item tab and opens on the tax file tab.
        template.getModel().setValue("scene", "1");
        Host.click(template, "taxdisplayname");
        FormView persons = template.getChildren().get(1);
        assertFalse(persons.isVisible("taxitemtab"));
        assertEquals("taxfiletab", ((Tab) persons.getControl("tabap")).getCurrentTab());
    }

    @Test
    void chosenItemGoesBackToTheTemplateRow() {
        // OK with no row selected shows a tip and keeps the selector open.
        Host.click(selector, "ok");
        assertEquals(List.of("请选择一行。"), selector.getNotifications("tip"));
        ((EntryGrid) selector.getControl("taxitementryentity")).selectRows(0);
        Host.click(selector, "ok");
        assertTrue(selector.isClosed());
        assertEquals(bonus, template.getModel().getEntryRowEntity("entryentity", 1).get("taxitem.id"));
        assertEquals("奖金", template.getModel().getEntryRowEntity("entryentity", 1).getString("taxdisplayname"));
    }
}
