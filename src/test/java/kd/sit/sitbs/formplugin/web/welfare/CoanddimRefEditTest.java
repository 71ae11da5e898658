/*
 * Tests the page that links a welfare payer to social insurance standards, opened through
 * CoandDimRefHelper in add, modify and view modes. setUp stores an org, a place of welfare and a
 * payer tied to both. It then saves one standard through the standard's own edit form, for that
 * place and org, effective from 2024-02-01. The tests check which fields each page fills and
 * shows, how the modify page copies a stored version into a new record, and how the standards
 * picker depends on the effective date and the payer.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbs.business.coandDimRef.CoandDimRefHelper;

class CoanddimRefEditTest {
    private Object org;
    private Object place;
    private Object payer;
    /**
     * Pk of the only standard stored, which the picker is expected to offer.
     */
    private Object std;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = save("bos_org", "number", "O1").getPkValue();
        place = save("sitbs_placeofwelfare", "number", "PL1").getPkValue();
        payer = save("sitbs_welfarepayer", "number", "WP1", "org", org, "placeofwelfare", place).getPkValue();
        FormView standard = Host.openEdit("sitbs_sinsurstd", null);
        // Each pair is a field key and its value, set in this order before the form's save
        // operation.
        for (Object[] v : new Object[][]{{"number", "S1"}, {"name", "S1"}, {"insurarea", place}, {"createorg", org},
                {"bsed", Date.valueOf("2024-02-01")}}) {
            standard.getModel().setValue((String) v[0], v[1]);
        }
        standard.invokeOperation("save");
        std = standard.getModel().getDataEntity().getPkValue();
    }

    private FormView addNew() {
        // Map.of gives an immutable map, so the parameters are copied into a HashMap before being
        // passed to the helper.
        return Host.open(CoandDimRefHelper.openAddNewPage(new HashMap<>(Map.of("welfarePayerId", payer))));
    }

    @Test
    void addNewFillsThePayerAndItsOrg() {
        FormView page = addNew();
        DynamicObject ref = page.getModel().getDataEntity();
        // The payer comes from the "welfarePayerId" parameter and the org matches that payer's
        // org. The page still reports no data change after these fields are filled.
        assertEquals(payer, ref.getLong("welfarepayer.id"));
        assertEquals(org, ref.getLong("org.id"));
        assertFalse(page.getModel().getDataChanged());
        assertFalse(page.isVisible("close"));
        assertFalse(page.isVisible("confirmchangebutton"));
        // Only the effective date is entered here; saving then stores one relation for the payer.
        page.getModel().setValue("bsed", Date.valueOf("2024-03-01"));
        Host.click(page, "save");
        assertEquals(payer, Store.query("sitbs_coanddimref").get(0).getLong("welfarepayer.id"));
    }

    @Test
    void changePageCopiesTheVersionAndViewPageIsReadOnly() {
        // A stored current version with boid 5, status "C", enabled, and linked to the standard.
        Object his = save("sitbs_coanddimref", "welfarepayer", payer, "bsed", Date.valueOf("2024-03-01"), "boid", 5L,
                "status", "C", "enable", "1", "mulsinsurstd", List.of(std)).getPkValue();
        // The modify page gets the business id and the pk of the version being changed.
        FormView page = Host.open(CoandDimRefHelper.openModifyPage(new HashMap<>(Map.of("boid", 5L, "currentDataId", his))));
        DynamicObject ref = page.getModel().getDataEntity();
        // The page holds a copy with the same date and standard, but with no pk, not current, and
        // status "A". The end date field shows, save is hidden, and the page cache marks the page
        // with "hisPageEnable".
        assertEquals(Date.valueOf("2024-03-01"), ref.getDate("bsed"));
        assertEquals(std, ref.getLong("mulsinsurstd.fbasedataid.id"));
        assertFalse(ref.getBoolean("iscurrentversion"));
        assertEquals("A", ref.getString("status"));
        assertNull(ref.getPkValue());
        assertTrue(page.isVisible("bsled"));
        assertFalse(page.isVisible("save"));
        assertEquals(OperationStatus.EDIT, page.getFormShowParameter().getStatus());
        assertEquals("1", page.getPageCache().get("hisPageEnable"));
        page.getModel().setValue("bsed", Date.valueOf("2024-04-01"));
        Host.click(page, "confirmchangebutton");
        // Confirming with a new date keeps the original and adds the copy, giving dates 2024-03-01
        // and 2024-04-01 in store order.
        assertEquals(List.of(Date.valueOf("2024-03-01"), Date.valueOf("2024-04-01")), Store.query("sitbs_coanddimref").stream()
                .map(r -> r.getDate("bsed")).collect(Collectors.toList()));

        // The view page loads the stored version and hides the button panel and save; its close
        // button closes the page.
        FormView view = Host.open(CoandDimRefHelper.openViewPage(his, null));
        assertEquals(5L, view.getModel().getDataEntity().getLong("boid"));
        assertFalse(view.isVisible("buttonap"));
        assertFalse(view.isVisible("save"));
        Host.click(view, "close");
        assertTrue(view.isClosed());
    }

    @Test
    void standardsPickerNeedsTheDateAndFollowsThePayer() {
        FormView page = addNew();
        // Without an effective date the picker is cancelled with a tip.
        assertTrue(Host.f7(page, "mulsinsurstd", -1).isCancel());
        assertEquals(List.of("请先维护关联参保标准生效日期。"), page.getNotifications("tip"));

        page.getModel().setValue("bsed", Date.valueOf("2024-03-01"));
        BeforeF7SelectEvent e = Host.f7(page, "mulsinsurstd", -1);
        FormShowParameter lookup = e.getFormShowParameter();
        assertFalse(e.isCancel());
        // The picker gets the date as "yyyy-MM-dd" text, the org id as text, and the place id as
        // the raw pk. Opening it lists the one stored standard.
        assertEquals("2024-03-01", lookup.getCustomParam("bsed"));
        assertEquals(String.valueOf(org), lookup.getCustomParam("orgId"));
        assertEquals(place, lookup.getCustomParam("placeOfWelfareId"));
        assertEquals(List.of(std), ((ListView) Host.open(lookup, page)).getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()));

        // The standard starts on 2024-02-01. Moving the date to 2024-02-15 keeps it selected,
        // while 2024-01-15 falls before that start and empties the selection.
        page.getModel().setValue("mulsinsurstd", List.of(std));
        page.getModel().setValue("bsed", Date.valueOf("2024-02-15"));
        assertEquals(1, page.getModel().getDataEntity().getDynamicObjectCollection("mulsinsurstd").size());
        page.getModel().setValue("bsed", Date.valueOf("2024-01-15"));
        assertTrue(page.getModel().getDataEntity().getDynamicObjectCollection("mulsinsurstd").isEmpty());
    }
}
