/*
 * Drives the accumulator edit form through Host-opened views: each test sets model values, clicks
 * controls or runs operations, then checks visibility, mandatory flags, field values,
 * notifications and message boxes. setUp empties the Store and seeds two tax categories and one
 * tax item type, which item() attaches to every tax item it creates. The tests rely on call order.
 * A country or category must be set before the F7 or click that depends on it, and a confirmation
 * only takes effect once Host.answer replies to it. Records saved earlier in a test come back
 * first in lookup rows, so the order of save calls shapes the expected lists.
 */
package kd.sit.sitbs.formplugin.web.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData;

class AccumulatorEditTest {
    /**
     * Toolbar keys of the member entry. visible(view, MEMBER_BUTTONS) is true only when all five
     * are shown, so assertFalse on it proves at least one is hidden, not all of them.
     */
    private static final String[] MEMBER_BUTTONS = {"addaccmember", "delaccmember", "accmemmoveup", "accmemmovedown", "saveaccmember"};
    /**
     * Primary keys reassigned by setUp before every test.
     */
    private Object anyCountry;
    private Object otherCountry;
    private Object itemType;

    /**
     * Saves a record built from alternating field/value arguments and returns only its primary
     * key.
     */
    static Object save(String entity, Object... values) {
        return SInsurTestData.save(entity, values).getPkValue();
    }

    @BeforeEach
    void setUp() {
        // Clearing first keeps lookups limited to the records seeded here, so expected lists can
        // be written out in full.
        Store.clear();
        // countrytype "0" with no country, the category that later survives any country change.
        anyCountry = save("sitbs_taxcategory", "name", "TC1", "countrytype", "0");
        // countrytype "1" tied to country 1000002, so it is offered only while that country is
        // chosen.
        otherCountry = save("sitbs_taxcategory", "name", "TC2", "countrytype", "1", "country", 1000002L);
        itemType = save("sitbs_taxitemtype", "number", "T", "name", "T", "level", 1);
    }

    /** A tax item of the category, under a tax item type. */
    private Object item(String number, Object category) {
        // Items are saved with status "C" and the AMOUNT data type; the member picker offers items
        // of the form's category.
        return save("sitbs_taxitem", "number", number, "name", number + " name", "taxcategories", new Object[]{category},
                "status", "C", "datatype", SitDataTypeEnum.AMOUNT.getId(), "taxitemtype", itemType);
    }

    /**
     * allMatch returns true for an empty key list, and stops at the first hidden key.
     */
    private static boolean visible(BillView view, String... keys) {
        return Arrays.stream(keys).allMatch(view::isVisible);
    }

    @Test
    void periodSettingsFollowThePeriodType() {
        // A null primary key opens a new record.
        BillView view = Host.openEdit("sitbs_accumulator", null);
        assertFalse(view.isVisible("startdatetype") || view.isVisible("startdate"));
        assertTrue(visible(view, "startmonthval", "startday", "bsedstrategy") && view.isMustInput("startmonthval"));
        // Period type "4" switches to start-date mode: startdatetype defaults to "1", the month,
        // day and strategy fields are emptied and hidden, and the start-date fields become
        // required.
        view.getModel().setValue("periodtype", "4");
        assertEquals("1", view.getModel().getValue("startdatetype"));
        assertTrue(view.isVisible("startdate") && view.isMustInput("startdatetype") && view.isMustInput("startdate"));
        assertNull(view.getModel().getValue("startmonthval"));
        assertNull(view.getModel().getValue("bsedstrategy"));
        assertFalse(view.isVisible("startmonthval") || view.isVisible("startday") || view.isVisible("bsedstrategy"));
    }

