/*
 * Drives the tax calculation formula form through the test host, against an in-memory store that
 * setUp clears first. The tests check the country default, the history-version view, the
 * no-permission case, the lookup filters and how a change of country or category resets the form.
 * They also check the variable tree, data grade and result item caches filled when a saved formula
 * opens. setUp seeds one organisation, country 1000001, two tax categories, two audited tax items
 * of the first category and an app-to-country relation. formula() opens a new bill with that
 * organisation and the first category already set.
 */
package kd.sit.sitbs.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.formplugin.web.formula.FormulaSettingEdit;
import kd.sit.sitbp.business.api.FormulaNodeItemBuilder;
import kd.sit.sitbp.business.formula.builder.BaseFormulaNodeItemBuilder;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData;

class TaxCalFormulaEditTest {
    /**
     * Each field holds a primary key returned by save and is set again in setUp, so tests compare
     * lookup rows and model values against these keys.
     */
    private Object org;
    private Object salary;
    private Object business;
    private Object refund;
    private Object income;

    /**
     * Keeps only the primary key of the saved row, which callers pass on as a reference value or
     * compare with keys read back from views.
     */
    static Object save(String entity, Object... values) {
        return SInsurTestData.save(entity, values).getPkValue();
    }

    /** An audited tax item of the category, of the general type (node 999 of the tax item list's tree). */
    private Object item(String name, long calTaxType) {
        return save("sitbs_taxitem", "name", name, "taxcategories", new Object[]{salary}, "status", "C",
                "countrytype", "1", "country", 1000001L, "caltaxtype", calTaxType, "createorg", org,
                "datatype", SitDataTypeEnum.AMOUNT.getId(), "taxitemtype", 999L);
    }

    @BeforeEach
    void setUp() {
        // The store is emptied first because later assertions compare whole lookup and list
        // contents, which rows left by other tests would change.
        Store.clear();
        org = save("bos_org", "name", "HQ");
        save("bd_country", "id", 1000001L);
        salary = save("sitbs_taxcategory", "name", "综合所得", "country", 1000001L);
        business = save("sitbs_taxcategory", "name", "经营所得", "country", 1000001L);
        // Only refund has the RETURN calculation type, and the result item lookup test expects it
        // alone to be offered, while the variable tree lists both items.
        refund = item("退税", CalTaxTypeEnum.RETURN.getId());
        income = item("收入额", 1010L);
        // The related app's number is the one the custom node builder in the variable test matches
        // on.
        save("sitbs_appcountryrel", "app", save("bos_devportal_bizapp", "number", "itc"), "country", 1000001L, "status", "C");
    }

