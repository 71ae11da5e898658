/*
 * Exercises the multi-view scheme edit form. A scheme belongs to one country and has a header
 * card, main card rows, optional tab rows and side-bar rows, all pointing at registered pages.
 * setUp clears the store and the CombinePageCfgCacheService cache, seeds two countries, and
 * registers four enabled, audited pages of country 1000001 with areas 2, 2, 3 and 1. page and
 * scheme are static because the list plugin test reuses them.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;

class CombinePageCfgEditTest {
    static final String CFG = "sitbs_combinepagecfg";
    private Object p1;
    private Object p2;
    private Object top;

    @BeforeEach
    void setUp() {
        Store.clear();
        // The cache service is a single instance shared by all tests, so it is cleared here as
        // well as the store.
        CombinePageCfgCacheService.getInstance().clearCache();
        for (long id = 1000001L; id <= 1000002L; id++) {
            DynamicObject c = Store.newObject("bd_country");
            c.set("id", id);
            Store.save(c);
        }
        p1 = page("P1", 1000001L, "2");
        p2 = page("P2", 1000001L, "2");
        page("P3", 1000001L, "3");
        top = page("hdr01", 1000001L, "1");
    }

    /**
     * Pages of area "2" are the ones the main card picker offers, so P3, with area 3, and the
     * header page hdr01, with area 1, are never listed there.
     */
    static Object page(String number, long country, String area) {
        DynamicObject p = Store.newObject("sitbs_pagereg");
        p.set("number", number);
        p.set("belongcountry", country);
        p.set("area", area);
        p.set("enable", "1");
        p.set("status", "C");
        return Store.save(p).getPkValue();
    }

    /** A scheme of the country with a header card and these main cards (and one tab and side-bar card when tab is set). */
    static Object scheme(long country, String status, Object top, Object tab, Object... mains) {
        DynamicObject s = Store.newObject(CFG);
        s.set("name", "CN");
        s.set("belongcountry", country);
        s.set("status", status);
        s.set("toppage", top);
        for (Object main : mains) {
            s.getDynamicObjectCollection("mainentry").addNew().set("mainpagereg", main);
        }
        // A side-bar row holding the header page is added in every case; only the tab row depends
        // on tab.
        s.getDynamicObjectCollection("siderentry").addNew().set("siderpagereg", top);
        if (tab != null) {
            s.getDynamicObjectCollection("tabentry").addNew().set("tabpagereg", tab);
        }
        return Store.save(s).getPkValue();
    }

    private static List<String> numbers(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void mainCardsArePickedFromRegisteredCardsOfTheCountry() {
        BillView edit = Host.openEdit(CFG, null);
        // Clicking mainnew before a country is chosen posts an error and opens nothing.
        Host.itemClick(edit, "maintoolbar", "mainnew", null);
        assertEquals(List.of("请先选择国家/地区归属。"), edit.getNotifications("error"));
        edit.getModel().setValue("belongcountry", 1000001L);
        Host.itemClick(edit, "maintoolbar", "mainnew", null);
        ListView cards = (ListView) edit.getChildren().get(0);
        assertEquals("主页卡片列表", cards.getFormShowParameter().getCaption());
        // The picker lists only the country's area-2 pages, and the two selected ones are returned
        // into mainentry in order.
        assertEquals(List.of("P1", "P2"), numbers(cards.getRows(), "number"));
        cards.select(p1, p2);
        cards.returnDataToParent(cards.getSelectedRows());
        cards.close();
        assertEquals(List.of("P1", "P2"), numbers(edit.getModel().getEntryEntity("mainentry"), "mainpagereg.number"));
        Host.itemClick(edit, "maintoolbar", "mainnew", null);
        // The first picker is still a child at index 0, and the new one at index 1 is empty
        // because both cards are already in the scheme.
        assertTrue(((ListView) edit.getChildren().get(1)).getRows().isEmpty());
    }

    @Test
    void countryChangeRemovesCardsOfTheOldCountry() {
        Object other = page("P9", 1000002L, "2");
        // The scheme holds two cards of 1000001 and P9 of 1000002; switching to 1000002 keeps only
        // P9 and clears the header card.
        BillView edit = Host.openEdit(CFG, scheme(1000001L, "A", top, null, p1, p2, other));
        edit.getModel().setValue("belongcountry", 1000002L);
        assertEquals(List.of("P9"), numbers(edit.getModel().getEntryEntity("mainentry"), "mainpagereg.number"));
        assertNull(edit.getModel().getValue("toppage"));
    }

    @Test
    void sideBarCardsNeedSideBarTabs() {
        // The tab row p1 is what makes the side-bar panel visible; deleting that only tab row also
        // empties the side-bar rows and hides the panel.
        BillView edit = Host.openEdit(CFG, scheme(1000001L, "A", top, p1, p1));
        assertTrue(edit.isVisible("siderpagepanel"));
        ((EntryGrid) edit.getControl("tabentry")).selectRows(0);
        Host.itemClick(edit, "tabtoolbar", "tabdel", "tabdel");
        assertTrue(edit.getModel().getEntryEntity("tabentry").isEmpty());
        assertTrue(edit.getModel().getEntryEntity("siderentry").isEmpty());
        assertFalse(edit.isVisible("siderpagepanel"));
    }

    @Test
    void saveNeedsMainCardsAndAuditNeedsAFreeCountry() {
        BillView edit = Host.openEdit(CFG, null);
        edit.getModel().setValue("belongcountry", 1000001L);
        // A scheme with no main card rows is refused on save with a single error.
        assertFalse(edit.invokeOperation("save").isSuccess());
        assertEquals(List.of("主页卡片数量不能为空。"), edit.getNotifications("error"));
        // With an audited scheme of 1000001 in place, auditing a submitted scheme of the same
        // country fails, while auditing a draft in status A succeeds.
        scheme(1000001L, "C", top, null, p1);
        BillView submitted = Host.openEdit(CFG, scheme(1000001L, "B", top, null, p2));
        assertFalse(submitted.invokeOperation("audit").isSuccess());
        assertEquals(List.of("存在已审核，已启用且国家/地区归属相同的多视图方案。"), submitted.getNotifications("error"));
        BillView draft = Host.openEdit(CFG, scheme(1000001L, "A", top, null, p2));
        assertTrue(draft.invokeOperation("audit").isSuccess());
    }

    @Test
    void saveRefreshesTheCacheAndShowsTheSchemeReadOnly() {
        Object id = scheme(1000001L, "A", top, p1, p1);
        CombinePageCfgCacheService cache = CombinePageCfgCacheService.getInstance();
        // The cached page JSON has no P2 before the edit.
        assertFalse(cache.getCfg((Long) id).get("PageJson").toString().contains("P2"));
        BillView edit = Host.openEdit(CFG, id);
        assertTrue(edit.isVisible("bar_submit"));
        assertFalse(edit.isVisible("bar_audit"));
        edit.getModel().createNewEntryRow("mainentry");
        // Row index 1 is the new row, since the scheme already holds p1 at row 0.
        edit.getModel().setValue("mainpagereg", p2, 1);
        edit.invokeOperation("save");
        // The cache reflects the save at once, and the form returns to view status with no pending
        // changes.
        assertTrue(cache.getCfg((Long) id).get("PageJson").toString().contains("P2"));
        assertEquals(OperationStatus.VIEW, edit.getStatus());
        assertFalse(edit.getModel().getDataChanged());
        edit.invokeOperation("submit");
        // Submit is shown only before submitting and audit only after, and both are hidden once
        // audited.
        assertFalse(edit.isVisible("bar_submit"));
        assertTrue(edit.isVisible("bar_audit"));
        edit.invokeOperation("audit");
        assertFalse(edit.isVisible("bar_audit"));
    }

    @Test
    void previewOpensThePreviewOfTheScheme() {
        Object id = scheme(1000001L, "A", top, null, p1);
        BillView edit = Host.openEdit(CFG, id);
        Host.itemClick(edit, "maintoolbar", "preview", null);
        FormView preview = edit.getChildren().get(0);
        FormShowParameter p = preview.getFormShowParameter();
        assertEquals("sitbs_pagepreview", p.getFormId());
        // The edit form passes the scheme key itself as the id parameter, whereas the list passes
        // it as a string.
        assertEquals(id, p.getCustomParam("id"));
    }
}
