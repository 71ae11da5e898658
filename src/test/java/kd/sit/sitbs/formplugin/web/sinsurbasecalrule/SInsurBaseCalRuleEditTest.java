/*
 * Exercises the base calculation rule card and its history list. setUp saves an org, China
 * (1000001), insurance items A to D in China, and formulas F1 and F2 whose result items are B and
 * C. It also saves a formula F3 on A in country 1000002 and a grant on every country. rule opens a
 * new rule with the org, effective date 2024-01-01 and entry rows for A and B. rows reads each
 * entry row as item id, formula id and sequence, which the entry assertions compare.
 */
package kd.sit.sitbs.formplugin.web.sinsurbasecalrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData;

class SInsurBaseCalRuleEditTest {
    private Object org;
    private Object a;
    private Object b;
    private Object c;
    private Object d;
    private Object f1;
    private Object f2;
    private Object allCountries;

    /**
     * Turns an ISO day such as 2024-01-01 into a Date at the start of that day in the system time
     * zone.
     */
    static Date date(String iso) {
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saves through the shared test data and returns only the primary key, which the tests compare
     * with ids read back from views.
     */
    static Object save(String entity, Object... values) {
        return SInsurTestData.save(entity, values).getPkValue();
    }

    private Object item(String number) {
        return save("sitbs_insuranceitem", "number", number, "country", 1000001L, "createorg", org, "status", "C");
    }

    /**
     * Every formula is current, approved and first effective on 2024-01-01. A rule date before
     * that is what drops a formula in fillsTheItemAndFormulaEntry.
     */
    private Object formula(String number, Object item, long country) {
        return save("sitbs_sinsurformula", "number", number, "resultitem", item, "country", country, "createorg", org,
                "status", "C", "iscurrentversion", true, "firstbsed", date("2024-01-01"));
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        org = save("bos_org", "name", "HQ");
        save("bd_country", "id", 1000001L, "name", "中国");
        a = item("A");
        b = item("B");
        c = item("C");
        d = item("D");
        f1 = formula("F1", b, 1000001L);
        f2 = formula("F2", c, 1000001L);
        formula("F3", a, 1000002L);
        // Kept so the country test can delete this grant and replace it with one on 1000002 only.
        allCountries = grant(0L);
    }

    /** The current user may work on the country (0: on every country) of base calculation rules. */
    static Object grant(long country) {
        // Each call adds a grant without removing earlier ones, which is why the country test
        // deletes allCountries first.
        return save(SITPermissionServiceHelper.GRANTS, "user", 1L, "entity", "sitbs_basecalrule",
                "permitem", "47150e89000000ac", "country", country);
    }

    private BillView rule() {
        // A null pk opens a new rule. The two entry rows are created in order, so A is sequence 1
        // and B sequence 2.
        BillView view = Host.openEdit("sitbs_basecalrule", null);
        view.getModel().setValue("createorg", org);
        view.getModel().setValue("bsed", date("2024-01-01"));
        view.getModel().setValue("insuritem", a, view.getModel().createNewEntryRow("entryentity"));
        view.getModel().setValue("insuritem", b, view.getModel().createNewEntryRow("entryentity"));
        return view;
    }

    private static List<List<Object>> rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> Arrays.asList(r.get("insuritem.id"), r.get("calformula.id"), r.get("fseq")))
                .collect(Collectors.toList());
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void fillsTheItemAndFormulaEntry() {
        BillView view = rule();
        view.invokeOperation("addcalformula");
        ListView formulas = (ListView) view.getChildren().get(0);
        // F3 is left out because its country is 1000002, while a new rule is in China.
        assertEquals(Arrays.asList(f1, f2), ids(formulas.getRows()));
        Host.pick(formulas, f1, f2);
        // Picking F1 and F2 fills B's row with F1, since B is F1's result item, and keeps A's row
        // without a formula. A row for C is appended with F2 as sequence 3.
        assertEquals(Arrays.asList(Arrays.asList(a, null, 1), Arrays.asList(b, f1, 2), Arrays.asList(c, f2, 3)), rows(view));
        view.invokeOperation("addsinsuritem");
        Host.pick((ListView) view.getChildren().get(1), c, d);
        // C is already in the entry, so picking C and D only appends D as sequence 4 and leaves C
        // with F2; the entry holds four rows.
        assertEquals(Arrays.asList(Arrays.asList(c, f2, 3), Arrays.asList(d, null, 4)), rows(view).subList(2, 4));

        // The formula lookup on row 1 (item B) offers only F1, the formula whose result item is B.
        assertEquals(Collections.singletonList(f1), ids(Host.lookupRows(Host.f7(view, "calformula", 1))));
        view.getModel().setValue("insuritem", d, 1);
        // Changing row 1's item to D clears its formula.
        assertNull(view.getModel().getValue("calformula", 1));
        view.getModel().setValue("bsed", date("2023-12-01"));
        // Moving the rule date to 2023-12-01, before the formulas' first date of 2024-01-01,
        // clears the formula on row 2 (C with F2).
        assertNull(view.getModel().getValue("calformula", 2));

        EntryGrid grid = view.getControl("entryentity");
        grid.selectRows(0);
        view.invokeOperation("deleteentry");
        // After the first row is deleted, the remaining three are renumbered 1, 2, 3.
        assertEquals(Arrays.asList(1, 2, 3), rows(view).stream().map(r -> r.get(2)).collect(Collectors.toList()));
        grid.selectRows(0, 2);
        view.invokeOperation("deleteentry");
        // Deleting rows 0 and 2 of three leaves one row, and the selection is reset to row 0.
        assertEquals(Collections.singletonList(0), Arrays.stream(grid.getSelectRows()).boxed().collect(Collectors.toList()));
    }

