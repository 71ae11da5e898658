/*
 * Tests the multi-view scheme list: opening schemes by hyperlink or double click, the preview
 * button and the preview page, clearcache, the one-scheme-per-country audit check, and delete. It
 * reuses page and scheme from CombinePageCfgEditTest. setUp clears the store and the shared cache,
 * then saves a header page and two submitted schemes of country 1000001 with one main card each.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import static kd.sit.sitbs.formplugin.web.multiview.CombinePageCfgEditTest.CFG;
import static kd.sit.sitbs.formplugin.web.multiview.CombinePageCfgEditTest.page;
import static kd.sit.sitbs.formplugin.web.multiview.CombinePageCfgEditTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;

class CombinePageCfgListPluginTest {
    /**
     * The field holds the single cache instance, so values seen here are the ones the list plugin
     * reads and clears.
     */
    private final CombinePageCfgCacheService cache = CombinePageCfgCacheService.getInstance();
    private Object top;
    private Object cn;
    private Object cn2;

    @BeforeEach
    void setUp() {
        Store.clear();
        cache.clearCache();
        top = page("hdr01", 1000001L, "1");
        cn = scheme(1000001L, "B", top, null, page("P1", 1000001L, "2"));
        cn2 = scheme(1000001L, "B", top, null, page("P2", 1000001L, "2"));
    }

    @Test
    void linkAndDoubleClickOpenTheSchemeReadOnly() {
        ListView list = Host.openList(CFG);
        // Both events come back cancelled because the plugin opens the scheme itself as a child in
        // view status; the caption carries the scheme name CN.
        assertTrue(Host.hyperLink(list, "name", cn).isCancel());
        assertTrue(Host.doubleClick(list, cn2).isCancel());
        for (FormView opened : list.getChildren()) {
            BaseShowParameter p = opened.getFormShowParameter();
            assertEquals("多视图方案 - CN", p.getCaption());
            assertEquals(OperationStatus.VIEW, p.getStatus());
            assertEquals(CFG, p.getFormId());
        }
        // The second child is the one opened by the double click, so it holds the key of cn2.
        assertEquals(cn2, ((BaseShowParameter) list.getChildren().get(1).getFormShowParameter()).getPkId());
    }

    @Test
    void previewNeedsExactlyOneScheme() {
        ListView list = Host.openList(CFG);
        // With nothing selected, preview posts a tip; with two schemes selected it posts an error;
        // only a single selection opens the preview page.
        Host.itemClick(list, "toolbar", "preview", null);
        assertEquals(List.of("请选择要执行的数据。"), list.getNotifications("tip"));
        list.select(cn, cn2);
        Host.itemClick(list, "toolbar", "preview", null);
        assertEquals(List.of("只能选取一个视图方案进行预览。"), list.getNotifications("error"));
        list.select(cn);
        Host.itemClick(list, "toolbar", "preview", null);
        FormShowParameter p = list.getChildren().get(0).getFormShowParameter();
        assertEquals("sitbs_pagepreview", p.getFormId());
        // The list passes the key as a string in the id parameter.
        assertEquals(String.valueOf(cn), p.getCustomParam("id"));
    }

    @Test
    void previewShowsTheCardsAndTheHeaderPage() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbs_pagepreview");
        p.setCustomParam("id", String.valueOf(cn));
        FormView preview = Host.open(p);
        // The first custom control meta is dynpanelap, and its first item is the main card P1.
        Map<String, Object> panel = preview.getCustomControlMetas().get(0);
        assertEquals("dynpanelap", panel.get("id"));
        assertEquals("P1", ((List<Map<String, Object>>) panel.get("items")).get(0).get("id"));
        FormShowParameter header = preview.getChildren().get(0).getFormShowParameter();
        assertEquals("sitbs_previewtoppage", header.getFormId());
        // The header page opens inside a container whose key is the number of the header page,
        // hdr01.
        assertEquals("hdr01", header.getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, header.getOpenStyle().getShowType());
    }

    @Test
    void clearCacheReadsSchemesAgain() {
        // getCfg fills the cache before the row is deleted straight from the store, leaving a
        // cached entry for a scheme that no longer exists.
        cache.getCfg((Long) cn);
        Store.delete(CFG, List.of(cn));
        ListView list = Host.openList(CFG);
        Host.itemClick(list, "toolbar", "clearcache", null);
        assertEquals(List.of("操作成功。"), list.getNotifications("success"));
        // After clearcache reports success, getCfg reads the store again and finds nothing for cn.
        assertNull(cache.getCfg((Long) cn));
    }

    @Test
    void auditOfTwoSchemesOfOneCountryIsRefused() {
        ListView list = Host.openList(CFG);
        list.select(cn, cn2);
        // Selecting two schemes of one country fails the whole audit with one error, while
        // auditing cn alone succeeds.
        assertFalse(list.invokeOperation("audit").isSuccess());
        assertEquals(List.of("所选数据中包含相同国家/地区归属，请选择其中之一进行操作。"), list.getNotifications("error"));
        list.select(cn);
        assertTrue(list.invokeOperation("audit").isSuccess());
    }

    @Test
    void deleteDropsTheSchemeFromTheCache() {
        cache.getCfg((Long) cn);
        ListView list = Host.openList(CFG);
        list.select(cn);
        list.invokeOperation("delete");
        // Deleting through the list removes the cached entry as well, and cn2 is the one row left.
        assertNull(cache.getCfg((Long) cn));
        assertEquals(1, list.getRows().size());
    }
}
