/*
 * Tests the tax item edit form under the base app "sitbs". It covers orgs taken from the list that
 * opens the form, lookups filtered by country permission and data type, and fields shown or filled
 * by data type and country. It also covers the lock on items already used in tax tasks and the tax
 * category rules on save and submit. setUp seeds China and Singapore, three categories, two income
 * items A and B that share category SALARY, and one data type record per SitDataTypeEnum value.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.CN;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.COUNTRY_PERM;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.SG;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.open;
import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.common.enums.DataPrecisionEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.common.enums.TaxItemTypeEnums;
import kd.sit.sitbs.common.taxitemlibrary.TaxItemLibraryConstants;

class TaxItemEditTest {
    /**
     * Id of China category C1, the category the rules below treat as the normal salary category.
     */
    private static final long SALARY = 1010L;

    @BeforeEach
    void setUp() {
        TaxItemSeed.countries();
        save("sitbs_taxcategory", SALARY, "number", "C1", "country", CN, "enable", "1", "status", "C");
        save("sitbs_taxcategory", 2L, "number", "C2", "country", SG, "enable", "1", "status", "C");
        // Category 3 belongs to China but has status "A", so the category lookup leaves it out and
        // returns only SALARY.
        save("sitbs_taxcategory", 3L, "number", "C3", "country", CN, "enable", "1", "status", "A");
        save("sitbs_taxitem", 1L, "number", "A", "incomeitem", "1", "taxcategories", List.of(SALARY), "taxitemtype", 5L);
        // Item B is an income item in both SALARY and the Singapore category 2, which trips the
        // one-category rule in taxCategoryRulesOnSave.
        save("sitbs_taxitem", 2L, "number", "B", "incomeitem", "1", "taxcategories", List.of(SALARY, 2L), "taxitemtype", 5L,
                "countrytype", "1", "country", CN, "datatype", SitDataTypeEnum.AMOUNT.getId());
        // These rows back the datatype lookup, whose size is checked in
        // pickersFollowCountryPermissionAndDataType.
        for (SitDataTypeEnum type : SitDataTypeEnum.values()) {
            save("sitbp_datatype", type.getId());
        }
    }

    /**
     * Resolves the rows an F7 event would offer and returns their primary keys in display order.
     */
    private static List<Object> lookup(BeforeF7SelectEvent e) {
        return Host.lookupRows(e).stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void newItemTakesOrgsOfTheOpeningPage() {
        save("bos_org", 1L);
        // With org 100000 (cu 1) and no control strategy, the new item takes 100000 for createorg,
        // useorg and org, and org is locked.
        save("bos_org", 100000L, "cu", 1L);
        ListView list = Host.openList("sitbs_taxitem");
        list.invokeOperation("new");
        DynamicObject item = list.getChildren().get(0).getModel().getDataEntity();
        assertEquals(List.of(100000L, 100000L, 100000L), List.of(item.getLong("createorg.id"), item.getLong("useorg.id"), item.getLong("org.id")));
        assertFalse(list.getChildren().get(0).isEnabled("org"));

        // Once a control strategy "5" is saved for sitbs_taxitem at org 100000, the next new item
        // gets org 1 (the cu of 100000) and ctrlstrategy "5".
        save("bos_bdctrlstrategy", 7L, "entity", "sitbs_taxitem", "org", 100000L, "ctrlstrategy", "5");
        list.invokeOperation("new");
        FormView view = list.getChildren().get(1);
        assertEquals(1L, view.getModel().getDataEntity().getLong("org.id"));
        assertEquals("5", view.getModel().getValue("ctrlstrategy"));
    }

    @Test
    void pickersFollowCountryPermissionAndDataType() {
        FormView view = open("sitbs_taxitem", null, OperationStatus.ADDNEW, "sitbs");
        view.getModel().setValue("countrytype", "1");
        // With countrytype "1" and no country, the category lookup is cancelled with an error;
        // once China is set, only SALARY is offered and the tree filters equal the list filters.
        assertTrue(Host.f7(view, "taxcategories", -1).isCancel());
        assertEquals(List.of("请先选择指定国家/地区。"), view.getNotifications("error"));
        view.getModel().setValue("country", CN);
        BeforeF7SelectEvent categories = Host.f7(view, "taxcategories", -1);
        assertEquals(List.of(SALARY), lookup(categories));
        ListShowParameter lookup = (ListShowParameter) categories.getFormShowParameter();
        assertEquals(lookup.getListFilterParameter().getQFilters(), lookup.getTreeFilterParameter().getQFilters());

        // The country lookup offers both countries before the grant and only Singapore after it.
        assertEquals(List.of(CN, SG), lookup(Host.f7(view, "country", -1)));
        TaxItemSeed.grant(COUNTRY_PERM, SG);
        assertEquals(List.of(SG), lookup(Host.f7(view, "country", -1)));
        assertEquals(4, lookup(Host.f7(view, "datatype", -1)).size());
    }

    @Test
    void fieldsFollowDataTypeAndCountry() {
        // These records are saved so the defaults chosen by data type and country resolve to real
        // rows.
        save("sitbp_dataprecision", DataPrecisionEnum.SAVE_TWO_PRECISION.getId());
        save("sitbp_dataround", DataRoundEnum.ROUNDING.getId());
        save("sitbp_splitalgo", TaxItemLibraryConstants.NONESPLIT_ID);
        FormView view = open("sitbs_taxitem", null, OperationStatus.ADDNEW, "sitbs");
        // NUMBER defaults to two-place precision and rounding; TEXT then sets length 200, clears
        // rounding and shows only the length field.
        view.getModel().setValue("datatype", SitDataTypeEnum.NUMBER.getId());
        assertEquals(DataPrecisionEnum.SAVE_TWO_PRECISION.getId(), view.getModel().getDataEntity().getLong("dataprecision.id"));
        assertEquals(DataRoundEnum.ROUNDING.getId(), view.getModel().getDataEntity().getLong("dataround.id"));
        view.getModel().setValue("datatype", SitDataTypeEnum.TEXT.getId());
        assertEquals(200, view.getModel().getValue("datalength"));
        assertNull(view.getModel().getValue("dataround"));
        assertTrue(view.isVisible("datalength") && !view.isVisible("dataprecision") && !view.isVisible("dataround"));

        // For a specified AMOUNT item, China gives currency 101, no split and a required
        // calculation type; Singapore gives currency 102, hides calculation type and split, and
        // clears the split algorithm.
        view.getModel().setValue("countrytype", "1");
        view.getModel().setValue("datatype", SitDataTypeEnum.AMOUNT.getId());
        view.getModel().setValue("country", CN);
        assertEquals(101L, view.getModel().getDataEntity().getLong("currency.id"));
        assertEquals(TaxItemLibraryConstants.NONESPLIT_ID, view.getModel().getDataEntity().getLong("splitalgo.id"));
        assertTrue(view.isVisible("caltaxtype") && view.isMustInput("caltaxtype"));
        view.getModel().setValue("country", SG);
        assertEquals(102L, view.getModel().getDataEntity().getLong("currency.id"));
        assertFalse(view.isVisible("caltaxtype") || view.isVisible("splitalgo"));
        assertNull(view.getModel().getValue("splitalgo"));
        // Switching back to general ("0") hides the country field.
        view.getModel().setValue("countrytype", "0");
        assertFalse(view.isVisible("country"));
    }

    @Test
    void layoutOnOpen() {
        // A preset general AMOUNT item opened in EDIT hides modify and country, shows rounding,
        // and hides length and precision.
        save("sitbs_taxitem", 3L, "number", "P", "issyspreset", true, "countrytype", "0",
                "datatype", SitDataTypeEnum.AMOUNT.getId());
        FormView view = open("sitbs_taxitem", 3L, OperationStatus.EDIT, "sitbs");
        assertFalse(view.isVisible("bar_modify") || view.isVisible("country"));
        assertTrue(view.isVisible("dataround"));
        assertFalse(view.isVisible("datalength") || view.isVisible("dataprecision"));
    }

    @Test
    void itemUsedInPastTaxTasksCannotChange() {
        // The snapshot ties item 1 to a past tax task; item 1 is then rewritten as a China item,
        // so an unchanged save passes while a renamed one fails.
        save("itc_taxtasksnapshot", 9L, "taxitem", 1L);
        save("sitbs_taxitem", 1L, "number", "A", "taxitemtype", 5L, "countrytype", "1", "country", CN);
        FormView view = open("sitbs_taxitem", 1L, OperationStatus.EDIT, "sitbs");
        assertTrue(view.invokeOperation("save").isSuccess());
        view.getModel().setValue("name", "Renamed");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("此个税项目已在以往的个税任务中使用，无法更改。"), view.getNotifications("error"));
    }

    @Test
    void taxCategoryRulesOnSave() {
        save("sitbs_taxitemtype", TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId());
        FormView view = open("sitbs_taxitem", 2L, OperationStatus.EDIT, "sitbs");
        // Item B with two categories fails save with a notification plus a field tip asking for a
        // single category.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("每个所得项目只能对应一个个税种类。"), view.getNotifications("error"));
        assertEquals("请选择一个个税种类。", view.getFieldTips().get(view.getFieldTips().size() - 1).getTip());
        // With only SALARY the save still fails, since item A is already SALARY's income item;
        // notifications accumulate, so this message is the second one.
        view.getModel().setValue("taxcategories", List.of(SALARY));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("每个个税种类只能有一个所得项目。", view.getNotifications("error").get(1));

        // Clearing incomeitem and choosing the special deduction type with category 2 fails
        // submit, because such items allow only the normal salary category; switching to SALARY
        // lets submit pass.
        view.getModel().setValue("incomeitem", "0");
        view.getModel().setValue("taxitemtype", TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId());
        view.getModel().setValue("taxcategories", List.of(2L));
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("专项附加扣除项目的个税种类只能是“正常工资薪金所得”。", view.getNotifications("error").get(2));
        view.getModel().setValue("taxcategories", List.of(SALARY));
        assertTrue(view.invokeOperation("submit").isSuccess());

        // A new item with only a number and no item type raises no error notification from these
        // rules.
        FormView untyped = open("sitbs_taxitem", null, OperationStatus.ADDNEW, "sitbs");
        untyped.getModel().setValue("number", "N");
        untyped.invokeOperation("save");
        assertTrue(untyped.getNotifications("error").isEmpty());
    }
}
