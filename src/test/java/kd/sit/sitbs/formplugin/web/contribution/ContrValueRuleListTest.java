/*
 * Tests the contribution value rule tree list, opened as sitbp_templatetreeliststd over
 * sitbs_contrvaluerule bills. The tree nodes are contribution types. setUp saves two types for
 * country 1000002 and keeps Pension's primary key as a String, the form in which it is passed to
 * treeNodeClick and compared with the opened form's pkId. Tests cover the search tip, refusals on
 * the root node, opening the selected type read-only in a modal, adding a rule under a type, and
 * rebuilding the tree only on refresh.
 */
package kd.sit.sitbs.formplugin.web.contribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class ContrValueRuleListTest {
    private String pension;

    @BeforeEach
    void setUp() {
        Store.clear();
        pension = type("Pension");
        type("Medical");
    }

    /**
     * Saves a contribution type for country 1000002 and returns its primary key as a String.
     */
    private static String type(String name) {
        DynamicObject t = Store.newObject("sitbs_contributiontype");
        t.set("name", name);
        t.set("country", 1000002L);
        return String.valueOf(Store.save(t).getPkValue());
    }

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("sitbp_templatetreeliststd");
        p.setBillFormId("sitbs_contrvaluerule");
        return (ListView) Host.open(p);
    }

    @Test
    void opensTheSelectedBaseTypeReadOnly() {
        ListView list = open();
        // The search empty tip is a map keyed by locale.
        assertEquals("请输入基数类型名称", ((Map<?, ?>) list.getState("searchap").get("emptytip")).get("zh_CN"));
        assertFalse(list.isVisible("iscontainnow") || list.isVisible("iscontainlower"));
        // With only the root selected, view is refused with a tip and no child form opens.
        Host.click(list, "btnview");
        assertEquals(Collections.singletonList("不允许编辑根节点"), list.getNotifications("tip"));
        assertTrue(list.getChildren().isEmpty());

        ((TreeView) list.getControl("treeview")).treeNodeClick("root", pension);
        // With Pension selected, edit opens that type in VIEW status as a modal. The list stores
        // its own page id in the page cache for the child.
        Host.click(list, "btnedit");
        BillShowParameter p = list.getChildren().get(0).getFormShowParameter();
        assertEquals("sitbs_contributiontype", p.getFormId());
        assertEquals(pension, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals(list.getPageId(), list.getPageCache().get("contrvaluerulepageid"));
    }

    @Test
    void addsRulesOnlyUnderABaseTypeAndRefreshRebuildsTheTree() {
        ListView list = open();
        // "new" fails until a type node is selected. Afterwards the new rule takes its group and
        // country from that type.
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals(Collections.singletonList("请选择一个基数类型"), list.getNotifications("tip"));
        ((TreeView) list.getControl("treeview")).treeNodeClick("root", pension);
        assertTrue(list.invokeOperation("new").isSuccess());
        DynamicObject rule = list.getChildren().get(0).getModel().getDataEntity();
        assertEquals("Pension", rule.getString("group.name"));
        assertEquals(1000002L, rule.getLong("country.id"));

        // A type saved after opening is not in the tree: the root keeps 2 children until refresh
        // rebuilds it with 3.
        type("Housing fund");
        assertEquals(2, list.getTreeListView().getTreeModel().getRoot().getChildren().size());
        list.invokeOperation("refresh");
        assertEquals(3, list.getTreeListView().getTreeModel().getRoot().getChildren().size());
    }
}
