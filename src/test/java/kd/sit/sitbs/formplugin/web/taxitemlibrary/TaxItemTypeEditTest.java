package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.CN;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.SG;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.open;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.common.util.GlobalParam;

class TaxItemTypeEditTest {

    @BeforeEach
    void setUp() {
        TaxItemSeed.countries();
        save("sitbs_taxitemtype", 1L, "number", "A", "name", "A", "country", SG, "longnumber", "A.B.C", "level", 3);
        save("sitbs_taxitemtype", 2L, "number", "B", "name", "B", "country", SG, "parent", 1L, "longnumber", "A.B.C.D.E.F.G.H", "level", 8);
        save("sitbs_taxitemtype", 3L, "number", "G", "name", "G", "longnumber", "G", "level", 1);
    }

    private static FormView openNew(String id, String countryId, String app) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_taxitemtype");
        p.setCustomParam("id", id);
        p.setCustomParam("countryId", countryId);
        p.setCheckRightAppId(app);
        return Host.open(p);
    }

    @Test
    void newCategoryTakesTreeContextAndParentPickerItsCountry() {
        FormView view = openNew("1", String.valueOf(SG), "sitbs");
        assertEquals("1", view.getModel().getValue("countrytype"));
        assertEquals(1L, view.getModel().getDataEntity().getLong("parent.id"));
        assertTrue(view.isVisible("country") && view.isVisible("parent"));
        assertFalse(view.isVisible("countrytype") || view.isEnabled("country"));
        assertFalse(view.getModel().getDataChanged());
        assertEquals(List.of(1L, 2L), Host.lookupRows(Host.f7(view, "parent", -1)).stream().map(r -> r.getPkValue())
                .collect(Collectors.toList()));

        view = openNew("999", "999", "sitbs");
        assertEquals("0", view.getModel().getValue("countrytype"));
        assertTrue(view.isVisible("countrytype"));
        assertFalse(openNew("5", String.valueOf(CN), "sitbs").isVisible("parent"));
        FormView itc = openNew("1", String.valueOf(SG), "itc");
        assertFalse(itc.isVisible("country") || itc.isVisible("countrytype") || itc.isVisible("parent"));
    }

    @Test
    void saveChecksDotsAndLevels() {
        FormView view = openNew("1", String.valueOf(SG), "sitbs");
        view.getModel().setValue("number", "X.1");
        view.getModel().setValue("name", "X");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("编码或名称不允许含有字符\".\"。"), view.getNotifications("error"));

        FormView edit = open("sitbs_taxitemtype", 1L, OperationStatus.EDIT, "sitbs");
        edit.getModel().setValue("level", 5);
        assertFalse(edit.invokeOperation("save").isSuccess());
        assertEquals(List.of("个税项目类别层级超过限制，不允许变更操作。"), edit.getNotifications("error"));
        edit.getModel().setValue("level", 10);
        edit.invokeOperation("save");
        assertEquals("个税项目类别层级超过限制，不允许新增操作。", edit.getNotifications("error").get(1));

        edit.getModel().setValue("level", 4);
        assertTrue(edit.invokeOperation("save").isSuccess());
        assertEquals(List.of(4, 9), ((List<?>) GlobalParam.get("allNodes")).stream()
                .map(o -> ((kd.bos.dataentity.entity.DynamicObject) o).getInt("level")).collect(Collectors.toList()));
    }

    @Test
    void closingReturnsTheCategory() {
        FormView view = open("sitbs_taxitemtype", 3L, OperationStatus.VIEW, "sitbs");
        assertTrue(view.isVisible("btnclose"));
        view.close();
        assertEquals(Map.of("id", 3L, "name", "G"), view.getReturnData());
    }

    @Test
    void calResultToolbarIsReadOnlyInView() {
        FormView view = open("sitbs_taxcalresult", null, OperationStatus.VIEW, "sitbs");
        assertFalse(view.isVisible("bar_new") || view.isVisible("bar_modify") || view.isVisible("bar_disable"));
        view = open("sitbs_taxcalresult", null, OperationStatus.EDIT, "sitbs");
        assertTrue(view.isVisible("bar_new") && view.isVisible("bar_modify"));
    }
}
