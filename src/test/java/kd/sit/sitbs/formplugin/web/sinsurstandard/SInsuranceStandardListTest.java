/*
 * Checks the social insurance standard list form against four standards kept in the in-memory
 * Store. The picker path calls beforeSinSurStdF7Select on a list parameter before Host.open, so
 * the place, date and org filter it sets is in place when the list loads. History mode, the
 * all-company reference child and the import child are driven through list operations and child
 * views. Every test relies on setUp rebuilding the same four rows.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class SInsuranceStandardListTest {

    @BeforeEach
    void setUp() throws Exception {
        Store.clear();
        // S1 matches the payer on place 91, date and org 100, while S2, S3 and S4 each differ in
        // exactly one of those three, so each excluded row proves one condition.
        std("S1", 91, "2024-01-01", 100);
        std("S2", 92, "2024-01-01", 100);
        std("S3", 91, "2025-01-01", 100);
        std("S4", 91, "2024-01-01", 200);
    }

    /**
     * Place and org are stored as plain ids, not as loaded references.
     */
    static void std(String number, long place, String firstBsed, long org) throws Exception {
        DynamicObject o = Store.newObject("sitbs_sinsurstd");
        o.set("number", number);
        o.set("insurarea", place);
        o.set("firstbsed", HRDateTimeUtils.parseDate(firstBsed));
        o.set("createorg", org);
        Store.save(o);
    }

    /**
     * Keeps the list's row order, so assertions compare ordered lists.
     */
    static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    static ListView open(boolean lookUp, String bsed) throws Exception {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_sinsurstd");
        p.setLookUp(lookUp);
        DynamicObject payer = Store.newObject("sitbs_welfarepayer");
        payer.set("placeofwelfare", Store.loadReference("sitbs_placeofwelfare", 91L));
        // The filter is built from the payer's place, a fixed date of 2024-03-01 and org "100"
        // before the list opens.
        SInsuranceStandardList.beforeSinSurStdF7Select(payer, HRDateTimeUtils.parseDate("2024-03-01"), "100", p);
        // bsed is added after the filter call, so only the list plugin reads it, at open time.
        if (bsed != null) {
            p.setCustomParam("bsed", bsed);
        }
        return (ListView) Host.open(p);
    }

    @Test
    void pickerOffersStandardsOfThePayersPlaceDateAndOrg() throws Exception {
        // Lookup without bsed leaves only S1: S2 fails on place, S3's 2025-01-01 is after
        // 2024-03-01, and S4 has org 200.
        assertEquals(Arrays.asList("S1"), numbers(open(true, null)));
        // With bsed, S3 joins despite its later date, while S2 and S4 stay out on place and org.
        assertEquals(Arrays.asList("S1", "S3"), numbers(open(true, "2024/03/01")));
        // Outside lookup mode the filter has no effect and all four rows show.
        assertEquals(4, open(false, null).getRows().size());
    }

    @Test
    void historyListDropsTheDescriptionColumn() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_sinsurstd");
        p.setCustomParam("option", "showhisversion");
        ListView his = (ListView) Host.open(p);
        assertFalse(his.getColumns().stream().anyMatch(c -> "description".equals(c.getListFieldKey())));
        assertFalse(his.isVisible("insertdatabtn"));
        // The normal list keeps description at column 5, so dropping it is tied to the
        // showhisversion option.
        assertEquals("description", Host.openList("sitbs_sinsurstd").getColumns().get(5).getListFieldKey());
    }

    @Test
    void allCompanyReferencesOpenInTheirOwnTab() {
        ListView list = Host.openList("sitbs_sinsurstd");
        list.invokeOperation("showallcoref");
        ListShowParameter p = list.getChildren().get(0).getFormShowParameter();
        assertEquals("sitbs_coanddimref", p.getBillFormId());
        // The child's page id is the parent page id plus a fixed suffix.
        assertEquals(list.getPageId() + "sitbs_coanddimreflocalsession", p.getPageId());
        assertEquals("1", p.getCustomParam("currentversion"));
    }

    @Test
    void importOpensTheImportFormAndRefreshesAfter() throws Exception {
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId("sitbs_sinsurstd");
        lp.setCheckRightAppId("sitbs");
        ListView list = (ListView) Host.open(lp);
        // The list's CheckRightAppId is passed on to the import form, which targets
        // sitbs_sinsurstdmd rather than the list's own form id.
        list.invokeOperation("donothing_importdata");
        FormView importer = list.getChildren().get(0);
        FormShowParameter p = importer.getFormShowParameter();
        assertEquals("sitbs_sinsurstdhisimport", p.getFormId());
        assertEquals("sitbs", p.getCustomParam("CheckRightAppId"));
        assertEquals("sitbs_sinsurstdmd", p.getCustomParam("BillFormId"));
        assertEquals("kd.sit.sitbs.formplugin.web.sinsurstandard.imported.SInsuranceStandardBatchImportPlugin",
                p.getCustomParam("ImportPlugin"));
        // S5 is saved while the importer is open, and closing it must refresh the list from 4 to 5
        // rows.
        std("S5", 91, "2024-01-01", 100);
        importer.close();
        assertEquals(5, list.getRows().size());
    }
}
