/*
 * Checks the tree list of period types. A root node, country nodes ending in "_1" and type nodes
 * ending in "_2" choose which periods are listed, and the China app shows only its country and
 * hides the left panel. Toolbar buttons add, edit and delete types only with rights, write log
 * rows and leave no edit lock behind. The tests also check which types may open batch generation
 * and how the list shows whether a period is referenced. The helpers read node ids and row keys
 * and click nodes on the list's own tree.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.date;
import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.grant;
import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.save;
import static kd.sit.sitbs.formplugin.web.sinsurperiod.SinsurPeriodSeed.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class SocInsurancePeriodTreeListPluginTest {

    @BeforeEach
    void setUp() {
        SinsurPeriodSeed.seed();
    }

    private static List<String> nodes(ListView list) {
        return list.getTreeListView().getTreeView().getNodes().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static List<Object> rows(ListView list) {
        return list.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    private static void click(ListView list, String nodeId) {
        list.getTreeListView().getTreeView().treeNodeClick(null, nodeId);
    }

    @Test
    void browsesTypesByCountryAndKeepsToTheAppCountry() {
        ListView list = open("sitbs");
        // Node order is root, countries 1000001 and 1000002, then types 1010, 1011 and 1020; the
        // first type is focused when the list opens.
        assertEquals(List.of("100000", "1000001_1", "1000002_1", "1010_2", "1011_2", "1020_2"), nodes(list));
        assertEquals("1010_2", list.getTreeListView().getTreeModel().getCurrentNodeId());
        click(list, "1020_2");
        assertEquals(List.of(3020L), rows(list));
        // A country node lists the periods of all its types, here only 3010.
        click(list, "1000001_1");
        assertEquals(List.of(3010L), rows(list));
        // The search text "SG" narrows the rows to 3020, the period of type 1020, which is not
        // shown under the China app.
        Host.search(list, "searchap", "SG");
        assertEquals(List.of(3020L), rows(list));

        SinsurPeriodSeed.chinaApp();
        ListView app = open("sinsur_cn");
        assertEquals(List.of("100000", "1000001_1", "1010_2", "1011_2"), nodes(app));
        assertEquals("1010_2", app.getTreeListView().getTreeModel().getCurrentNodeId());
        // In the China app the left part of the split container is hidden as well.
        assertEquals(Boolean.TRUE, app.getState("splitcontainerap.left").get("hidden"));

        // With every grant removed and one type grant left for country 1000002 only, China's nodes
        // drop out and only the root remains.
        Store.delete("sitbp_permgrant", Store.query("sitbp_permgrant").stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        grant("sitbs_sinsurperiodtype", "47150e89000000ac", 1000002L);
        assertEquals(List.of("100000"), nodes(open("sinsur_cn")));
    }

    @Test
    void addsEditsAndDeletesTypesUnderLockAndLog() {
        // Grants the three type-entity items this test needs, each at scope 0.
        for (String item : new String[]{"47156aff000000ac", "4715a0df000000ac", "4715e1f1000000ac"}) {
            grant("sitbs_sinsurperiodtype", item, 0L);
        }
        ListView list = open("sitbs");
        Host.click(list, "btnnew");
        assertEquals("sitbs_sinsurperiodtype", list.getChildren().get(0).getEntityId());
        // Opening the new type card writes one log row named "新增".
        assertEquals(1, Store.query("bos_log", new QFilter("opname", "=", "新增")).size());

        click(list, "1011_2");
        Host.click(list, "btnedit");
        FormView card = list.getChildren().get(1);
        assertTrue(card.isEnabled("name"));
        card.close();
        assertEquals("1011_2", list.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
        // Opening an edit card and closing it, with or without a change to the name, leaves no row
        // in the mutex lock table, and focus returns to the edited node.
        assertTrue(Store.query(MutexServiceHelper.LOCKS).isEmpty());
        Host.click(list, "btnedit");
        card = list.getChildren().get(2);
        card.getModel().setValue("name", "");
        card.close();
        assertTrue(Store.query(MutexServiceHelper.LOCKS).isEmpty());

        // A lock held by user 2 for modifying node "1011_2" makes the next edit open the card with
        // isMutexOpen set to "1".
        save(MutexServiceHelper.LOCKS, 1L, "entity", "sitbs_sinsurperiodtype", "dataid", "1011_2", "operation", "modify", "user", 2L);
        Host.click(list, "btnedit");
        assertEquals("1", list.getChildren().get(3).getFormShowParameter().getCustomParam("isMutexOpen"));

        // Deleting asks first; Yes removes type 1011 from the store and its node from the tree,
        // and type 1010 is then refused as preset data.
        Host.click(list, "btndel");
        Host.answer(list, MessageBoxResult.Yes);
        assertNull(Store.load("sitbs_sinsurperiodtype", 1011L));
        assertFalse(nodes(list).contains("1011_2"));
        assertEquals(List.of("删除成功。"), list.getNotifications("success"));

        click(list, "1010_2");
        Host.click(list, "btndel");
        assertEquals(List.of("系统预置数据不允许删除。"), list.getNotifications("error"));
    }

    @Test
    void toolbarWithoutRightIsRefusedAndLogged() {
        ListView list = open("sitbs");
        // Without grants the edit button shows an error, opens no card and still logs one "修改"
        // row.
        Host.click(list, "btnedit");
        assertEquals(List.of("无修改权限，请联系管理员。"), list.getNotifications("error"));
        assertTrue(list.getChildren().isEmpty());
        assertEquals(1, Store.query("bos_log", new QFilter("opname", "=", "修改")).size());

        Store.delete("sitbp_permgrant", Store.query("sitbp_permgrant").stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        // A single grant at scope 0 still fails the country data check on edit.
        grant("sitbs_sinsurperiodtype", "4715a0df000000ac", 0L);
        list = open("sitbs");
        Host.click(list, "btnedit");
        assertEquals(List.of("无国家/地区“国家/地区”的数据权限，请联系管理员。"), list.getNotifications("error"));
    }

    @Test
    void batchGenerateOpensOnlyForMonthlyTypes() {
        ListView list = open("sitbs");
        click(list, "1011_2");
        // Type 1011 is refused with a tip about its calculation cycle, while the monthly type 1010
        // opens the dialog.
        assertFalse(list.invokeOperation("batchgenerate").isSuccess());
        assertEquals(List.of("当前计算周期不支持批量生成期间。"), list.getNotifications("tip"));
        click(list, "1010_2");
        list.invokeOperation("batchgenerate");
        Map<String, Object> params = list.getChildren().get(0).getFormShowParameter().getCustomParams();
        // The type id is passed as the string "1010" but the country id as a long, and periodInfo
        // carries one start and end pair covering December 2023.
        assertEquals("1010", params.get("periodtype.id"));
        assertEquals(1000001L, params.get("country.id"));
        assertEquals(List.of(Map.of("startdate", date("2023-12-01"), "enddate", date("2023-12-31"))), params.get("periodInfo"));
    }

    @Test
    void showsReferencedPeriods() {
        // A calculation result pointing at 3010 gives it refstatus "1"; 3020 has none and shows
        // "0".
        save("sitbs_sinsurcalresult", 9001L, "period", Store.load("sitbs_sinsurperiod", 3010L));
        ListView list = open("sitbs");
        assertEquals("1", list.getFormatValue(3010L, "refstatus"));
        click(list, "1020_2");
        assertEquals("0", list.getFormatValue(3020L, "refstatus"));
    }
}
