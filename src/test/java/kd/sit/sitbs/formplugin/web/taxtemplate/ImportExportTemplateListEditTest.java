/*
 * Tests the template list. setUp saves a preset template T1 and a template T2 with a category
 * named 工资薪金 and the simple name Wages, then opens the list. The tests check which form and status
 * each row opens in, the one-row rule for copy, and the scenesearch column, which shows a scene
 * text or the category name and can be filtered with a like pattern. lastChild reads the show
 * parameter of the form opened most recently.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.save;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.template;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class ImportExportTemplateListEditTest {
    private Object persons;
    private Object wages;
    private ListView list;

    @BeforeEach
    void setUp() {
        Store.clear();
        persons = template("T1", "2", "1");
        update("sitbs_taxtemplate", persons, "issyspreset", true);
        wages = template("T2", "2", "2");
        update("sitbs_taxtemplate", wages, "taxcategory", save("sitbs_taxcategory", "number", "C01", "name", "工资薪金"),
                "simplename", "Wages");
        list = Host.openList("sitbs_taxtemplate");
    }

    private FormShowParameter lastChild() {
        return list.getChildren().get(list.getChildren().size() - 1).getFormShowParameter();
    }

    @Test
    void rowsOpenInTheTemplateViewAndNewOpensTheWizard() {
        // The preset T1 opens in the template view in VIEW, while T2 opens in EDIT; new opens the
        // wizard form.
        Host.openRow(list, persons);
        assertEquals("sitbs_taxtemplateview", lastChild().getFormId());
        assertEquals(OperationStatus.VIEW, lastChild().getStatus());
        Host.openRow(list, wages);
        assertEquals(OperationStatus.EDIT, lastChild().getStatus());
        list.invokeOperation("new");
        assertEquals("sitbs_taxtemplate", lastChild().getFormId());
    }

    @Test
    void copyTakesExactlyOneTemplate() {
        // Copy needs exactly one selected row: none gives a tip and two give an error.
        list.invokeOperation("copy");
        assertEquals(List.of("请选中一行再进行操作。"), list.getNotifications("tip"));
        list.select(persons, wages);
        list.invokeOperation("copy");
        assertEquals(List.of("不支持批量复制，请重新选择数据。"), list.getNotifications("error"));
        list.select(wages);
        list.invokeOperation("copy");
        assertEquals(OperationStatus.ADDNEW, lastChild().getStatus());
        // The copy opens in ADDNEW and is child 0, because the earlier copy attempts opened
        // nothing; its name gets the suffix "（1）".
        assertEquals("T2（1）", list.getChildren().get(0).getModel().getDataEntity().getString("name"));
    }

    @Test
    void applicableSceneIsShownAndFiltered() {
        // T1 has no category, so scenesearch shows its scene text; T2 shows its category's name.
        assertEquals("人员信息导出", list.getFormatValue(persons, "scenesearch"));
        assertEquals("工资薪金", String.valueOf(list.getFormatValue(wages, "scenesearch")));
        assertEquals("Wages", String.valueOf(list.getFormatValue(wages, "simplename")));
        assertFalse(list.isVisible("taxcategory"));
        // The taxcategory column is hidden on the list, and a list with a filter that matches
        // nothing hides taxgroup.
        assertFalse(((ListView) Host.open(listOf("%none%"))).isVisible("taxgroup"));
        // Filtering scenesearch with like matches the shown text, so "%工资%" finds T2 and "%人员%"
        // finds T1.
        assertEquals(List.of(wages), filtered("%工资%"));
        assertEquals(List.of(persons), filtered("%人员%"));
    }

    private List<Object> filtered(String pattern) {
        return ((ListView) Host.open(listOf(pattern))).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * listOf builds a list parameter for sitbs_taxtemplate with a single like filter on
     * scenesearch.
     */
    private static ListShowParameter listOf(String scenePattern) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxtemplate");
        p.getListFilterParameter().setFilter(new QFilter("scenesearch", "like", scenePattern));
        return p;
    }
}
