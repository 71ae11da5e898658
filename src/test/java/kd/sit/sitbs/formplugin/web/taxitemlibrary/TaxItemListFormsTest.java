/*
 * setUp seeds two tax categories (10 and 9) and three items: T1 in 10, T2 in both, and T3 in none.
 * The first test opens sitbs_taxitemf7 as a lookup and narrows it by clicking category nodes. The
 * second reaches sitbs_taxitemforalgo through a net-tax algorithm's expression editor, copying the
 * category id from the editor's expressionParam.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The tax item lists inside other forms: the lookup by tax category and the formula editor's list. */
class TaxItemListFormsTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        save("sitbs_taxcategory", 10L, "name", "工资");
        save("sitbs_taxcategory", 9L, "name", "劳务");
        save("sitbs_taxitem", 1L, "number", "T1", "name", "Salary", "taxcategories", List.of(10L));
        save("sitbs_taxitem", 2L, "number", "T2", "name", "Labour", "taxcategories", List.of(10L, 9L));
        save("sitbs_taxitem", 3L, "number", "T3", "name", "None");
    }

    @Test
    void lookupPicksItemsByTaxCategory() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("sitbs_taxitemf7");
        p.setBillFormId("sitbs_taxitem");
        p.setLookUp(true);
        ListView list = (ListView) Host.open(p);
        // The tree lists root "100000" and then categories 10 and 9; node 9 at level 2 shows the
        // category name, and the left pane's state is hidden.
        assertEquals(List.of("100000", "10", "9"), list.getTreeListView().getTreeView().getNodes().stream()
                .map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("劳务", list.getTreeListView().getTreeModel().getRoot().getTreeNode("9", 2).getText());
        assertEquals(Boolean.TRUE, list.getState("splitcontainerap.left").get("hidden"));
        // Before any node is clicked, only items that have a category are listed (T3 is left out);
        // clicking 9 narrows the list to item 2.
        assertEquals(List.of(1L, 2L), pks(list));
        list.getTreeListView().getTreeView().treeNodeClick("100000", "9");
        assertEquals(List.of(2L), pks(list));
    }

    private static List<Object> pks(ListView list) {
        return list.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void rowClickInsertsTheItemIntoTheFormulaOnce() {
        // the expression designer of a net-tax algorithm shows the category's tax items in this list
        FormView algo = Host.openEdit("sitbs_nettaxalgo", null);
        // Category 9 is chosen so that only T2 belongs to the formula list.
        algo.getModel().setValue("taxcategory", 9L);
        Host.click(algo, "btn_editexpression");
        FormView parent = algo.getChildren().get(0);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbs_taxitemforalgo");
        // Copies taxCategoryId from the expression editor's expressionParam, so the list filters
        // by the algorithm's category.
        p.setCustomParam("taxCategoryId", ((java.util.Map<?, ?>) parent.getFormShowParameter().getCustomParam("expressionParam")).get("taxCategoryId"));
        FormView view = Host.open(p, parent);
        List<QFilter> filters = ((BillList) view.getControl("billlistap")).getFilterParameter().getQFilters();
        // Applying the list's own filters to the store yields only item 2, the one in category 9.
        assertEquals(List.of(2L), Store.query("sitbs_taxitem", filters.toArray(new QFilter[0])).stream()
                .map(r -> r.getPkValue()).collect(Collectors.toList()));

        // A row click is cancelled and appends "TP[pk:name]" to the editor's appendvalue; clicking
        // item 1, which is outside the category, leaves the value unchanged.
        assertTrue(Host.rowClick(view, 2L).isCancel());
        assertEquals("TP[2:Labour]", parent.getModel().getValue("appendvalue"));
        assertTrue(Host.rowClick(view, 1L).isCancel());
        assertEquals("TP[2:Labour]", parent.getModel().getValue("appendvalue"));
    }
}