    @Test
    void formulasNeedTheEffectiveDate() {
        BillView view = rule();
        view.getModel().setValue("bsed", null);
        // With no effective date, both the row lookup and the add-formula operation stop. The same
        // tip is sent once for each, and no child list opens.
        assertTrue(Host.f7(view, "calformula", 0).isCancel());
        view.invokeOperation("addcalformula");
        assertTrue(view.getChildren().isEmpty());
        assertEquals(Arrays.asList("请先填写生效日期。", "请先填写生效日期。"), view.getNotifications("tip"));
    }

    @Test
    void newRuleCountryIsChinaLockedAfterThePermissionCheck() {
        BillView view = Host.openEdit("sitbs_basecalrule", null);
        // New rules default to China, and the country field is locked while the user may work on
        // every country.
        assertEquals(1000001L, view.getModel().getDataEntity().getLong("country.id"));
        assertFalse(view.isEnabled("country"));

        Store.delete(SITPermissionServiceHelper.GRANTS, Collections.singletonList(allCountries));
        grant(1000002L);
        BillView denied = Host.openEdit("sitbs_basecalrule", null);
        // With a grant on 1000002 only, the China default is refused: the country stays empty and
        // an error names China.
        assertNull(denied.getModel().getValue("country"));
        assertTrue(denied.getNotifications("error").contains("无国家/地区“中国”的数据权限，请联系管理员。"));

        // A saved rule opened by pk keeps the country field editable.
        BillView saved = Host.openEdit("sitbs_basecalrule", save("sitbs_basecalrule", "country", 1000002L));
        assertTrue(saved.isEnabled("country"));
    }

    @Test
    void historyPagesLockTheOrg() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_basecalrule");
        p.setPkId(save("sitbs_basecalrule"));
        p.setStatus(OperationStatus.VIEW);
        // The hisinfolist custom parameter marks the history page. In view status it disables both
        // the org and control strategy fields.
        p.setCustomParam("hisinfolist", "hisinfolist");
        FormView view = Host.open(p);
        assertFalse(view.isEnabled("createorg") || view.isEnabled("ctrlstrategy"));
    }

    @Test
    void historyListShowsTheCreatorBeforeTheModifier() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_basecalrule");
        p.setCustomParam("hisinfolist", "hisinfolist");
        ListView his = (ListView) Host.open(p);
        // In the history list the creator columns come before the modifier columns.
        assertEquals(Arrays.asList("number", "name", "creator.name", "createtime", "modifier.name", "modifytime"),
                his.getColumns().stream().map(col -> col.getListFieldKey()).collect(Collectors.toList()));
        ListColumn creator = (ListColumn) his.getColumns().get(2);
        assertEquals(0, creator.getVisible());
        assertEquals("创建人", creator.getCaption().toString());
        // The same column on the normal list keeps visibility 11, while the history list sets it
        // to 0 and captions it 创建人.
        assertEquals(11, ((ListColumn) Host.openList("sitbs_basecalrule").getColumns().get(2)).getVisible());
    }
}
