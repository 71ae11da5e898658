/*
 * Drives the tax item category form through the tax item tree list and checks several behaviours:
 * the defaults it takes from the clicked tree node, which country fields each app shows, the dot
 * and depth checks on save, the data returned on close, and the toolbar of the calc result form.
 * setUp seeds the countries and three categories, 1, 2 and 3. fromTree opens a form from a node
 * and a button, and saveNew stores it. Every test reads the result back through Store or the open
 * view.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.SG;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.open;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class TaxItemTypeEditTest {

    @BeforeEach
    void setUp() {
        TaxItemSeed.countries();
        save("sitbs_taxitemtype", 1L, "number", "A", "name", "A", "country", SG, "longnumber", "A.B.C", "level", 3);
        // Category 2 sits at level 8 so that a child saved under it reaches level 9, which
        // saveChecksDotsAndLevels shows is still accepted, and a grandchild would reach 10, which
        // it shows is refused.
        save("sitbs_taxitemtype", 2L, "number", "B", "name", "B", "country", SG, "parent", 1L, "longnumber", "A.B.C.D.E.F.G.H", "level", 8);
        // Category 3 has no country, which keeps it out of the parent picker that lists the SG
        // categories.
        save("sitbs_taxitemtype", 3L, "number", "G", "name", "G", "longnumber", "G", "level", 1);
    }

    /** Clicks the node in the tax item list of the app and then the button: the category form it opens. */
    private static FormView fromTree(ListView list, String node, String button) {
        list.getTreeListView().getTreeView().treeNodeClick(null, node);
        Host.click(list, button);
        // Each click adds a child form, and the newest is last in getChildren, so repeated calls
        // on one list each return the form just opened.
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private static Object saveNew(FormView view, String number) {
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        Host.click(view, "btnsave");
        // Asserting the stored record here stops a failed save at once, instead of handing an
        // unsaved pk to the caller.
        assertNotNull(Store.load("sitbs_taxitemtype", view.getModel().getDataEntity().getPkValue()));
        return view.getModel().getDataEntity().getPkValue();
    }

    @Test
    void newCategoryTakesTreeContextAndParentPickerItsCountry() {
        // Grants the same permission item that copyNeedsTheNewPermission grants before copy works.
        TaxItemSeed.grant("47156aff000000ac", 0L);
        ListView list = TaxItemTreeListPluginTest.open("sitbs");
        FormView view = fromTree(list, "1", "btnnew");
        // Node 1 has a country, so the form takes countrytype "1" and presets parent to that node;
        // country is shown but locked and the type selector is hidden.
        assertEquals("1", view.getModel().getValue("countrytype"));
        assertEquals(1L, view.getModel().getDataEntity().getLong("parent.id"));
        assertTrue(view.isVisible("country") && view.isVisible("parent"));
        assertFalse(view.isVisible("countrytype") || view.isEnabled("country"));
        // Defaults applied while opening must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        // The parent picker offers only categories of SG, so 1 and 2 appear and 3, which has no
        // country, does not.
        assertEquals(List.of(1L, 2L), Host.lookupRows(Host.f7(view, "parent", -1)).stream().map(r -> r.getPkValue())
                .collect(Collectors.toList()));

        // Node 999 is not a seeded category, so the form falls back to countrytype "0" with the
        // selector visible, and the saved record has no country.
        view = fromTree(list, "999", "btnnew");
        assertEquals("0", view.getModel().getValue("countrytype"));
        assertTrue(view.isVisible("countrytype"));
        Object general = saveNew(view, "N");
        assertNull(Store.load("sitbs_taxitemtype", general).get("country"));
        // From node 1000001 the parent field is hidden.
        assertFalse(fromTree(list, "1000001", "btnnew").isVisible("parent"));
        // In the itc app, country, countrytype and parent are all hidden; cancelling closes the
        // form, and the itc tree already shows the category saved from sitbs.
        ListView itcList = TaxItemTreeListPluginTest.open("itc");
        FormView itc = fromTree(itcList, "1000001", "btnnew");
        assertFalse(itc.isVisible("country") || itc.isVisible("countrytype") || itc.isVisible("parent"));
        Host.click(itc, "btncancel");
        assertTrue(itc.isClosed());
        assertTrue(itcList.getTreeListView().getTreeView().getNodes().stream().anyMatch(n -> n.getId().equals(general.toString())));
    }

    @Test
    void saveChecksDotsAndLevels() {
        TaxItemSeed.grant("47156aff000000ac", 0L);
        // Both permission items are granted so that new and edit can open from the tree.
        TaxItemSeed.grant("4715a0df000000ac", 0L);
        save("sitbs_taxitemtype", 4L, "number", "P", "name", "P", "country", SG, "longnumber", "P", "level", 1);
        // P at level 1 with child Q at level 2: moving P under 2 (level 8) would put P at 9 and Q
        // at 10, over the limit.
        save("sitbs_taxitemtype", 5L, "number", "Q", "name", "Q", "country", SG, "parent", 4L, "longnumber", "P.Q", "level", 2);
        ListView list = TaxItemTreeListPluginTest.open("sitbs");
        FormView view = fromTree(list, "1", "btnnew");
        view.getModel().setValue("number", "X.1");
        view.getModel().setValue("name", "X");
        Host.click(view, "btnsave");
        // A number containing a dot is refused with the dot error; the same view then saves with
        // "X".
        assertEquals(List.of("编码或名称不允许含有字符\".\"。"), view.getNotifications("error"));
        saveNew(view, "X");
        // A child of 2 gets level 8 + 1 = 9 and longnumber "A.B.C.D.E.F.G.H" + "." + "Y".
        Object deepest = saveNew(fromTree(list, "2", "btnnew"), "Y");
        DynamicObject stored = Store.load("sitbs_taxitemtype", deepest);
        assertEquals("9 A.B.C.D.E.F.G.H.Y", stored.getInt("level") + " " + stored.getString("longnumber"));

        // The list is reopened so that its tree contains the node just saved.
        list = TaxItemTreeListPluginTest.open("sitbs");
        FormView tooDeep = fromTree(list, deepest.toString(), "btnnew");
        tooDeep.getModel().setValue("number", "Z");
        tooDeep.getModel().setValue("name", "Z");
        Host.click(tooDeep, "btnsave");
        // A child of the level 9 node would be level 10, so saving it is refused with the add
        // message.
        assertEquals(List.of("个税项目类别层级超过限制，不允许新增操作。"), tooDeep.getNotifications("error"));
        FormView edit = fromTree(list, "4", "btnedit");
        edit.getModel().setValue("parent", 2L);
        Host.click(edit, "btnsave");
        // Re-parenting 4 under 2 is refused with the change message, and the stored parent of 4
        // stays null.
        assertEquals(List.of("个税项目类别层级超过限制，不允许变更操作。"), edit.getNotifications("error"));
        assertNull(Store.load("sitbs_taxitemtype", 4L).get("parent"));
    }

    @Test
    void closingReturnsTheCategory() {
        FormView view = open("sitbs_taxitemtype", 3L, OperationStatus.VIEW, "sitbs");
        assertTrue(view.isVisible("btnclose"));
        Host.click(view, "btnclose");
        // Close hands back a map of the category's id and name.
        assertEquals(Map.of("id", 3L, "name", "G"), view.getReturnData());
    }

    @Test
    void calResultToolbarIsReadOnlyInView() {
        // With a null pk in VIEW the calc result form hides new, modify and disable; in EDIT new
        // and modify are shown.
        FormView view = open("sitbs_taxcalresult", null, OperationStatus.VIEW, "sitbs");
        assertFalse(view.isVisible("bar_new") || view.isVisible("bar_modify") || view.isVisible("bar_disable"));
        view = open("sitbs_taxcalresult", null, OperationStatus.EDIT, "sitbs");
        assertTrue(view.isVisible("bar_new") && view.isVisible("bar_modify"));
    }
}
