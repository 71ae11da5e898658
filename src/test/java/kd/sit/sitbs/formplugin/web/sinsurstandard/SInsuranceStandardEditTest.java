/*
 * Checks the standard card: a tree of insurance types, and for the focused type a child grid form
 * whose columns come from that type's item config. setUp clears the store and saves six types (T-a
 * to T-f, ids 1010 to 1060), two register types, two categories, two places, three items, and
 * configs for types 1010 and 1030 only. The tests move, remove and add types, switch dimension
 * splitting on and off, add and delete grid rows, save and reopen. They also read the per-page
 * cache of SocInsuranceStandardService to see that it follows the tree and the grid.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

class SInsuranceStandardEditTest {
    /**
     * Type ids in tree order; entry i is saved with name "T-" plus the letter a+i, so 1010 is T-a
     * and 1060 is T-f.
     */
    static final long[] TYPES = {1010, 1020, 1030, 1040, 1050, 1060};

    @BeforeEach
    void setUp() {
        Store.clear();
        for (int i = 0; i < TYPES.length; i++) {
            save("sitbs_welfaretype", TYPES[i], "T-" + (char) ('a' + i));
        }
        // Register types 81 and 82 are the values of split dimension "0" in the tests below.
        save("sitbs_registertype", 81, "R1");
        save("sitbs_registertype", 82, "R2");
        save("hbss_category", 83, "C1");
        save("hbss_category", 84, "C2");
        save("sitbs_placeofwelfare", 91, "P1");
        // Place 92 is stored a second time with country 86, so only place 91 keeps country
        // 1000001.
        Store.save(withCountry(save("sitbs_placeofwelfare", 92, "P2"), 86L));
        // Items 11 and 12 belong to type 1010 and item 13 to type 1030; the grid shows them as
        // columns it11, rt12 and it13.
        item(11, 1010, 1010L);
        item(12, 1010, 1020L);
        item(13, 1030, 1010L);
        // Configs get id 700 plus the type, here 1710 and 1730; type 1020 and the others have
        // none.
        config(1010, 11, 12);
        config(1030, 13);
    }

    /**
     * Sets the fields shared by every entity used here: the name doubles as the number, country is
     * 1000001, status "C", and enable and current version "1". It then stores the object and
     * returns it.
     */
    static DynamicObject save(String entity, long id, String name) {
        DynamicObject o = Store.newObject(entity);
        o.set("id", id);
        o.set("number", name);
        o.set("name", name);
        o.set("country", 1000001L);
        o.set("status", "C");
        o.set("enable", "1");
        o.set("iscurrentversion", "1");
        return Store.save(o);
    }

    /**
     * Changes the country in place and returns the same object, so the caller has to store it
     * again.
     */
    static DynamicObject withCountry(DynamicObject o, long country) {
        o.set("country", country);
        return o;
    }

    /**
     * Stores a named item first, then stores it again with its type group and data type.
     */
    static void item(long id, long type, long dataType) {
        DynamicObject item = save("sitbs_insuranceitem", id, "I" + id);
        item.set("group", type);
        item.set("datatype", dataType);
        Store.save(item);
    }

    /** The config of the type: item 12 takes a round type, the others a value. */
    static void config(long type, long... items) {
        // Each item becomes one rule row of rentryentity, in the order passed.
        DynamicObject cfg = save("sitbs_sinsurstdcfg", 700 + type, "CFG" + type);
        cfg.set("insurtype", type);
        for (long item : items) {
            DynamicObject rule = cfg.getDynamicObjectCollection("rentryentity").addNew();
            rule.set("insuritem", item);
            rule.set("isuseroundtype", item == 12 ? "1" : "0");
        }
        Store.save(cfg);
    }

    /**
     * Returns the single open grid child; grids closed by earlier type switches are skipped, and
     * zero or several open grids fail the test.
     */
    static FormView grid(FormView std) {
        List<FormView> grids = std.getChildren().stream()
                .filter(c -> c != null && "sitbs_sinsurstandardent".equals(c.getFormShowParameter().getFormId()) && !c.isClosed())
                .collect(Collectors.toList());
        assertEquals(1, grids.size());
        return grids.get(0);
    }

    static List<String> nodes(FormView std) {
        TreeView tree = std.getControl("insurtypetreeview");
        return tree.getNodes().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    /**
     * Throws on an empty list; used to read the newest notification or child form.
     */
    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    void newStandardShowsTheDefaultTypesAndTheGridOfTheFirst() {
        // A new standard lists every saved type in id order and focuses the first.
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        assertEquals(Arrays.asList("T-a", "T-b", "T-c", "T-d", "T-e", "T-f"), nodes(std));
        TreeView tree = std.getControl("insurtypetreeview");
        assertEquals("1010", tree.getTreeState().getFocusNodeId());
        FormView grid = grid(std);
        // The grid opens inside contentpanel and receives the focused type id under a key prefixed
        // with the standard's page id.
        assertEquals("contentpanel", grid.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("1010", grid.getFormShowParameter().getCustomParam(std.getPageId() + "insurtype.id"));
        // Building the tree and grid on open does not mark the model as changed.
        assertFalse(std.getModel().getDataChanged());
        assertFalse(std.isVisible("stddimdy"));

        tree.treeNodeClick("", "1030");
        assertEquals("1030", grid(std).getFormShowParameter().getCustomParam(std.getPageId() + "insurtype.id"));
        // Type 1020 has no config, so the null page with a tip replaces the full page.
        tree.treeNodeClick("", "1020");
        assertTrue(std.isVisible("nullpage") && std.isVisible("tipap"));
        assertFalse(std.isVisible("fullpage"));

        std.getModel().setValue("createorg", 100000L);
        assertEquals(Arrays.asList("T-a", "T-b", "T-c", "T-d", "T-e", "T-f"), nodes(std));
        tree.treeNodeClick("", "1020");
        // Moving 1020 up after a create org change puts T-a second, and the standard then saves
        // once number and name are set.
        Host.click(std, "moveup");
        assertEquals("T-a", nodes(std).get(1));
        std.getModel().setValue("number", "S1");
        std.getModel().setValue("name", "S1");
        assertTrue(std.invokeOperation("save").isSuccess());
    }

    @Test
    void typesAreMovedRemovedAndAddedAgain() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        TreeView tree = std.getControl("insurtypetreeview");
        tree.treeNodeClick("", "1020");
        Host.click(std, "moveup");
        // Moving up swaps the focused type with the one above it and keeps focus on the moved
        // type.
        assertEquals(Arrays.asList("T-b", "T-a", "T-c"), nodes(std).subList(0, 3));
        assertEquals("1020", tree.getTreeState().getFocusNodeId());
        // The cached dimension DTO keeps its field map in the same order as the tree.
        assertEquals(Arrays.asList(1020L, 1010L),
                new ArrayList<>(SocInsuranceStandardService.getStandardDimDTOFromCache(std.getPageId()).getFieldMap().keySet()).subList(0, 2));

        tree.treeNodeClick("", "1060");
        Host.click(std, "delinsurtype");
        assertEquals(5, nodes(std).size());
        // With no focused node, delete only shows a tip and the tree keeps 5 nodes.
        tree.focusNode(null);
        Host.click(std, "delinsurtype");
        assertEquals("请先选择要删除的险种。", last(std.getNotifications("tip")));
        assertEquals(5, nodes(std).size());

        Host.click(std, "addinsurtype");
        // The picker, the newest child, lists only T-f, the type just removed; returning 1060
        // appends T-f at the end of the tree.
        ListView picker = (ListView) last(std.getChildren());
        assertEquals(Arrays.asList("T-f"), picker.getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(1060L));
        picker.returnDataToParent(picked);
        picker.close();
        assertEquals("T-f", last(nodes(std)));
    }

    @Test
    void storedEmptyValueOpensAsNoValueAndRemovingTheLastTypeEmptiesTheTree() {
        DynamicObject saved = save("sitbs_sinsurstd", 501, "S06");
        DynamicObject type = saved.getDynamicObjectCollection("stdentryentity").addNew();
        type.set("insurtype", 1010L);
        type.getDynamicObjectCollection("subentryentity").addNew().set("insuritem", 11L);
        // An item value stored as an empty string shows as null in column it11.
        type.getDynamicObjectCollection("subentryentity").get(0).set("itemvalue", "");
        Store.save(saved);
        FormView std = Host.openEdit("sitbs_sinsurstd", 501L);
        assertEquals(null, grid(std).getModel().getValue("it11", 0));
        ((TreeView) std.getControl("insurtypetreeview")).focusNode(new TreeNode("", "1010", "T-a"));
        // Deleting the only type leaves a tree with no nodes.
        std.invokeOperation("delinsurtype");
        assertTrue(nodes(std).isEmpty());
    }

    @Test
    void turningTheSplitOffAsksFirstWhenRowsWouldGo() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        // Turning the split on shows stddimdy and makes it required; "0,1" picks two dimensions.
        std.getModel().setValue("isstddimdy", true);
        assertTrue(std.isVisible("stddimdy") && std.isMustInput("stddimdy"));
        std.getModel().setValue("stddimdy", "0,1");
        Host.click(std, "addline");
        Host.click(std, "addline");
        // The starting row plus two addline clicks make 3 rows.
        assertEquals(3, grid(std).getModel().getEntryRowCount("entryentity"));

        std.getModel().setValue("isstddimdy", false);
        // Turning the split off would drop rows, so it asks; Cancel restores both the flag and the
        // chosen dimensions.
        assertNotNull(std.getMessageBox());
        Host.answer(std, MessageBoxResult.Cancel);
        assertEquals(true, std.getModel().getValue("isstddimdy"));
        assertEquals("0,1", std.getModel().getValue("stddimdy"));

        std.getModel().setValue("isstddimdy", false);
        // Yes keeps one row and hides the dimension field again.
        Host.answer(std, MessageBoxResult.Yes);
        assertEquals(1, grid(std).getModel().getEntryRowCount("entryentity"));
        assertFalse(std.isVisible("stddimdy"));
    }

    @Test
    void rowsAreAddedThroughTheGridOnlyWithAValidSplit() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        // Without the split, addline only shows a tip, because one row is the limit.
        Host.click(std, "addline");
        assertEquals("未开启标准维度拆分时只能维护一行数据。", last(std.getNotifications("tip")));
        std.getModel().setValue("isstddimdy", true);
        Host.click(std, "addline");
        // With the split on but no dimension chosen, the row count stays 1.
        assertEquals("请先选择拆分维度。", last(std.getNotifications("tip")));
        assertEquals(1, grid(std).getModel().getEntryRowCount("entryentity"));
        std.getModel().setValue("stddimdy", "0");
        Host.click(std, "addline");
        assertEquals(2, grid(std).getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void savingAfterTheConfigChangedAsksAndThenSaves() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        // Adds item 14 to config 1710, the config of type 1010, after the card is opened, so the
        // card's columns no longer match at save.
        item(14, 1010, 1010L);
        DynamicObject cfg = Store.load("sitbs_sinsurstdcfg", 1710L);
        cfg.getDynamicObjectCollection("rentryentity").addNew().set("insuritem", 14L);
        Store.save(cfg);
        std.getModel().setValue("number", "S01");
        std.invokeOperation("save");
        // The first save refreshes the header and asks; nothing is stored until the answer is Yes.
        assertEquals("险种T-a的标准配置已变更，表头已刷新，请确认数据后保存。", std.getMessageBox()[0]);
        assertTrue(Store.query("sitbs_sinsurstd").isEmpty());
        Host.answer(std, MessageBoxResult.Yes);
        assertEquals("S01", Store.query("sitbs_sinsurstd").get(0).getString("number"));
    }

    @Test
    void shortcutsOpenTheConfigsAndPickPlacesOfChina() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        // adddata opens the config list in a new main tab page.
        Host.click(std, "adddata");
        ListShowParameter p = last(std.getChildren()).getFormShowParameter();
        assertEquals("sitbs_sinsurstdcfg", p.getBillFormId());
        assertEquals(kd.bos.form.ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // The place F7 offers only P1, since P2 now has country 86.
        assertEquals(Arrays.asList("P1"), Host.lookupRows(Host.f7(std, "insurarea", 0)).stream()
                .map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void gridColumnsFollowTheItemsAndEditsGoBackToTheStandard() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        FormView grid = grid(std);
        // it11 is a decimal field and rt12, the round-type column of item 12, is a combo.
        assertTrue(grid.getControl("it11") instanceof kd.bos.form.field.DecimalEdit);
        assertTrue(grid.getControl("rt12") instanceof kd.bos.form.field.ComboEdit);
        grid.getModel().setValue("it11", new java.math.BigDecimal("0.16"), 0);
        ((TreeView) std.getControl("insurtypetreeview")).treeNodeClick("", "1010");
        // After clicking type 1010 again, the open grid still shows 0.16, so grid edits are kept
        // in the standard.
        assertEquals(new java.math.BigDecimal("0.16"), grid(std).getModel().getValue("it11", 0));
    }

    @Test
    void sameDimensionTwiceIsRefusedAndRoundTypeGoesToAllRows() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        std.getModel().setValue("isstddimdy", true);
        std.getModel().setValue("stddimdy", "0");
        Host.click(std, "addline");
        FormView grid = grid(std);
        // Column bt0_ of dimension 0 takes register type ids; setting the same id in row 1 brings
        // a tip naming row 1 and the dimension, and row 1 is cleared.
        grid.getModel().setValue("bt0_", "81", 0);
        grid.getModel().setValue("bt0_", "81", 1);
        assertEquals("与第1行的维度重复：户籍类别", last(grid.getNotifications("tip")));
        assertEquals(null, grid.getModel().getValue("bt0_", 1));
        // A round type set in row 0 is copied to every row.
        grid.getModel().setValue("rt12", "2", 0);
        assertEquals("2", grid.getModel().getValue("rt12", 1));
    }

    @Test
    void rowsStopAtTheNumberOfDimensionCombinations() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        std.getModel().setValue("isstddimdy", true);
        std.getModel().setValue("stddimdy", "0");
        Host.click(std, "addline");
        FormView grid = grid(std);
        // addline appends one row to the client view, giving 2 rows, and the cached value maps
        // grow to 2 as well.
        assertEquals(1, ((kd.bos.mvc.form.ClientViewProxy) grid.getService(kd.bos.form.IClientViewProxy.class)).getAppendedRows().size());
        assertEquals(2, SocInsuranceStandardService.getDetailStandardDimDTO(std.getPageId(), 1010L).getValueMaps().size());
        // Dimension 0 has two register types, 81 and 82, so a third row is refused and the count
        // stays 2.
        Host.click(std, "addline");
        assertEquals("已达到维度组合的最大行数。", last(grid.getNotifications("tip")));
        assertEquals(2, grid.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void delLineOfTheMainToolbarDeletesTheSelectedGridRow() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        std.getModel().setValue("isstddimdy", true);
        std.getModel().setValue("stddimdy", "0");
        Host.click(std, "addline");
        assertEquals(2, grid(std).getModel().getEntryRowCount("entryentity"));
        ((kd.bos.form.control.EntryGrid) grid(std).getControl("entryentity")).selectRows(0);
        // delline on the standard's toolbar deletes the row selected in the grid, and the cache
        // drops to one value map.
        Host.click(std, "delline");
        assertEquals(1, grid(std).getModel().getEntryRowCount("entryentity"));
        assertEquals(1, SocInsuranceStandardService.getDetailStandardDimDTO(std.getPageId(), 1010L).getValueMaps().size());
    }

    @Test
    void summaryShowsNameNumberDateStatusAndEnable() {
        DynamicObject saved = save("sitbs_sinsurstd", 500, "S05");
        saved.set("bsed", new java.util.Date());
        Store.save(saved);
        FormView std = Host.openEdit("sitbs_sinsurstd", 500L);
        // The summary child form receives summaryDataMap with its keys in the order name, number,
        // bsed, status, enable.
        FormView summary = std.getChildren().stream().filter(c -> "sitbp_summary".equals(c.getFormShowParameter().getFormId()))
                .findFirst().get();
        java.util.Map<String, String> data = summary.getFormShowParameter().getCustomParam("summaryDataMap");
        assertEquals(Arrays.asList("name", "number", "bsed", "status", "enable"), new ArrayList<>(data.keySet()));
    }

    @Test
    void savedStandardReopensWithItsTypesRowsAndValues() {
        FormView std = Host.openEdit("sitbs_sinsurstd", null);
        TreeView tree = std.getControl("insurtypetreeview");
        // Removing four types leaves T-a and T-c.
        for (String type : new String[]{"1020", "1040", "1050", "1060"}) {
            tree.focusNode(new TreeNode("", type, ""));
            std.invokeOperation("delinsurtype");
        }
        tree.treeNodeClick("", "1010");
        std.getModel().setValue("isstddimdy", true);
        std.getModel().setValue("stddimdy", "0");
        Host.click(std, "addline");
        FormView grid = grid(std);
        // Row 0 gets register type 81 and 0.16 and row 1 gets 82 with no value; the round type "2"
        // set in row 0 also reaches row 1.
        grid.getModel().setValue("bt0_", "81", 0);
        grid.getModel().setValue("bt0_", "82", 1);
        grid.getModel().setValue("it11", new java.math.BigDecimal("0.16"), 0);
        grid.getModel().setValue("rt12", "2", 0);
        // Switching to 1030 before saving keeps the values entered in the 1010 grid, and the 1030
        // grid takes 0.08 in it13.
        tree.treeNodeClick("", "1030");
        grid(std).getModel().setValue("it13", new java.math.BigDecimal("0.08"), 0);
        std.invokeOperation("save");

        // Reopening by primary key restores both types, the split flag, both rows with their
        // dimensions, the empty it11 in row 1, the copied round type and the value for 1030.
        FormView again = Host.openEdit("sitbs_sinsurstd", std.getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList("T-a", "T-c"), nodes(again));
        assertEquals(true, again.getModel().getValue("isstddimdy"));
        FormView shown = grid(again);
        assertEquals(2, shown.getModel().getEntryRowCount("entryentity"));
        assertEquals(Arrays.asList("82", new java.math.BigDecimal("0.16"), null, "2"), Arrays.asList(
                shown.getModel().getValue("bt0_", 1), shown.getModel().getValue("it11", 0),
                shown.getModel().getValue("it11", 1), shown.getModel().getValue("rt12", 1)));
        ((TreeView) again.getControl("insurtypetreeview")).treeNodeClick("", "1030");
        assertEquals(new java.math.BigDecimal("0.08"), grid(again).getModel().getValue("it13", 0));
    }
}
