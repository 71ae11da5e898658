/*
 * Tests the tax calculation rule edit form and its entry of formulas. setUp seeds an org, country
 * 1000001, currency 1, two tax categories ("salary" and "business") for that country, and five
 * formulas F1 to F5 in the salary category. Each formula produces its own tax item, TI1 to TI5,
 * and takes effect on 2024-01-01. rule(n) opens a new rule with org, salary category and effective
 * date 2024-01-01, then fills n entry rows with the first n formulas, so n cannot exceed 5. The
 * tests then drive F7s, toolbar items, confirmations and child dialogs, and check entry order,
 * notifications and show parameters.
 */
package kd.sit.sitbs.formplugin.web.calrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData;

class CalRuleEditTest {
    private static final String ENTRY = "calruleitementry";
    private Object org;
    private Object salary;
    private Object business;
    /**
     * Primary keys of F1 to F5 in creation order: index i holds formula F(i+1), and rule(n) reads
     * them from index 0.
     */
    private final List<Object> formulas = new ArrayList<>();

    /**
     * Builds midnight of the ISO date in the system default zone, so two date() results for the
     * same day compare equal in assertions.
     */
    static Date date(String iso) {
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static Object save(String entity, Object... values) {
        return SInsurTestData.save(entity, values).getPkValue();
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        formulas.clear();
        org = save("bos_org", "name", "总部");
        save("bd_country", "id", 1000001L);
        save("bd_currency", "id", 1L);
        salary = save("sitbs_taxcategory", "name", "综合所得", "countrytype", "1", "country", 1000001L, "status", "C");
        business = save("sitbs_taxcategory", "name", "经营所得", "countrytype", "1", "country", 1000001L, "status", "C");
        for (int i = 1; i <= 5; i++) {
            Object item = save("sitbs_taxitem", "number", "TI" + i, "name", "TI" + i, "taxcategories", new Object[]{salary},
                    "status", "C", "countrytype", "1", "country", 1000001L);
            formulas.add(save("sitbs_taxcalformula", "number", "F" + i, "name", "F" + i, "taxcategory", salary,
                    "resultitem", item, "status", "C", "firstbsed", date("2024-01-01"), "createorg", org));
        }
    }

    private BillView rule(int rows) {
        BillView view = Host.openEdit("sitbs_calrule", null);
        view.getModel().setValue("createorg", org);
        view.getModel().setValue("taxcategory", salary);
        view.getModel().setValue("bsed", date("2024-01-01"));
        for (int i = 0; i < rows; i++) {
            // createNewEntryRow returns the new row index, which targets setValue at that row.
            int row = view.getModel().createNewEntryRow(ENTRY);
            view.getModel().setValue("formula", formulas.get(i), row);
        }
        return view;
    }

    /**
     * Formula ids of the entry rows, in row order.
     */
    private List<Object> entryFormulas(FormView view) {
        return view.getModel().getEntryEntity(ENTRY).stream().map(r -> r.get("formula.id")).collect(Collectors.toList());
    }

    @Test
    void countryAndCurrencyDefaultAndLock() {
        BillView view = rule(0);
        // A new rule defaults to countrytype "1", country 1000001 and currency 1, and locks all
        // three while taxcategory stays editable.
        assertEquals("1", view.getModel().getValue("countrytype"));
        assertEquals(1000001L, view.getModel().getDataEntity().getLong("country.id"));
        assertEquals(1L, view.getModel().getDataEntity().getLong("currency.id"));
        assertFalse(view.isEnabled("countrytype") || view.isEnabled("country") || view.isEnabled("currency"));
        assertTrue(view.isEnabled("taxcategory"));

        // Granting user 1 only country 1000002 leaves a new rule with no country and a single
        // permission error.
        save(SITPermissionServiceHelper.GRANTS, "user", 1L, "entity", "sitbs_calrule", "permitem", "47150e89000000ac", "country", 1000002L);
        BillView denied = Host.openEdit("sitbs_calrule", null);
        assertNull(denied.getModel().getValue("country"));
        assertEquals(Collections.singletonList("无当前国家/地区业务数据权限，请联系管理员。"), denied.getNotifications("error"));
    }

    @Test
    void newVersionKeepsTheBaseOfTheCurrentOneAndTaxTaskHidesDisable() {
        // The current version is saved with boid 9001 so the history option below can find it.
        Object current = save("sitbs_calrule", "boid", 9001L, "iscurrentversion", "1", "countrytype", "1", "country", 1000001L,
                "currency", 1L, "taxcategory", salary, "createorg", org, "status", "C");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_calrule");
        // Opening with option "insertdata_his" and that boid prefills the new version's category
        // and org from the current one and locks both fields.
        p.setCustomParam("option", "insertdata_his");
        p.setCustomParam("boid", 9001L);
        FormView his = Host.open(p);
        assertEquals(salary, his.getModel().getDataEntity().get("taxcategory.id"));
        assertEquals(org, his.getModel().getDataEntity().get("createorg.id"));
        assertFalse(his.isEnabled("taxcategory") || his.isEnabled("createorg"));

        FormShowParameter task = new FormShowParameter();
        task.setFormId("itc_taxtask");
        BaseShowParameter embedded = new BaseShowParameter();
        embedded.setFormId("sitbs_calrule");
        embedded.setPkId(current);
        embedded.setStatus(OperationStatus.VIEW);
        embedded.setBillStatus(BillOperationStatus.VIEW);
        // Embedded in an itc_taxtask page, the view-mode rule hides bar_disable, locks the
        // category and loads without marking data changed.
        FormView view = Host.open(embedded, Host.open(task));
        assertFalse(view.isVisible("bar_disable"));
        assertFalse(view.isEnabled("taxcategory"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void taxCategoryIsOnePerOrgAndClearsTheFormulasAfterAsking() {
        BillView view = rule(2);
        // Both categories are offered: they share country 1000001 and status "C".
        List<Object> offered = Host.lookupRows(Host.f7(view, "taxcategory", -1)).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(salary, business), offered);

        // An existing rule for the same category and org, effective 2020-01-01, blocks the switch.
        // The field reverts to salary and an error names the conflict.
        Object other = save("sitbs_calrule", "taxcategory", business, "createorg", org, "bsed", date("2020-01-01"));
        view.getModel().setValue("taxcategory", business);
        assertEquals(Collections.singletonList("经营所得在当前生效日期内，创建组织总部下已经存在计算规则。"), view.getNotifications("error"));
        assertEquals(salary, view.getModel().getDataEntity().get("taxcategory.id"));

        // With the conflict gone, the switch still asks first because rows exist. Cancel keeps
        // salary and both rows; Yes switches and empties the entry.
        Store.delete("sitbs_calrule", Collections.singletonList(other));
        view.getModel().setValue("taxcategory", business);
        Host.answer(view, MessageBoxResult.Cancel);
        assertEquals(salary, view.getModel().getDataEntity().get("taxcategory.id"));
        assertEquals(2, view.getModel().getEntryRowCount(ENTRY));
        view.getModel().setValue("taxcategory", business);
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(business, view.getModel().getDataEntity().get("taxcategory.id"));
        assertEquals(0, view.getModel().getEntryRowCount(ENTRY));
        // Setting the category to null is undone, so it stays business.
        view.getModel().setValue("taxcategory", null);
        assertEquals(business, view.getModel().getDataEntity().get("taxcategory.id"));

        // With no category yet and one row, choosing salary asks as well. Cancel leaves the
        // category empty and keeps the row.
        BillView uncategorized = Host.openEdit("sitbs_calrule", null);
        uncategorized.getModel().setValue("createorg", org);
        uncategorized.getModel().setValue("formula", formulas.get(0), uncategorized.getModel().createNewEntryRow(ENTRY));
        uncategorized.getModel().setValue("taxcategory", salary);
        Host.answer(uncategorized, MessageBoxResult.Cancel);
        assertNull(uncategorized.getModel().getValue("taxcategory"));
        assertEquals(1, uncategorized.getModel().getEntryRowCount(ENTRY));
    }

    @Test
    void changingTheDateClearsTheFormulasAfterAsking() {
        BillView view = rule(2);
        // A date change with rows opens a confirmation. While it is pending, save fails without
        // any notification.
        view.getModel().setValue("bsed", date("2024-06-01"));
        assertNotNull(view.getMessageBox());
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getNotifications().isEmpty());
        Host.answer(view, MessageBoxResult.Cancel);
        // Cancel restores the old date and both rows; Yes empties the entry, after which a further
        // date change needs no confirmation.
        assertEquals(date("2024-01-01"), view.getModel().getValue("bsed"));
        assertEquals(2, view.getModel().getEntryRowCount(ENTRY));
        view.getModel().setValue("bsed", date("2024-06-01"));
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount(ENTRY));
        view.getModel().setValue("bsed", date("2024-07-01"));
        assertNull(view.getMessageBox());
    }

    @Test
    void addsFormulasOfTheCategoryOnePerTaxItem() {
        // F6 and F7 reuse TI1, F1's result item. F6 takes effect with the rule, while F7's
        // 2025-01-01 start is later than the rule's date, and F7 is left out of the picker.
        Object item1 = Store.load("sitbs_taxcalformula", formulas.get(0)).get("resultitem.id");
        Object again = save("sitbs_taxcalformula", "number", "F6", "taxcategory", salary, "resultitem", item1, "status", "C",
                "firstbsed", date("2024-01-01"), "createorg", org);
        save("sitbs_taxcalformula", "number", "F7", "taxcategory", salary, "resultitem", item1, "status", "C",
                "firstbsed", date("2025-01-01"), "createorg", org);
        BillView view = rule(0);
        Host.itemClick(view, "advcontoolbarap", "addformula", null);
        ListView picker = (ListView) view.getChildren().get(0);
        ListShowParameter p = picker.getFormShowParameter();
        // The formula picker is a multi-select lookup on hbp_hislistf7.
        assertEquals("hbp_hislistf7", p.getFormId());
        assertTrue(p.isLookUp() && p.isMultiSelect());
        List<Object> offered = new ArrayList<>(formulas);
        offered.add(again);
        assertEquals(offered, picker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // F1 and F6 share TI1 in one pick, so F6 is rejected and F1 and F2 are added. The detail
        // line names F6 and TI1.
        Host.pick(picker, formulas.get(0), formulas.get(1), again);
        assertEquals(formulas.subList(0, 2), entryFormulas(view));
        assertEquals("F6:个税项目(TI1)有多个对应的公式，无法添加。\r\n", view.getMessageBoxDetail());

        Host.itemClick(view, "advcontoolbarap", "addformula", null);
        // The second picker is child 1. F2 is already present and is not counted. F3 is added and
        // F6 fails because TI1 is in the entry, giving the count "2 total, 1 added, 1 failed".
        Host.pick((ListView) view.getChildren().get(1), formulas.get(1), formulas.get(2), again);
        assertEquals(formulas.subList(0, 3), entryFormulas(view));
        assertEquals("共添加2个公式，1个添加成功，1个添加失败。", view.getMessageBox()[0]);
        assertEquals("F6:个税项目(TI1)已在分录中存在公式，无法添加。\r\n", view.getMessageBoxDetail());

        // Clearing the date asks first because rows exist. After Yes, addformula refuses with a
        // request to choose the effective date.
        view.getModel().setValue("bsed", null);
        Host.answer(view, MessageBoxResult.Yes);
        Host.itemClick(view, "advcontoolbarap", "addformula", null);
        assertEquals(Collections.singletonList("请先选择生效日期。"), view.getNotifications("error"));
    }

    @Test
    void movesARowToTheGivenPositionAndKeepsCalIndexInOrder() {
        BillView view = rule(5);
        // Moving with no row selected only raises a tip.
        Host.itemClick(view, "advcontoolbarap", "move", null);
        assertEquals(Collections.singletonList("请选择要操作的数据。"), view.getNotifications("tip"));
        EntryGrid grid = view.getControl(ENTRY);
        // Row 4 (F5) is selected. The dialog gets max "5" from the row count, and OK with no row
        // number reports the range [1,5].
        grid.selectRows(4);
        Host.itemClick(view, "advcontoolbarap", "move", null);
        FormView dialog = view.getChildren().get(0);
        assertEquals("5", dialog.getFormShowParameter().getCustomParam("max"));
        Host.click(dialog, "btnok");
        assertEquals(Collections.singletonList("数值范围[1,5]"), dialog.getNotifications("error"));
        // Moving to position 2 puts F5 at index 1 and shifts F2 to F4 down one.
        dialog.getModel().setValue("rownumber", 2);
        Host.click(dialog, "btnok");
        assertEquals(Arrays.asList(formulas.get(0), formulas.get(4), formulas.get(1), formulas.get(2), formulas.get(3)),
                entryFormulas(view));
        // Deleting row 0 renumbers calindex to 1..4 without gaps.
        view.getModel().deleteEntryRow(ENTRY, 0);
        assertEquals(Arrays.asList(1, 2, 3, 4), view.getModel().getEntryEntity(ENTRY).stream().map(r -> r.getInt("calindex"))
                .collect(Collectors.toList()));
    }

    @Test
    void formulasAreRequiredAndPresetRulesGetNoNewVersion() {
        BillView view = rule(0);
        // Saving with no formula rows fails with a single error.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("请选择个税计算公式。"), view.getNotifications("error"));
        view.getModel().setValue("issyspreset", true);
        // A preset rule refuses a new version. Its error is appended after the save error, hence
        // index 1.
        assertFalse(view.invokeOperation("insertdata_his").isSuccess());
        assertEquals("预置数据不允许修改。", view.getNotifications("error").get(1));
        view.getModel().setValue("formula", formulas.get(0), view.getModel().createNewEntryRow(ENTRY));
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void viewsTheFormulaOfTheCurrentRow() {
        BillView view = rule(2);
        // Row 1 is current, so viewformula opens F2 read-only with caption "F2", while the
        // operation itself reports no success.
        view.getModel().setEntryCurrentRowIndex(ENTRY, 1);
        assertFalse(view.invokeOperation("viewformula").isSuccess());
        BillShowParameter p = view.getChildren().get(0).getFormShowParameter();
        assertEquals("sitbs_taxcalformula", p.getFormId());
        assertEquals(formulas.get(1), p.getPkId());
        assertEquals("F2", p.getCaption());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }
}
