/*
 * Exercises the social-insurance formula card: its country default and permission, the insurance
 * type and result item lookups, the item tree fed to the formula editor, and the history-version
 * page. setUp saves China and Singapore, a currency with amount precision 2, types T1 and T2 in
 * China using that currency, and a precision record of scale 4. It then adds items I1 and I2 under
 * T1, I3 under T2, and a grant on every country. Each test then opens a fresh card with
 * Host.openEdit or Host.open.
 */
package kd.sit.sitbs.formplugin.web.sinsurformula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.formplugin.web.formula.FormulaSettingEdit;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData;

class SinsurCalFormulaEditTest {
    private Object t1;
    private Object t2;
    private Object i1;
    private Object i2;

    static Object save(String entity, Object... values) {
        return SInsurTestData.save(entity, values).getPkValue();
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        save("bd_country", "id", 1000001L, "name", "中国");
        save("bd_country", "id", 1000002L, "name", "新加坡");
        Object cny = save("bd_currency", "amtprecision", 2);
        t1 = save("sitbs_welfaretype", "name", "T1", "country", 1000001L, "currency", cny);
        t2 = save("sitbs_welfaretype", "name", "T2", "country", 1000001L, "currency", cny);
        Object scale4 = save("sitbp_dataprecision", "scale", 4);
        i1 = item("I1", t1, 1020L, null);
        i2 = item("I2", t1, 1010L, scale4);
        item("I3", t2, 1010L, scale4);
        grant(0L);
    }

    private static Object item(String name, Object type, long dataType, Object precision) {
        return save("sitbs_insuranceitem", "name", name, "group", type, "country", 1000001L, "datatype", dataType,
                "dataprecision", precision, "status", "C", "enable", "1");
    }

