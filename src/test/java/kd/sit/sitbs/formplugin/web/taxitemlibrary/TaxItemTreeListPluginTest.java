/*
 * Tests the tax item list's left tree of countries and item categories and its add, edit and
 * delete buttons. setUp seeds China category 1 and its child 2, general category 3, item T1 under
 * 2 and item T2 under 3. open() opens the list for an app, click() selects a tree node, and
 * nodes() and rows() read the tree and grid back. Each button test first adds a permission grant
 * for all countries.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.CN;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class TaxItemTreeListPluginTest {

    @BeforeEach
    void setUp() {
        TaxItemSeed.countries();
        save("sitbs_taxitemtype", 1L, "name", "CN A", "country", CN, "longnumber", "A", "level", 1);
        // Category 2 sits under 1 with longnumber "A.B", so T1 is reached through China category
        // 1.
        save("sitbs_taxitemtype", 2L, "name", "CN B", "country", CN, "parent", 1L, "longnumber", "A.B", "level", 2);
        save("sitbs_taxitemtype", 3L, "name", "General", "longnumber", "G", "level", 1);
        save("sitbs_taxitem", 11L, "number", "T1", "taxitemtype", 2L);
        save("sitbs_taxitem", 12L, "number", "T2", "taxitemtype", 3L);
    }

    static ListView open(String app) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxitem");
        p.setCheckRightAppId(app);
        return (ListView) Host.open(p);
    }

    private static void click(ListView list, String node) {
        list.getTreeListView().getTreeView().treeNodeClick(null, node);
    }

    private static List<String> nodes(ListView list) {
        return list.getTreeListView().getTreeView().getNodes().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static List<Object> rows(ListView list) {
        return list.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void browsesItemsByCountryAndCategory() {
        ListView list = open("sitbs");
        // Countries follow "100000" and "999", then the top categories, then child 2, and category
        // 1 has 2 as its only child.
        assertEquals(List.of("100000", "999", "1000001", "1000002", "1", "3", "2"), nodes(list));
        assertEquals(List.of("2"), list.getTreeListView().getTreeModel().getRoot().getTreeNode("1", 10)
                .getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // Clicking category 1 lists T1 even though T1 sits in child 2, so a node's rows include
        // those of its sub-categories.
        click(list, "1");
        assertEquals(List.of(11L), rows(list));
        // Clicking "999" lists item 12, the one under general category 3.
        click(list, "999");
        assertEquals(List.of(12L), rows(list));

        // After refresh the new top category 4 appears, and the grid keeps the rows of the node
        // clicked before.
        save("sitbs_taxitemtype", 4L, "name", "New", "longnumber", "N", "level", 1);
        list.invokeOperation("refresh");
        assertTrue(nodes(list).contains("4"));
        assertEquals(List.of(12L), rows(list));
        // Under itc the Singapore node 1000002 is absent.
        assertEquals(List.of("100000", "999", "1000001", "1", "3", "4", "2"), nodes(open("itc")));
    }

    @Test
    void addsSubCategoryAndFocusesIt() {
        TaxItemSeed.grant("47156aff000000ac", 0L);
        ListView list = open("sitbs");
        click(list, "3");
        // With general category 3 selected, btnnew opens a modal child whose tree_parent_id
        // parameter has key "parent" and whose countrytype defaults to "0".
        Host.click(list, "btnnew");
        FormView child = list.getChildren().get(0);
        BillShowParameter p = child.getFormShowParameter();
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("parent", ((java.util.Map<?, ?>) p.getCustomParam("tree_parent_id")).get("key"));
        assertEquals("0", child.getModel().getValue("countrytype"));
        child.getModel().setValue("number", "C");
        child.getModel().setValue("name", "Child");
        child.invokeOperation("save");
        child.close();
        // After save and close, the new category hangs under 3 and takes the tree focus.
        assertEquals("3", ((TreeNode) list.getTreeListView().getTreeModel().getRoot().getTreeNode("3", 10)
                .getChildren().get(0)).getParentid());
        String added = child.getModel().getDataEntity().getString("id");
        assertEquals(added, list.getTreeListView().getTreeView().getTreeState().getFocusNodeId());

        // Creating under China category 1 is refused, and no second child opens.
        click(list, "1");
        Host.click(list, "btnnew");
        assertEquals(List.of("不允许在中国个税项目类别下创建子类别。"), list.getNotifications("error"));
        assertEquals(1, list.getChildren().size());
    }

    @Test
    void editsCategoryButNotFirstLevelNodes() {
        TaxItemSeed.grant("4715a0df000000ac", 0L);
        ListView list = open("sitbs");
        // A country node is first level, so edit gives a tip; category 2 opens in EDIT with its
        // own data.
        click(list, "1000001");
        Host.click(list, "btnedit");
        assertEquals(List.of("不允许编辑一级节点。"), list.getNotifications("tip"));
        click(list, "2");
        Host.click(list, "btnedit");
        FormView child = list.getChildren().get(0);
        assertEquals(OperationStatus.EDIT, child.getFormShowParameter().getStatus());
        assertEquals("CN B", child.getModel().getDataEntity().getString("name"));
    }

    @Test
    void deletesCategoryWithSubCategoriesAfterConfirming() {
        TaxItemSeed.grant("4715e1f1000000ac", 0L);
        ListView list = open("sitbs");
        click(list, "1");
        // Deleting 1 is blocked while T1 sits in its subtree; once T1 is removed, a confirmation
        // about sub-categories appears, and Yes deletes 1 and 2, drops them from the tree and
        // leaves no lock rows.
        Host.click(list, "btndel");
        assertEquals("该项目类别下存在个税项目，不允许删除。", list.getNotifications("error").get(0));

        Store.delete("sitbs_taxitem", List.of(11L));
        Host.click(list, "btndel");
        assertEquals("该项目类别下有子项目类别，是否将子项目类别一并删除？", list.getMessageBox()[0]);
        Host.answer(list, MessageBoxResult.Yes);
        assertNull(Store.load("sitbs_taxitemtype", 1L));
        assertNull(Store.load("sitbs_taxitemtype", 2L));
        assertEquals(List.of("删除成功。"), list.getNotifications("success"));
        assertEquals(List.of("100000", "999", "1000001", "1000002", "3"), nodes(list));
        assertTrue(Store.query(MutexServiceHelper.LOCKS).isEmpty());
    }

    @Test
    void toolbarChecksPermissionCountryAndLocks() {
        ListView list = open("itc");
        click(list, "3");
        // Without a grant the delete is refused; with the grant, general category 3 is still
        // refused under itc, as the second accumulated error.
        Host.click(list, "btndel");
        assertEquals(List.of("无删除操作权限，请联系管理员。"), list.getNotifications("error"));
        TaxItemSeed.grant("4715e1f1000000ac", 0L);
        Host.click(list, "btndel");
        assertEquals("不允许新增、编辑或删除通用的个税项目类别。", list.getNotifications("error").get(1));

        // User 2 holds a modify lock on category 2, so user 1 deleting its parent 1 gets a tip
        // naming CN B, and afterwards no lock on 1 stays behind.
        RequestContext.get().setCurrUserId(2L);
        MutexServiceHelper.require("sitbs_taxitemtype", "2", "modify");
        RequestContext.get().setCurrUserId(1L);
        Store.delete("sitbs_taxitem", List.of(11L));
        click(list, "1");
        Host.click(list, "btndel");
        assertEquals(List.of("其他用户正在编辑CN B项目类别，请稍后再试。"), list.getNotifications("tip"));
        assertTrue(MutexServiceHelper.require("sitbs_taxitemtype", "1", "modify").isSuccess());
    }
}