    /** A new formula from the list opened in app sitbs. */
    private BillView formula() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxcalformula");
        p.setAppId("sitbs");
        // The formula is opened from a list in app sitbs, and the new bill then appears as the
        // list's first child view.
        ListView list = (ListView) Host.open(p);
        list.invokeOperation("new");
        BillView view = (BillView) list.getChildren().get(0);
        // Country is left unset here, because the first test checks that the form fills it in by
        // itself.
        view.getModel().setValue("createorg", org);
        view.getModel().setValue("taxcategory", salary);
        return view;
    }

    /**
     * Returns null when the editor control holds no data, and otherwise the text under the "value"
     * key, so a test can tell an untouched editor from one reset to "".
     */
    private static String editorValue(FormView view) {
        Object data = ((CustomControl) view.getControl("formulaeditor")).getData();
        return data == null ? null : ((Map<?, ?>) data).get("value").toString();
    }

    @Test
    void newFormulaCountryDefaultsAndHistoryVersionsKeepTheirBase() {
        BillView view = formula();
        assertEquals(1000001L, view.getModel().getDataEntity().getLong("country.id"));
        assertFalse(view.isEnabled("country"));
        // The bar_disable state is expected to carry enable TRUE on a new formula.
        assertEquals(Boolean.TRUE, view.getState("bar_disable").get("enable"));

        // A current version saved with boid 7 is what the showhisversion option loads, by its
        // boid, into a view with the category and result item locked.
        save("sitbs_taxcalformula", "boid", 7L, "iscurrentversion", "1", "name", "F", "taxcategory", salary,
                "resultitem", refund, "status", "C");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_taxcalformula");
        p.setCustomParam("option", "showhisversion");
        p.setCustomParam("boid", 7L);
        FormView his = Host.open(p);
        assertEquals("F", his.getModel().getDataEntity().getString("name"));
        assertEquals(refund, his.getModel().getDataEntity().get("resultitem.id"));
        assertFalse(his.isEnabled("taxcategory") || his.isEnabled("resultitem"));

        // Once a grant naming only country 1000002 exists, a new formula gets no country and an
        // error notification instead of the 1000001 default.
        save(SITPermissionServiceHelper.GRANTS, "user", 1L, "entity", "sitbs_taxcalformula", "permitem", "47150e89000000ac",
                "country", 1000002L);
        BillView denied = Host.openEdit("sitbs_taxcalformula", null);
        assertNull(denied.getModel().getValue("country"));
        assertEquals("无当前国家/地区业务数据权限，请联系管理员。", denied.getNotifications("error").get(0));
    }

    @Test
    void picksTheCategoryOfTheCountryAndARefundResultItem() {
        BillView view = formula();
        // The category lookup offers both categories of the default country, in the order they
        // were saved.
        List<Object> categories = Host.lookupRows(Host.f7(view, "taxcategory", -1)).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(salary, business), categories);
        // The result item lookup is cancelled, and the form opens its own tax item list as a child
        // view instead; that list offers refund only, and picking it fills resultitem.
        BeforeF7SelectEvent e = Host.f7(view, "resultitem", -1);
        assertTrue(e.isCancel());
        ListView items = (ListView) view.getChildren().get(0);
        assertEquals("个税项目", items.getFormShowParameter().getCaption());
        assertEquals(Collections.singletonList(refund), items.getRows().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        Host.pick(items, refund);
        assertEquals(refund, view.getModel().getDataEntity().get("resultitem.id"));

        // With the category cleared the result item lookup is refused, and with the country
        // cleared the category lookup is refused; each refusal posts one tip, in that order.
        view.getModel().setValue("taxcategory", null);
        assertTrue(Host.f7(view, "resultitem", -1).isCancel());
        view.getModel().setValue("country", null);
        assertTrue(Host.f7(view, "taxcategory", -1).isCancel());
        assertEquals(Arrays.asList("请先维护个税种类。", "请先维护国际地区。"), view.getNotifications("tip"));
    }

    @Test
    void changingCountryOrCategoryResetsTheChoicesAndTheFormula() {
        // A second country is saved so that switching to 1000002 is a change to a known country.
        save("bd_country", "id", 1000002L);
        BillView view = formula();
        view.getModel().setValue("resultitem", refund);
        view.getModel().setValue("originalexp", "a+b");
        ((CustomControl) view.getControl("formulaeditor")).setData(null);
        // A category change clears resultitem at once but only asks about the editor; the editor
        // stays null until the answer Yes empties it.
        view.getModel().setValue("taxcategory", business);
        assertNull(view.getModel().getValue("resultitem"));
        assertEquals("是否清空公式编辑器的内容？", view.getMessageBox()[0]);
        assertNull(editorValue(view));
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals("", editorValue(view));

        ((CustomControl) view.getControl("formulaeditor")).setData(null);
        // A country change clears the category and sets the editor text to "" straight away, while
        // a message box is still shown.
        view.getModel().setValue("country", 1000002L);
        assertNull(view.getModel().getValue("taxcategory"));
        assertEquals("", editorValue(view));
        assertNotNull(view.getMessageBox());
    }

    @Test
    void offersTaxItemsRateTablesAndResultItemsAsVariables() {
        // DG1 is audited and current, DG2 is current but in status A, and DG3 is audited but has
        // no current-version flag and unique code "0". The cache lists DG1 and DG2 only, with DG2
        // marked show false.
        save("sitbs_datagrade", "name", "DG1", "country", 1000001L, "taxcategories", new Object[]{salary}, "uniquecode", "DG1",
                "status", "C", "datastatus", "1", "iscurrentversion", "1");
        save("sitbs_datagrade", "name", "DG2", "country", 1000001L, "taxcategories", new Object[]{salary}, "uniquecode", "DG2",
                "status", "A", "datastatus", "1", "iscurrentversion", "1");
        save("sitbs_datagrade", "name", "DG3", "country", 1000001L, "taxcategories", new Object[]{salary}, "uniquecode", "0",
                "status", "C", "datastatus", "1");
        // The builder goes into the static instances map shared by every caller, under key FN, and
        // matches only app itc. The finally block removes it so other tests never see the extra
        // root node.
        FormulaNodeItemBuilder first = new FormulaNodeItemBuilder() {
            public int seq(long country, String app, long category, Map<String, Object> cond) {
                return 5;
            }

            public boolean match(long country, String app, long category, Map<String, Object> cond) {
                return "itc".equals(app);
            }

            public List<TreeNodeItem> rootWithAllNode(long country, String app, long category, Map<String, Object> cond) {
                return Collections.singletonList(new TreeNodeItem("FN", "FN", "", "Functions"));
            }
        };
        BaseFormulaNodeItemBuilder.getInstances().put("FN", first);
        try {
            Object saved = save("sitbs_taxcalformula", "country", 1000001L, "taxcategory", salary, "createorg", org);
            // The formula is saved first and opened for edit, because the three page caches are
            // read from the view as it opens.
            BillView view = Host.openEdit("sitbs_taxcalformula", saved);
            List<String> tree = JSON.parseArray(view.getPageCache().get(FormulaSettingEdit.ITEM_TREE_CACHE)).stream()
                    .map(o -> ((JSONObject) o).getString("id")).collect(Collectors.toList());
            // The tree starts with the FN root of the custom builder, then the TI node, then each
            // tax item id in save order.
            assertEquals(Arrays.asList("FN", "TI", refund.toString(), income.toString()), tree);
            List<JSONObject> grades = JSON.parseArray(view.getPageCache().get(FormulaSettingEdit.DATA_GRADE_CACHE), JSONObject.class);
            assertEquals(Arrays.asList("DG1", "DG2"), grades.stream().map(g -> g.getString("name")).collect(Collectors.toList()));
            assertFalse(grades.get(1).getBooleanValue("show"));
            List<JSONObject> results = JSON.parseArray(view.getPageCache().get(FormulaSettingEdit.RESULT_ITEM_CACHE), JSONObject.class);
            assertEquals(2, results.size());
            // The first result item's unique code is "TI_" followed by the refund key, with a data
            // length of 23.
            assertEquals("TI_" + refund, results.get(0).getString("uniqueCode"));
            assertEquals(23, results.get(0).getIntValue("dataLength"));
        } finally {
            BaseFormulaNodeItemBuilder.getInstances().remove("FN");
        }
    }
}
