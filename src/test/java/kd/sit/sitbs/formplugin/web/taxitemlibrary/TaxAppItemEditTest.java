/*
 * Checks how the tax item edit form behaves when opened under the country app "itc", which the
 * seed links to China, compared with the base app "sitbs". Every test starts from
 * TaxItemSeed.countries(), saves records with TaxItemSeed.save and opens forms with
 * TaxItemSeed.open, passing the app whose rights are checked. The tests cover the locking of
 * general items inside a country app, pinning a new item to the app's country, and how the tax
 * calculation type and item type switch other fields.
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.common.enums.TaxItemTypeEnums;

class TaxAppItemEditTest {

    @BeforeEach
    void setUp() {
        // Resets the store and re-seeds countries, apps and app-country links before each test,
        // since every test below depends on the itc-to-China link.
        TaxItemSeed.countries();
    }

    @Test
    void generalItemIsReadOnlyInCountryApp() {
        // Item 1 is general (countrytype "0") while item 2 is specified for China and disabled
        // ("0"), so the two land on opposite sides of the itc lock.
        save("sitbs_taxitem", 1L, "number", "G1", "countrytype", "0", "enable", "1", "datatype", SitDataTypeEnum.AMOUNT.getId());
        save("sitbs_taxitem", 2L, "number", "S1", "countrytype", "1", "country", CN, "enable", "0",
                "datatype", SitDataTypeEnum.AMOUNT.getId());
        FormView general = open("sitbs_taxitem", 1L, OperationStatus.VIEW, "itc");
        assertFalse(general.isEnabled("fs_baseinfo") || general.isEnabled("fs_datatype"));
        assertFalse(general.isVisible("bar_save") || general.isVisible("bar_modify") || general.isVisible("btn_enable"));
        assertFalse(general.isEnabled("number") || general.isEnabled("country"));
        // Locking a general item on open must not mark the model as changed.
        assertFalse(general.getModel().getDataChanged());

        FormView specified = open("sitbs_taxitem", 2L, OperationStatus.VIEW, "itc");
        assertTrue(specified.isEnabled("fs_baseinfo") && specified.isVisible("bar_save") && specified.isEnabled("number"));
        assertTrue(specified.isVisible("caltaxtype") && specified.isVisible("currency") && specified.isVisible("splitalgo"));
        // 101 is the currency the seed gives China, so an item specified for China shows its
        // country's currency.
        assertEquals(101L, specified.getModel().getDataEntity().getLong("currency.id"));
    }

    @Test
    void newItemIsPinnedToTheAppCountry() {
        // A null key with ADDNEW creates a new item; under itc the country is filled with China,
        // countrytype is set to "1", and both fields are locked or hidden.
        FormView view = open("sitbs_taxitem", null, OperationStatus.ADDNEW, "itc");
        assertEquals(CN, view.getModel().getDataEntity().getLong("country.id"));
        assertEquals("1", view.getModel().getValue("countrytype"));
        assertFalse(view.isVisible("countrytype") || view.isEnabled("country"));
        assertTrue(view.isMustInput("country") && view.isVisible("caltaxtype"));

        // Once the grant limits the country permission to Singapore, the user has no rights on
        // China, so the itc form cannot fill the country, reports an error and leaves country
        // empty but still required.
        TaxItemSeed.grant(COUNTRY_PERM, SG);
        view = open("sitbs_taxitem", null, OperationStatus.ADDNEW, "itc");
        assertEquals(List.of("无当前国家/地区业务数据权限，请联系管理员。"), view.getNotifications("error"));
        assertNull(view.getModel().getValue("country"));
        assertTrue(view.isMustInput("country"));
    }

    @Test
    void calTaxTypeAndItemTypeDriveOtherFields() {
        // The type records are saved so the values set below resolve; 99 and 5 stand for any
        // calculation type or item type other than the named enum ones.
        save("sitbp_caltaxtype", CalTaxTypeEnum.RETURN.getId());
        save("sitbp_caltaxtype", 99L);
        save("sitbs_taxitemtype", TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId());
        save("sitbs_taxitemtype", 5L);
        save("sitbp_datatype", SitDataTypeEnum.AMOUNT.getId());
        FormView view = open("sitbs_taxitem", null, OperationStatus.ADDNEW, "sitbs");
        view.getModel().setValue("country", CN);
        // The RETURN calculation type shows incomeitem, makes it required and defaults it to "0";
        // switching to type 99 clears and hides it again.
        view.getModel().setValue("caltaxtype", CalTaxTypeEnum.RETURN.getId());
        assertEquals("0", view.getModel().getValue("incomeitem"));
        assertTrue(view.isVisible("incomeitem") && view.isMustInput("incomeitem"));
        view.getModel().setValue("caltaxtype", 99L);
        assertNull(view.getModel().getValue("incomeitem"));
        assertFalse(view.isVisible("incomeitem"));

        // The special additional deduction item type forces data type AMOUNT and disables
        // splitalgo, datatype and dataround; switching to type 5 enables them again.
        view.getModel().setValue("taxitemtype", TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId());
        assertEquals(SitDataTypeEnum.AMOUNT.getId(), view.getModel().getDataEntity().getLong("datatype.id"));
        assertFalse(view.isEnabled("splitalgo") || view.isEnabled("datatype") || view.isEnabled("dataround"));
        view.getModel().setValue("taxitemtype", 5L);
        assertTrue(view.isEnabled("splitalgo") && view.isEnabled("datatype"));

        // The item is saved without a data type, so opening it in EDIT must fill in AMOUNT without
        // leaving the model marked as changed.
        save("sitbs_taxitem", 3L, "number", "D1", "countrytype", "0", "taxitemtype", TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId());
        FormView deduction = open("sitbs_taxitem", 3L, OperationStatus.EDIT, "sitbs");
        assertEquals(SitDataTypeEnum.AMOUNT.getId(), deduction.getModel().getDataEntity().getLong("datatype.id"));
        assertFalse(deduction.getModel().getDataChanged());
    }
}