    /**
     * Every existing grant is removed first, so after any call the user holds exactly the one
     * grant given here.
     */
    private static void grant(long country) {
        Store.delete(SITPermissionServiceHelper.GRANTS, Store.query(SITPermissionServiceHelper.GRANTS).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        save(SITPermissionServiceHelper.GRANTS, "user", 1L, "entity", "sitbs_sinsurformula",
                "permitem", "47150e89000000ac", "country", country);
    }

    private static List<String> names(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    private static Object editorValue(FormView view) {
        // Reads the value entry of the formula editor control's data map, which is checked after
        // the formula is cleared.
        return ((Map<?, ?>) ((CustomControl) view.getControl("formulaeditor")).getData()).get("value");
    }

    @Test
    void typeChoiceLoadsItemsAndClearsTheFormula() {
        FormView view = Host.openEdit("sitbs_sinsurformula", null);
        // A new formula defaults to China with the country locked while every country is granted.
        assertEquals(1000001L, view.getModel().getDataEntity().getLong("country.id"));
        assertFalse(view.isEnabled("country"));
        // Only T1 and T2 exist, both in China, so the type lookup offers both.
        assertEquals(Arrays.asList("T1", "T2"), names(Host.lookupRows(Host.f7(view, "insurtype", 0))));

        view.getModel().setValue("insurtype", t1);
        // No formula has been written yet, so choosing the first type raises no message box.
        assertNull(view.getMessageBox());
        TreeView tree = view.getControl("itemtreeview");
        // The tree's first node, id II, holds the two items of T1; I3 belongs to T2 and is not
        // there.
        assertEquals("II", tree.getNodes().get(0).getId());
        assertEquals(2, tree.getNodes().get(0).getChildren().size());
        List<ResultItem> results = JSON.parseArray(view.getPageCache().get(FormulaSettingEdit.RESULT_ITEM_CACHE), ResultItem.class);
        // I1 has no precision record and comes out with scale 2, the amount precision of T1's
        // currency. I2 points at the scale-4 record and comes out with 4.
        assertEquals(Arrays.asList("I1:2", "I2:4"),
                results.stream().map(r -> r.getName() + ":" + r.getScale()).collect(Collectors.toList()));

        // The result item lookup opens a tree-list form over insurance items and offers only the
        // items of the chosen type, I1 and I2.
        BeforeF7SelectEvent f7 = Host.f7(view, "resultitem", 0);
        assertEquals("bos_templatetreelistf7", f7.getFormShowParameter().getFormId());
        assertEquals("sitbs_insuranceitem", ((ListShowParameter) f7.getFormShowParameter()).getBillFormId());
        assertEquals(Arrays.asList("I1", "I2"), names(Host.lookupRows(f7)));

        view.getModel().setValue("resultitem", i2);
        view.getModel().setValue("originalexp", "a+b");
        // With a result item and an expression set, switching to T2 clears the result item and
        // raises a confirmation; answering Yes empties the editor.
        view.getModel().setValue("insurtype", t2);
        assertNull(view.getModel().getValue("resultitem"));
        assertNotNull(view.getMessageBox());
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals("", editorValue(view));

        // Changing the country clears the type, and with no type the tree node has no children.
        view.getModel().setValue("country", 1000002L);
        assertNull(view.getModel().getValue("insurtype"));
        assertTrue(tree.getNodes().get(0).getChildren() == null);
    }

    @Test
    void choicesNeedCountryThenType() {
        FormView view = Host.openEdit("sitbs_sinsurformula", null);
        view.getModel().setValue("country", null);
        assertTrue(Host.f7(view, "insurtype", 0).isCancel());
        assertTrue(Host.f7(view, "resultitem", 0).isCancel());
        // With no country, the type lookup asks for a country first. The result item lookup, with
        // no type chosen, then asks for a type, and the tips arrive in that order.
        assertEquals(Arrays.asList("请先选择国家/地区。", "请先选择险种。"), view.getNotifications("tip"));
    }

    @Test
    void newFormulaCountryFollowsThePermission() {
        grant(1000002L);
        FormView view = Host.openEdit("sitbs_sinsurformula", null);
        // With a grant on Singapore only, the China default is refused: the country stays empty
        // and the first error names China.
        assertNull(view.getModel().getValue("country"));
        assertTrue(view.getNotifications("error").get(0).contains("中国"));

        Object saved = save("sitbs_sinsurformula", "country", 1000002L, "status", "C");
        FormView edit = Host.openEdit("sitbs_sinsurformula", saved);
        assertEquals(1000002L, edit.getModel().getDataEntity().getLong("country.id"));
        // An existing formula keeps its own country and leaves the field editable.
        assertTrue(edit.isEnabled("country"));

        ListView list = Host.openList("sitbs_sinsurformula");
        list.select(saved);
        // Copying from the list opens the copy as the list's first child, carrying the source's
        // country.
        list.invokeOperation("copy");
        assertEquals(1000002L, list.getChildren().get(0).getModel().getDataEntity().getLong("country.id"));
    }

    @Test
    void historyVersionTakesTheCurrentVersionsKeys() {
        Object current = save("sitbs_sinsurformula", "number", "F-01", "insurtype", t1, "resultitem", i1,
                "iscurrentversion", true);
        DynamicObject row = Store.load("sitbs_sinsurformula", current);
        // boid is set to the record's own pk, which is known only after the first save, so the row
        // is reloaded and saved again.
        row.set("boid", current);
        Store.save(row);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_sinsurformula");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("option", "showhisversion");
        p.setCustomParam("boid", current);
        // The card is opened as a new record with option showhisversion and the current version's
        // boid. It copies number, type and result item from that version and locks all three.
        FormView view = Host.open(p);
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals("F-01", data.getString("number"));
        assertEquals(t1, data.get("insurtype.id"));
        assertEquals(i1, data.get("resultitem.id"));
        assertFalse(view.isEnabled("number") || view.isEnabled("insurtype") || view.isEnabled("resultitem"));
    }
}