    @Test
    void countryAndTaxCategoryStayConsistent() {
        // Both country records must exist before they can be set on the model or returned by the
        // country F7.
        save("bd_country", "id", 1000001L);
        save("bd_country", "id", 1000002L);
        BillView view = Host.openEdit("sitbs_accumulator", null);
        view.getModel().setValue("countrytype", "1");
        assertTrue(view.isMustInput("country"));
        // With countrytype "1" but no country yet, the category F7 is cancelled and a single error
        // is shown.
        assertTrue(Host.f7(view, "taxcategories", -1).isCancel());
        assertEquals(Collections.singletonList("请先选择国家/地区类型和国家/地区。"), view.getNotifications("error"));
        view.getModel().setValue("country", 1000002L);
        BeforeF7SelectEvent e = Host.f7(view, "taxcategories", -1);
        // Once country 1000002 is chosen, the lookup returns the countrytype "0" category and the
        // one bound to 1000002, in save order.
        assertEquals(Arrays.asList(anyCountry, otherCountry),
                Host.lookupRows(e).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Exactly one QFilter is put on the list's tree filter parameter.
        assertEquals(1, ((ListShowParameter) e.getFormShowParameter()).getTreeFilterParameter().getQFilters().size());
        view.getModel().setValue("taxcategories", otherCountry);
        // Switching to country 1000001 drops a category bound to 1000002. The countrytype "0"
        // category set next is kept after switching back.
        view.getModel().setValue("country", 1000001L);
        assertNull(view.getModel().getValue("taxcategories"));
        view.getModel().setValue("taxcategories", anyCountry);
        view.getModel().setValue("country", 1000002L);
        assertNotNull(view.getModel().getValue("taxcategories"));

        // A grant row for user 1 with country 1000001 narrows the country F7 to that country
        // alone.
        save(SITPermissionServiceHelper.GRANTS, "user", 1L, "entity", "sitbs_accumulator", "permitem", "47150e89000000ac",
                "country", 1000001L);
        assertEquals(Collections.singletonList(1000001L), Host.lookupRows(Host.f7(view, "country", -1)).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void picksTheMembersRowByRow() {
        // TI003 is saved first and filled into row 0, so the picker later excludes it. TI004
        // belongs to the other category and is never offered.
        Object used = item("TI003", anyCountry);
        Object income = item("TI001", anyCountry);
        Object bonus = item("TI002", anyCountry);
        item("TI004", otherCountry);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_accumulator");
        p.setAppId("sitbs");
        p.setCheckRightAppId("sitbs");
        // The bill is reached as the list's first child after the "new" operation.
        ListView list = (ListView) Host.open(p);
        list.invokeOperation("new");
        BillView view = (BillView) list.getChildren().get(0);
        view.getModel().setValue("taxcategories", anyCountry);
        view.getModel().setValue("taxitem", used, view.getModel().createNewEntryRow("entryentity"));
        view.getModel().setValue("membername", "TI003 name", 0);
        view.getModel().createNewEntryRow("entryentity");
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        Host.click(view, "membername");
        assertEquals("1", view.getPageCache().get("selectRowNum"));
        ListView picker = (ListView) view.getChildren().get(0);
        // Only items of the chosen category not already used in the entry are listed: TI001 and
        // TI002, in save order.
        assertEquals(Arrays.asList(income, bonus), picker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        Host.pick(picker, income);
        assertEquals(income, view.getModel().getEntryRowEntity("entryentity", 1).get("taxitem.id"));
        assertEquals("TI001 name", view.getModel().getValue("membername", 1));
        // The unique code is "TI_" followed by the item's primary key.
        assertEquals("TI_" + income, view.getModel().getValue("uniquecode", 1));

        // Clearing the member name also clears that row's tax item and unique code.
        view.getModel().setValue("membername", null, 1);
        assertNull(view.getModel().getValue("taxitem", 1));
        assertNull(view.getModel().getValue("uniquecode", 1));
        // Changing the category clears row 0's item, which belonged to the previous category.
        view.getModel().setValue("taxcategories", otherCountry);
        assertNull(view.getModel().getValue("taxitem", 0));

        // With no category, the click flags taxcategories with a field tip and an error, and no
        // second picker opens: the child count stays 1.
        view.getModel().setValue("taxcategories", null);
        Host.click(view, "membername");
        assertEquals("taxcategories", view.getFieldTips().get(0).getFieldKey());
        assertEquals(Collections.singletonList("请先选择个税种类。"), view.getNotifications("error"));
        assertEquals(1, view.getChildren().size());
    }

    @Test
    void deletesMemberRowsAfterAConfirmation() {
        BillView view = Host.openEdit("sitbs_accumulator", null);
        for (int i = 0; i < 3; i++) {
            view.getModel().setValue("uniquecode", "U" + i, view.getModel().createNewEntryRow("entryentity"));
        }
        // With no row selected, the delete fails without raising a confirmation.
        assertFalse(view.invokeOperation("deleteentry_accmember").isSuccess());
        assertNull(view.getMessageBox());
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 2);
        view.invokeOperation("deleteentry_accmember");
        assertEquals("你已选择2条记录，删除后不可恢复，是否继续？", view.getMessageBox()[0]);
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals("U1", view.getModel().getValue("uniquecode", 0));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void savesWithoutMembersOnlyAfterAConfirmation() {
        BillView view = Host.openEdit("sitbs_accumulator", null);
        // An empty member entry makes save stop for confirmation. Answering Yes completes it,
        // leaving one stored accumulator.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("累加成员分录内容为空，是否继续？", view.getMessageBox()[0]);
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(1, Store.query("sitbs_accumulator").size());
        // With one entry row, save succeeds directly and no box appears.
        view.getModel().createNewEntryRow("entryentity");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertNull(view.getMessageBox());
    }

    @Test
    void membersOfAuditedAccumulatorsChangeOnlyWithTheModifyRight() {
        // Status "C" gives an audited accumulator, on which the member entry starts locked.
        Object audited = save("sitbs_accumulator", "status", "C");
        BillView view = Host.openEdit("sitbs_accumulator", audited);
        assertFalse(visible(view, MEMBER_BUTTONS) || view.isEnabled("entryentity"));
        assertTrue(view.isVisible("modifyaccmember"));
        // modifyaccmember shows the member buttons, enables the entry and hides itself.
        view.invokeOperation("modifyaccmember");
        assertTrue(visible(view, MEMBER_BUTTONS) && view.isEnabled("entryentity"));
        assertFalse(view.isVisible("modifyaccmember"));
        // Without a grant, saving members fails with a permission error. After the grant is saved,
        // the same call succeeds and locks the entry again.
        assertFalse(view.invokeOperation("saveaccmember").isSuccess());
        assertEquals(Collections.singletonList("您没有业务对象[累加器]的[修改]操作的功能权限。"), view.getNotifications("error"));
        save(SITPermissionServiceHelper.GRANTS, "user", 1L, "app", "17/+7RIW4SCJ", "entity", "sitbs_accumulator",
                "permitem", "4715a0df000000ac");
        assertTrue(view.invokeOperation("saveaccmember").isSuccess());
        assertFalse(visible(view, MEMBER_BUTTONS) || view.isEnabled("entryentity"));

        // A record saved with enable "0" shows neither the modify button nor the add button.
        BillView disabled = Host.openEdit("sitbs_accumulator", save("sitbs_accumulator", "enable", "0"));
        assertFalse(disabled.isVisible("modifyaccmember") || disabled.isVisible("addaccmember"));
    }

    @Test
    void combosLockAfterCreationAndPrecisionFollowsTheDataType() {
        BillView created = Host.openEdit("sitbs_accumulator", null);
        assertTrue(created.isEnabled("periodtype"));
        assertFalse(Boolean.TRUE.equals(created.getState("fs_baseinfo").get("collapse")));
        // A data type with showtype "num" shows dataprecision and requires it. One with "amount"
        // hides it and drops the requirement.
        created.getModel().setValue("datatype", save("sitbp_datatype", "showtype", "num"));
        assertTrue(created.isVisible("dataprecision") && created.isMustInput("dataprecision"));
        created.getModel().setValue("datatype", save("sitbp_datatype", "showtype", "amount"));
        assertFalse(created.isVisible("dataprecision") || created.isMustInput("dataprecision"));

        // An already saved record locks countrytype, periodtype and startmonthval and collapses
        // the dimension panel. A new record leaves fs_baseinfo expanded.
        BillView edit = Host.openEdit("sitbs_accumulator", save("sitbs_accumulator"));
        assertFalse(edit.isEnabled("countrytype") || edit.isEnabled("periodtype") || edit.isEnabled("startmonthval"));
        assertEquals(Boolean.TRUE, edit.getState("accdim_flexpanelap").get("collapse"));
    }
}
