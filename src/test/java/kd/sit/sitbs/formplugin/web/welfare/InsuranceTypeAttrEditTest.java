/*
 * Checks the insurance property card sitbs_insuranceprop. A card opened with no key starts with
 * country 1000001. Data precision is shown and required only while data type 1010 is picked, and
 * changing the type clears it. A card made by new from a list opened under app sinsur_sg_id takes
 * country 1000002.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.country;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.countryApp;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

class InsuranceTypeAttrEditTest {

    @Test
    void dataTypeDecidesThePrecisionField() {
        Store.clear();
        country(1000001L, "001");
        save("sitbp_datatype", "id", 1010L, "name", "数值");
        save("sitbp_datatype", "id", 1020L, "name", "金额");
        Object p2 = save("sitbp_dataprecision", "name", "2").getPkValue();
        BillView card = Host.openEdit("sitbs_insuranceprop", null);
        assertEquals(1000001L, card.getModel().getDataEntity().getLong("country.id"));
        // A new card has no data type yet, so precision starts hidden.
        assertFalse(card.isVisible("dataprecision"));

        card.getModel().setValue("datatype", 1010L);
        assertTrue(card.isVisible("dataprecision"));
        assertTrue(card.isMustInput("dataprecision"));
        card.getModel().setValue("dataprecision", p2);
        // Switching to 1020 must clear the precision set under 1010, hide the field and drop the
        // required flag.
        card.getModel().setValue("datatype", 1020L);
        assertNull(card.getModel().getValue("dataprecision"));
        assertFalse(card.isVisible("dataprecision"));
        assertFalse(card.isMustInput("dataprecision"));

        // The second country and its app are saved only now, so when the first card opened,
        // country 1000001 was the only country stored.
        country(1000002L, "065");
        countryApp("sinsur_sg", 1000002L);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_insuranceprop");
        p.setAppId("sinsur_sg_id");
        ListView list = (ListView) Host.open(p);
        // The card opened by new is the list's first child; its country must be 1000002, the
        // country bound to the app.
        list.invokeOperation("new");
        assertEquals(1000002L, list.getChildren().get(0).getModel().getDataEntity().getLong("country.id"));
    }
}
