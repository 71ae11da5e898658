/*
 * Tests the welfare payer card sitbs_welfarepayer, opened by new from its list. It covers the
 * place and law entity pickers, the law entity required flag driven by the sitbs app parameter
 * isrellawentity, the confirm box on save, and saveref, which saves and then opens the
 * payer-to-standard relation page. setUp saves orgs of several kinds, one place under each of
 * countries 1000001 and 1000002, and payer WP0 holding law entity L3.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.country;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.grant;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class WelfarePayerEditTest {
    /**
     * The law entity picker is expected to offer exactly these two orgs: L1 with propctl ,1,4, and
     * L2 with entitytype 3.
     */
    private Object l1;
    private Object l2;
    /**
     * org is filled into the card as its org; place is the place under country 1000001.
     */
    private Object org;
    private Object place;

    @BeforeEach
    void setUp() {
        Store.clear();
        country(1000001L, "001");
        org = save("bos_org", "name", "Org").getPkValue();
        l1 = save("bos_org", "name", "L1", "propctl", ",1,4,").getPkValue();
        l2 = save("bos_org", "name", "L2", "entitytype", "3").getPkValue();
        // L3 is held by payer WP0, saved last in setUp, and the picker expectations below leave it
        // out.
        Object used = save("bos_org", "name", "L3", "propctl", ",4,").getPkValue();
        save("bos_org", "name", "Dept", "propctl", ",1,");
        place = save("sitbs_placeofwelfare", "name", "深圳", "country", 1000001L).getPkValue();
        // Country 1000002 is never saved in this file; this place only has to drop out once the
        // card's country is 1000001.
        save("sitbs_placeofwelfare", "name", "SG", "country", 1000002L);
        save("sitbs_welfarepayer", "number", "WP0", "lawentity", used);
    }

    /**
     * Each call opens a fresh list and card, so a card opened after an app parameter is saved
     * reflects that parameter.
     */
    private static FormView newPayer() {
        ListView list = Host.openList("sitbs_welfarepayer");
        list.invokeOperation("new");
        return list.getChildren().get(0);
    }

    /**
     * Fills number WP1, the org, law entity L1, country 1000001 and the place; the confirm box
     * detail is built from the last three.
     */
    private void fill(FormView card) {
        card.getModel().setValue("number", "WP1");
        card.getModel().setValue("org", org);
        card.getModel().setValue("lawentity", l1);
        card.getModel().setValue("country", 1000001L);
        card.getModel().setValue("placeofwelfare", place);
    }

    /**
     * Keys of the rows the picker event's lookup returns, in lookup order, so the list comparisons
     * also check the order.
     */
    private static List<Object> pks(BeforeF7SelectEvent e) {
        return Host.lookupRows(e).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void pickersAreFilteredAndLawEntityFollowsTheSetting() {
        FormView card = newPayer();
        // With no country on the card, the place picker is cancelled with a tip instead of
        // opening.
        assertTrue(Host.f7(card, "placeofwelfare", -1).isCancel());
        assertEquals(List.of("请先维护国家/地区。"), card.getNotifications("tip"));
        // L1 and L2 are offered even before a country is set.
        assertEquals(List.of(l1, l2), pks(Host.f7(card, "lawentity", -1)));
        card.getModel().setValue("country", 1000001L);
        assertEquals(List.of(place), pks(Host.f7(card, "placeofwelfare", -1)));
        // Law entity stays optional until isrellawentity is saved as true for sitbs. The card
        // already open is not re-checked, so a new card is opened to see the change.
        assertEquals(false, card.isMustInput("lawentity"));

        save("bos_appparameter", "app", "sitbs", "name", "isrellawentity", "value", "true");
        assertTrue(newPayer().isMustInput("lawentity"));

        // WP2 now holds L1, and its own card still lists L1 and L2.
        FormView saved = Host.openEdit("sitbs_welfarepayer", save("sitbs_welfarepayer", "number", "WP2", "lawentity", l1).getPkValue());
        assertEquals(List.of(l1, l2), pks(Host.f7(saved, "lawentity", -1)));
    }

    @Test
    void saveAsksToConfirmLawEntityCountryAndPlace() {
        save("bos_appparameter", "app", "sitbs", "name", "isrellawentity", "value", "true");
        FormView card = newPayer();
        fill(card);
        // The first save stops at the confirm box, so only WP0 is stored.
        card.invokeOperation("save");
        assertEquals(1, Store.query("sitbs_welfarepayer").size());
        assertEquals("请确认所选法定实体、国家/地区、参保地是否匹配无误", card.getMessageBox()[0]);
        // Expects the law entity name, the country shown as C001 and the place name, separated by
        // a literal backslash-r-backslash-n, since the Java literal escapes the backslashes.
        assertEquals("法定实体：L1\\r\\n国家/地区：C001\\r\\n参保地：深圳", card.getMessageBoxDetail());
        // Answering Yes completes the save and clears the box.
        Host.answer(card, MessageBoxResult.Yes);
        assertEquals(2, Store.query("sitbs_welfarepayer").size());
        assertNull(card.getMessageBox());
    }

    @Test
    void saveAndRelateOpensTheRelationPageInTheList() {
        FormView card = newPayer();
        fill(card);
        card.invokeOperation("saveref");
        // Without the add right on sitbs_coanddimref, saveref only tips.
        assertEquals(List.of("当前用户不具有参保单位-参保标准关联关系的新增权限，请联系管理员。"), card.getNotifications("tip"));
        // Once this permission item is granted, saveref saves and closes the card, and opens the
        // relation page as the list's second child, after the card.
        grant("sitbs_coanddimref", "47156aff000000ac");
        card.invokeOperation("saveref");
        Object saved = card.getModel().getDataEntity().getPkValue();
        assertTrue(card.isClosed());
        FormView relation = card.getParentView().getChildren().get(1);
        // The relation page gets pageType addNew, the card's org key as the string orgId, and the
        // new payer as its welfarepayer.
        assertEquals("addNew", relation.getFormShowParameter().getCustomParam("pageType"));
        assertEquals(String.valueOf(org), relation.getFormShowParameter().getCustomParam("orgId"));
        assertEquals(saved, relation.getModel().getDataEntity().getLong("welfarepayer.id"));
    }
}
