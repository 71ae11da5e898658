/*
 * Exercises the standard configuration edit form and its history list against a Store rebuilt in
 * setUp: one country, types T1 to T3, two insurance properties, and items 11 to 13 of T1.
 * openConfig saves configuration 900 with two rules and one dimension row and then opens it. Each
 * test changes model values, clicks buttons or answers message boxes, then checks the entry rows,
 * cell locks and visibility that the form's handlers produce.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandardcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SInsuranceStandardCfgEditTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        save("bd_country", 1000001L, "CN", null);
        // Types get ids 1 to 3 and numbers T1 to T3.
        for (long id : new long[]{1, 2, 3}) {
            save("sitbs_welfaretype", id, "T" + id, 1000001L);
        }
        save("sitbs_insuranceprop", 51, "rate", 1000001L).set("datasrc", "C");
        // The second property goes through its edit form with round type on and source A, so its
        // key comes from the saved form model.
        FormView round = Host.openEdit("sitbs_insuranceprop", null);
        round.getModel().setValue("isuseroundtype", "1");
        round.getModel().setValue("datasrc", "A");
        round.invokeOperation("save");
        for (long id : new long[]{11, 12, 13}) {
            DynamicObject item = save("sitbs_insuranceitem", id, "I" + id, 1000001L);
            item.set("group", 1L);
            // Items 11 and 12 share property 51, while item 13 uses the round-type property, which
            // is why a rule added for it later starts with isuseroundtype 1 and source A.
            item.set("insurancetypeattr", id == 13 ? round.getModel().getDataEntity().getPkValue() : 51L);
            Store.save(item);
        }
    }

    /**
     * Writes the same fields whatever the entity, so every row is audited, enabled and the current
     * version, with number and name both set to name.
     */
    static DynamicObject save(String entity, long id, String name, Long country) {
        DynamicObject o = Store.newObject(entity);
        o.set("id", id);
        o.set("number", name);
        o.set("name", name);
        o.set("country", country);
        o.set("status", "C");
        o.set("enable", "1");
        o.set("iscurrentversion", "1");
        return Store.save(o);
    }

    /** A saved config of type 1 with rules of items 11 (case data, rule "x") and 12. */
    static FormView openConfig(long country) {
        DynamicObject cfg = save("sitbs_sinsurstdcfg", 900, "CFG1", country);
        cfg.set("insurtype", 1L);
        cfg.set("boid", 900L);
        DynamicObjectCollection rules = cfg.getDynamicObjectCollection("rentryentity");
        for (long item : new long[]{11, 12}) {
            DynamicObject rule = rules.addNew();
            rule.set("insuritem", item);
            rule.set("isuseroundtype", "0");
            rule.set("datasrc", item == 11 ? "C" : "A");
            rule.set("calrule", item == 11 ? "x" : null);
            // Read after addNew, so the rules get seq 1 and 2.
            rule.set("seq", rules.size());
        }
        DynamicObject dim = cfg.getDynamicObjectCollection("dentryentity").addNew();
        dim.set("paramtype", "B");
        dim.set("basetype", "0");
        dim.set("seq", 1);
        Store.save(cfg);
        return Host.openEdit("sitbs_sinsurstdcfg", 900L);
    }

    @Test
    void newChinaConfigGetsTheTwoDefaultDimensionsReadOnly() {
        FormView v = Host.openEdit("sitbs_sinsurstdcfg", null);
        DynamicObjectCollection dims = v.getModel().getEntryEntity("dentryentity");
        // A new configuration gets two default dimension rows, with base types 0 and 1, and users
        // cannot add, delete or edit dimension rows.
        assertEquals(Arrays.asList("B,0,户籍类别,0", "B,1,居住证类别,1"), dims.stream()
                .map(d -> d.getString("paramtype") + "," + d.getString("basetype") + "," + d.getString("paramname") + ","
                        + d.getString("paramsrc")).collect(Collectors.toList()));
        assertFalse(v.isVisible("addstddim") || v.isVisible("delstddim") || v.isEnabled("dentryentity"));
        assertFalse(v.isVisible("payinmultipleareatipsflex"));
        // Filling the defaults does not mark the model as changed.
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void gridCellLocksFollowParamTypeAndDataSource() {
        // Country 86 is not the China row 1000001, and here the dimension buttons and grid open
        // up.
        FormView v = openConfig(86L);
        assertTrue(v.isVisible("addstddim") && v.isVisible("delstddim") && v.isEnabled("dentryentity"));
        // The type field is disabled on a saved configuration.
        assertFalse(v.isEnabled("insurtype"));
        assertFalse(v.isLocked("basetype", 0));
        // Switching a row's param type to A clears and locks its base type.
        v.getModel().setValue("paramtype", "A", 0);
        assertNull(v.getModel().getValue("basetype", 0));
        assertTrue(v.isLocked("basetype", 0));
        ((EntryGrid) v.getControl("dentryentity")).selectRows(0);
        Host.click(v, "delstddim");
        assertEquals(0, v.getModel().getEntryRowCount("dentryentity"));
        EntryGrid rules = v.getControl("rentryentity");
        rules.selectRows(1);
        // Moving rows carries the enabled source cell with the item 11 rule, whose source is C:
        // after item 12 moves up, row 1 is enabled, and after it moves back down, row 0 is.
        Host.click(v, "moveentryup");
        assertEquals(12L, v.getModel().getEntryEntity("rentryentity").get(0).getLong("insuritem.id"));
        assertTrue(v.isEnabled("datasrc", 1) && !v.isEnabled("datasrc", 0));
        rules.selectRows(0);
        Host.click(v, "moveentrydown");
        assertTrue(v.isEnabled("datasrc", 0) && !v.isEnabled("datasrc", 1));
        rules.selectRows(0);
        // Deleting item 11's rule leaves only item 12, whose source cell stays disabled.
        Host.click(v, "delsinsuritem");
        assertEquals(List.of(12L), v.getModel().getEntryEntity("rentryentity").stream()
                .map(r -> r.getLong("insuritem.id")).collect(Collectors.toList()));
        assertFalse(v.isEnabled("datasrc", 0));
    }

    @Test
    void changingTheTypeAsksBeforeClearingTheRules() {
        FormView v = openConfig(1000001L);
        v.getModel().setValue("insurtype", 2L);
        // No restores type 1 and keeps both rules, while Yes keeps type 2 and clears the rules.
        Host.answer(v, MessageBoxResult.No);
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("insurtype")).getLong("id"));
        assertEquals(2, v.getModel().getEntryRowCount("rentryentity"));
        v.getModel().setValue("insurtype", 2L);
        Host.answer(v, MessageBoxResult.Yes);
        assertEquals(0, v.getModel().getEntryRowCount("rentryentity"));

        // Configuration 901 already uses T3, so picking type 3 is refused with a tip naming CFG3
        // and the field is cleared.
        DynamicObject other = save("sitbs_sinsurstdcfg", 901, "CFG3", 1000001L);
        other.set("insurtype", 3L);
        Store.save(other);
        v.getModel().setValue("insurtype", 3L);
        assertEquals("T3已在标准配置“CFG3”中配置。", last(v.getNotifications("tip")));
        assertNull(v.getModel().getValue("insurtype"));
    }

    @Test
    void pickedItemsReplaceTheRulesKeepingTheOnesStillPicked() {
        FormView v = openConfig(1000001L);
        Host.click(v, "addsinsuritem");
        ListView picker = (ListView) last(v.getChildren());
        ListShowParameter p = picker.getFormShowParameter();
        assertEquals("sitbp_allowreturnnullf7", p.getFormId());
        // The picker opens with the items of the current rules preselected.
        assertEquals(Arrays.asList(11L, 12L), Arrays.asList(p.getSelectedRows()));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(11L));
        picked.add(new ListSelectedRow(13L));
        // Returning 11 and 13 keeps rule 11 as it was (source C, rule x), drops 12, and adds 13
        // with round type on and source A taken from its property.
        picker.returnDataToParent(picked);
        picker.close();
        List<DynamicObject> rules = v.getModel().getEntryEntity("rentryentity");
        assertEquals(Arrays.asList("11,0,C,x", "13,1,A,null"), rules.stream().map(r -> r.getLong("insuritem.id") + ","
                + r.getString("isuseroundtype") + "," + r.getString("datasrc") + "," + r.getString("calrule"))
                .collect(Collectors.toList()));
        // The calculation rule is locked on the new source-A row and open on the source-C row.
        assertTrue(v.isLocked("calrule", 1));
        assertFalse(v.isLocked("calrule", 0));

        // Without a type, clicking add only gives a tip asking for the type first.
        v.getModel().setValue("insurtype", null);
        Host.click(v, "addsinsuritem");
        assertEquals("请先选择保险类别。", last(v.getNotifications("tip")));
    }

    @Test
    void multipleAreaTipShowsOnlyWhenSwitchedOff() {
        FormView v = openConfig(1000001L);
        // The tip area is hidden when multiple-area payment is on and shown when it is off.
        v.getModel().setValue("ispayinmultiplearea", true);
        assertFalse(v.isVisible("payinmultipleareatipsflex"));
        v.getModel().setValue("ispayinmultiplearea", false);
        assertTrue(v.isVisible("payinmultipleareatipsflex"));
    }

    @Test
    void historyListHasNoOperationColumnNorVersionCompare() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_sinsurstdcfg");
        // hisinfolist opens the history variant, which shows four columns and both hides and
        // disables the version compare button; the normal list has five columns.
        p.setCustomParam("hisinfolist", "hisinfolist");
        ListView list = (ListView) Host.open(p);
        assertEquals(Arrays.asList("number", "name", "insurtype", "country"),
                list.getColumns().stream().map(c -> c.getListFieldKey()).collect(Collectors.toList()));
        assertFalse(list.isVisible("versionchangecomparebtn") || list.isEnabled("versionchangecomparebtn"));
        assertEquals(5, Host.openList("sitbs_sinsurstdcfg").getColumns().size());
    }

    /**
     * Expects a non-empty list.
     */
    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
