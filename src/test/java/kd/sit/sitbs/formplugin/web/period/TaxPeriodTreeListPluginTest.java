/*
 * Tests the period list and its tree of countries and period types. Node ids here are 100000 for
 * the root, a country id followed by _1, and a type id followed by _2. The listed rows follow the
 * focused node. open shows the list with an app for the rights check, and nodes and rows read back
 * node ids and row keys. The tests cover browsing, search and filter focus, countries limited by
 * grants, editing a type from the toolbar, delete rules, and the need for a selected type before
 * new or batch generate.
 */
package kd.sit.sitbs.formplugin.web.period;

import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.grant;
import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class TaxPeriodTreeListPluginTest {

    @BeforeEach
    void setUp() {
        PeriodSeed.taxPeriods();
    }

    /**
     * The other period test classes also open the list through this method before driving its
     * children.
     */
    static ListView open(String app) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxperiod");
        p.setCheckRightAppId(app);
        return (ListView) Host.open(p);
    }

    private static List<String> nodes(ListView list) {
        return list.getTreeListView().getTreeView().getNodes().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static List<Object> rows(ListView list) {
        return list.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void browsesPresetTypesByCountry() {
        ListView list = open("sitbs");
        // The tree holds the root, two countries and the two preset types; 1003, which is not
        // preset, has no node. On open the first type is focused, btnnew and btndel are hidden,
        // and only its period 2001 is listed.
        assertEquals(List.of("100000", "1000001_1", "1000002_1", "1001_2", "1002_2"), nodes(list));
        assertEquals("1001_2", list.getTreeListView().getTreeModel().getCurrentNodeId());
        assertFalse(list.isVisible("btnnew") || list.isVisible("btndel"));
        assertEquals(List.of(2001L), rows(list));

        list.getTreeListView().getTreeView().treeNodeClick("1000002_1", "1002_2");
        assertEquals(List.of(2002L), rows(list));
        // treeNodeClick takes the parent id, then the clicked node id. Clicking the China node
        // lists only 2001.
        list.getTreeListView().getTreeView().treeNodeClick("100000", "1000001_1");
        assertEquals(List.of(2001L), rows(list));
        // Searching by type name and filtering by country name each move the tree focus to the
        // matching type node and narrow the rows to its period.
        Host.search(list, "searchap", "SG Monthly");
        assertEquals("1002_2", list.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
        assertEquals(List.of(2002L), rows(list));
        Host.filter(list, "taxperiodprg.country.name", "China");
        assertEquals("1001_2", list.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
        assertEquals(List.of(2001L), rows(list));
    }

    @Test
    void treeKeepsToPermittedCountries() {
        // All sitbp_permgrant rows are removed and a single grant for Singapore is given. The tree
        // then keeps only the root, Singapore and its type.
        Store.delete("sitbp_permgrant", Store.query("sitbp_permgrant").stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        grant("sitbs_taxperiodprg", "47150e89000000ac", 1000002L);
        assertEquals(List.of("100000", "1000002_1", "1002_2"), nodes(open("sitbs")));
    }

    @Test
    void editsTypeFromToolbarAndRefocusesOnClose() {
        // A grant under a second permission item is what lets btnedit open the type card here.
        grant("sitbs_taxperiodprg", "4715a0df000000ac", 0L);
        ListView list = open("sitbs");
        list.getTreeListView().getTreeView().treeNodeClick("1000002_1", "1002_2");
        Host.click(list, "btnedit");
        FormView card = list.getChildren().get(0);
        assertEquals("sitbs_taxperiodprg", card.getEntityId());
        assertEquals("SG Monthly", card.getModel().getDataEntity().getString("name"));
        // Closing an unchanged card refocuses the edited type and keeps its rows. After a rename,
        // closing moves the current node to the root, and both periods are listed.
        card.close();
        assertEquals("1002_2", list.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
        assertEquals(List.of(2002L), rows(list));
        Host.click(list, "btnedit");
        list.getChildren().get(1).getModel().setValue("name", "SG Renamed");
        list.getChildren().get(1).close();
        assertEquals("100000", list.getTreeListView().getTreeModel().getCurrentNodeId());
        assertEquals(List.of(2001L, 2002L), rows(list));

        // A country node is first level, so editing it is refused with a tip.
        list.getTreeListView().getTreeModel().setCurrentNodeId("1000001_1");
        Host.click(list, "btnedit");
        assertEquals(List.of("不允许编辑一级节点。"), list.getNotifications("tip"));
    }

    @Test
    void toolbarNeedsRightsAndDeletesOnlyFreeCustomTypes() {
        ListView list = open("sitbs");
        // Without the edit grant, btnedit only posts a rights error and opens no child.
        Host.click(list, "btnedit");
        assertEquals(List.of("无修改操作权限，请联系管理员。"), list.getNotifications("error"));
        assertTrue(list.getChildren().isEmpty());

        grant("sitbs_taxperiodprg", "4715e1f1000000ac", 0L);
        // Deleting the focused preset type 1001 is refused. The list's errors accumulate, which is
        // why this one is read with get(1) and the next with get(2).
        Host.click(list, "btndel");
        assertEquals("预置数据不允许删除。", list.getNotifications("error").get(1));
        save("sitbs_taxperiod", 2003L, "name", "P3", "taxperiodprg", 1003L);
        list.getTreeListView().getTreeModel().setCurrentNodeId("1003_2");
        Host.click(list, "btndel");
        // Type 1003 with a period is refused as referenced, and no entry is left in
        // MutexServiceHelper.LOCKS.
        assertEquals("期间类型“CN Custom”被个税期间引用，不允许删除。", list.getNotifications("error").get(2));
        assertTrue(Store.query(MutexServiceHelper.LOCKS).isEmpty());
        Store.delete("sitbs_taxperiod", List.of(2003L));
        // Once the period is gone, delete asks for confirmation. Yes removes type 1003 and again
        // leaves no lock.
        Host.click(list, "btndel");
        assertEquals("删除选中的个税期间类型后将无法恢复，您确认删除个税期间类型“CN Custom”？", list.getMessageBox()[0]);
        Host.answer(list, MessageBoxResult.Yes);
        assertNull(Store.load("sitbs_taxperiodprg", 1003L));
        assertTrue(Store.query(MutexServiceHelper.LOCKS).isEmpty());
    }

    @Test
    void newAndBatchGenerateNeedAPeriodType() {
        ListView list = open("sitbs");
        // A country node is not a type, so new fails with a tip.
        list.getTreeListView().getTreeModel().setCurrentNodeId("1000001_1");
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals(List.of("请选中一个期间类型。"), list.getNotifications("tip"));

        list.getTreeListView().getTreeModel().setCurrentNodeId("1001_2");
        // On a type node, new stores the node id in the page cache and presets the card's type.
        // batchgenerate opens sitbs_taxperiodgenerate with one type in its taxPeriod parameter.
        list.invokeOperation("new");
        assertEquals("1001_2", list.getPageCache().get("currentNodeId"));
        FormView card = list.getChildren().get(0);
        assertEquals(1001L, card.getModel().getDataEntity().getLong("taxperiodprg.id"));

        list.invokeOperation("batchgenerate");
        FormView generate = list.getChildren().get(1);
        assertEquals("sitbs_taxperiodgenerate", generate.getFormShowParameter().getFormId());
        assertEquals(1, ((List<?>) generate.getFormShowParameter().getCustomParam("taxPeriod")).size());
    }

    @Test
    void showsReferencedPeriods() {
        // The calculation result pointing at 2001 shows as refstatus 1; 2002 shows 0.
        save("sitbs_taxcalresult", 9001L, "period", Store.load("sitbs_taxperiod", 2001L));
        ListView list = open("sitbs");
        assertEquals("1", list.getFormatValue(2001L, "refstatus"));
        list.getTreeListView().getTreeView().treeNodeClick("1000002_1", "1002_2");
        assertEquals("0", list.getFormatValue(2002L, "refstatus"));
    }
}
