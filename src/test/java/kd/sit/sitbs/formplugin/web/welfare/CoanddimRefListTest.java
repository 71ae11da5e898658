/*
 * Tests the relation list: the number hyperlink, the modify operation that opens a change page,
 * and the history version list. setUp stores two current relations and one non-current history row
 * for each. r1 has no boid and its history row points at r1's pk, while r2 and its history row
 * share boid 77. Tips build up over a test, so later checks read them by index.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.grant;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class CoanddimRefListTest {
    private Object r1;
    private Object r2;
    private ListView list;

    @BeforeEach
    void setUp() {
        Store.clear();
        r1 = save("sitbs_coanddimref", "number", "R1", "datastatus", "1").getPkValue();
        r2 = save("sitbs_coanddimref", "number", "R2", "boid", 77L, "datastatus", "1").getPkValue();
        save("sitbs_coanddimref", "number", "R1", "boid", r1, "iscurrentversion", false, "datastatus", "2");
        save("sitbs_coanddimref", "number", "R2", "boid", 77L, "iscurrentversion", false, "datastatus", "2");
        list = Host.openList("sitbs_coanddimref");
    }

    @Test
    void numberLinkOpensTheRelationView() {
        // The list cache marks the number column so that the default hyperlink does not open.
        assertTrue(list.getPageCache().get("customParamMap").contains("\"notOpenDefaultHyperLink\":\"number\""));
        // A click on the name is cancelled and opens nothing. A click on the number is also
        // cancelled, but the relation view page then opens as a child.
        assertTrue(Host.hyperLink(list, "name", r1).isCancel());
        assertTrue(list.getChildren().isEmpty());
        assertTrue(Host.hyperLink(list, "number", r2).isCancel());
        FormView view = list.getChildren().get(0);
        assertEquals("view", view.getFormShowParameter().getCustomParam("pageType"));
        assertEquals("R2", view.getModel().getDataEntity().getString("number"));
    }

    @Test
    void modifyOpensTheChangePageOfOneRelation() {
        // Without the modify permission the operation only shows a tip; the grant below adds that
        // permission.
        list.select(r1);
        list.invokeOperation("insertdata_his");
        assertEquals(List.of("当前用户不具有参保单位-参保标准关联关系的修改权限，请联系管理员。"), list.getNotifications("tip"));
        grant("sitbs_coanddimref", "4715a0df000000ac");
        // No selection and a two-row selection are each refused with their own tip, so exactly one
        // relation must be selected.
        list.select();
        list.invokeOperation("insertdata_his");
        assertEquals("请选中一行再进行操作。", list.getNotifications("tip").get(1));
        list.select(r1, r2);
        list.invokeOperation("insertdata_his");
        assertEquals("不支持批量修改，请重新选择数据。", list.getNotifications("tip").get(2));

        // For r2, the change page gets boid 77 and r2 as the current data id.
        list.select(r2);
        list.invokeOperation("insertdata_his");
        FormShowParameter p = list.getChildren().get(0).getFormShowParameter();
        assertEquals(77L, p.<Long>getCustomParam("boid"));
        assertEquals(r2, p.getCustomParam("currentDataId"));
        // r1 was saved without a boid, yet the change page receives r1's pk as its boid.
        list.select(r1);
        list.invokeOperation("insertdata_his");
        assertEquals(r1, list.getChildren().get(1).getFormShowParameter().getCustomParam("boid"));

        // R3 is stored before the second child page is closed. The list then shows five rows: the
        // four from setUp plus R3.
        save("sitbs_coanddimref", "number", "R3");
        list.getChildren().get(1).close();
        assertEquals(5, list.getRows().size());
        // Deleting r1 while it is still selected makes the next modify show the "possibly deleted"
        // tip.
        Store.delete("sitbs_coanddimref", List.of(r1));
        list.invokeOperation("insertdata_his");
        assertEquals("您选择的数据可能被删除！", list.getNotifications("tip").get(3));
    }

    @Test
    void historyVersionsOfTheSelectedRelations() {
        // The history list opens as a child with option "showhisversion" and shows a single "R1"
        // row.
        list.select(r1);
        list.invokeOperation("showhisversion");
        ListView his = (ListView) list.getChildren().get(0);
        assertEquals("showhisversion", his.getFormShowParameter().getCustomParam("option"));
        assertEquals(List.of("R1"), his.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // The history list has one filter column, a multi-select on datastatus that defaults to
        // "0", "1" and "2", plus three columns and a three-item toolbar. The delete-history button
        // is hidden there, and modify is hidden on the main list.
        CommonFilterColumn status = (CommonFilterColumn) his.getFilterColumns().get(0);
        assertEquals(1, his.getFilterColumns().size());
        assertEquals("datastatus", status.getFieldName());
        assertTrue(status.isMulti());
        assertEquals(List.of("0", "1", "2"), List.of(status.getDefaultValues()));
        assertEquals(List.of("number", "welfarepayer.name", "bsed"),
                his.getColumns().stream().map(c -> c.getListFieldKey()).collect(Collectors.toList()));
        assertEquals(List.of("modify", "baritemap_refresh", "tblclosehisnew"), ((Container) his.getControl("toolbarap"))
                .getItems().stream().map(c -> c.getKey()).collect(Collectors.toList()));
        assertFalse(his.isVisible("deletehisbtn"));
        assertFalse(list.isVisible("modify"));
    }
}
