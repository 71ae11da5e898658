/*
 * Tests the insurance item card. The tests cover the attribute picker and its country rule, the
 * rule that an attribute is used once per welfare type, and the data type, precision and rounding
 * taken from the chosen attribute. They also check the option set on delete. setUp stores China,
 * two data types, welfare type g1 of China, and three attributes of China: a2 has precision and
 * rounding, and a3 has data type 1020. It also stores one attribute of another country and item I1
 * in g1, which uses a1. The card edits a second stored item, I2, in g1.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.country;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;

class InsuranceItemEditTest {
    private Object a1;
    private Object a2;
    private Object a3;
    private Object i1;
    private BillView card;

    @BeforeEach
    void setUp() {
        Store.clear();
        country(1000001L, "001");
        save("sitbp_datatype", "id", 1010L, "name", "数值");
        save("sitbp_datatype", "id", 1020L, "name", "金额");
        Object g1 = save("sitbs_welfaretype", "name", "养老保险", "country", 1000001L).getPkValue();
        a1 = save("sitbs_insuranceprop", "name", "单位比例", "country", 1000001L, "datatype", 1010L).getPkValue();
        a2 = save("sitbs_insuranceprop", "name", "个人比例", "country", 1000001L, "datatype", 1010L,
                "dataprecision", save("sitbp_dataprecision", "name", "2").getPkValue(),
                "dataround", save("sitbp_dataround", "name", "四舍五入").getPkValue()).getPkValue();
        a3 = save("sitbs_insuranceprop", "name", "单位基数", "country", 1000001L, "datatype", 1020L).getPkValue();
        save("sitbs_insuranceprop", "name", "other", "country", 1000002L);
        i1 = save("sitbs_insuranceitem", "number", "I1", "group", g1, "country", 1000001L, "insurancetypeattr", a1).getPkValue();
        // I2 is saved with no country, yet the card shows China.
        card = Host.openEdit("sitbs_insuranceitem", save("sitbs_insuranceitem", "number", "I2", "group", g1).getPkValue());
    }

    @Test
    void attributePickerLeavesOutAttributesUsedInTheType() {
        assertEquals(1000001L, card.getModel().getDataEntity().getLong("country.id"));
        BeforeF7SelectEvent e = Host.f7(card, "insurancetypeattr", -1);
        // The picker offers a2 and a3: a1 is already used by I1 in the same welfare type, and the
        // attribute of country 1000002 is left out.
        assertEquals(List.of(a2, a3), Host.lookupRows(e).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // Setting a1 directly, without the picker, shows a tip and clears the value.
        card.getModel().setValue("insurancetypeattr", a1);
        assertEquals(List.of("养老保险下已存在险种项目“单位比例”。"), card.getNotifications("tip"));
        assertNull(card.getModel().getValue("insurancetypeattr"));

        // With no country, the picker is cancelled with a second tip.
        card.getModel().setValue("country", null);
        assertTrue(Host.f7(card, "insurancetypeattr", -1).isCancel());
        assertEquals("请先维护国家/地区。", card.getNotifications("tip").get(1));
    }

    @Test
    void savedItemCanTakeItsOwnAttributeAgain() {
        // When I1 itself is edited, a1 counts as its own. All three attributes are offered, and
        // switching back to a1 raises no tip.
        BillView own = Host.openEdit("sitbs_insuranceitem", i1);
        assertEquals(List.of(a1, a2, a3), Host.lookupRows(Host.f7(own, "insurancetypeattr", -1)).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        own.getModel().setValue("insurancetypeattr", a2);
        own.getModel().setValue("insurancetypeattr", a1);
        assertEquals(List.of(), own.getNotifications("tip"));
        assertEquals(a1, own.getModel().getDataEntity().get("insurancetypeattr.id"));
    }

    @Test
    void attributeSetsTypePrecisionAndRounding() {
        // a2 copies data type 1010 and its precision and rounding, and the precision field becomes
        // visible and mandatory.
        card.getModel().setValue("insurancetypeattr", a2);
        DynamicObject item = card.getModel().getDataEntity();
        assertEquals(1010L, item.getLong("datatype.id"));
        assertEquals("2", item.getString("dataprecision.name"));
        assertEquals("四舍五入", item.getString("dataround.name"));
        assertTrue(card.isVisible("dataprecision"));
        assertTrue(card.isMustInput("dataprecision"));

        // a3 has data type 1020, for which precision is hidden and not required. Clearing the
        // attribute clears data type and rounding on the same data entity read above.
        card.getModel().setValue("insurancetypeattr", a3);
        assertFalse(card.isVisible("dataprecision"));
        assertFalse(card.isMustInput("dataprecision"));
        card.getModel().setValue("insurancetypeattr", null);
        assertNull(item.get("datatype"));
        assertNull(item.get("dataround"));
    }

    @Test
    void deleteIgnoresReferencesOfCalculationTables() {
        // Fires beforeDoOperation on the card's plugins with a delete operation. The
        // ignorerefentityids option is then expected to list these four entity ids,
        // comma-separated.
        FormOperate delete = new FormOperate("delete", "delete", null, card);
        card.fire((IFormPlugin p) -> p.beforeDoOperation(new BeforeDoOperationEventArgs(delete, null)));
        assertEquals("hcsi_calperson,hcsi_calperson_tpl,hcsi_sinsuradjrec,hcsi_dclperson",
                delete.getOption().getVariableValue("ignorerefentityids"));
    }
}
