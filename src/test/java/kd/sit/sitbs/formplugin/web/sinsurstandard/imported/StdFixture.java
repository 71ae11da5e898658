/*
 * Seeds a shared set of base data for the standards' import and export tests and builds standards
 * on top of it. seed must run first: it clears the Store and fills the public static references
 * that std reads. It does so in an order where the type exists before its items and the items
 * exist before the configuration that lists them. save is the common writer used by both methods
 * and by tests directly.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard.imported;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Data of the standards' tests: China, org O100, place P1, type T1 with its configuration of three
 * items (company rate, employee base top and bottom), register type R1, category C1, and the view
 * right on the standards.
 */
public final class StdFixture {
    public static final long CHINA = 1000001L;
    /**
     * Primary keys set by seed and overwritten on each call; std and item read them, so they are
     * null until seed has run.
     */
    public static Object org;
    public static Object place;
    public static Object type;
    public static Object rate;
    public static Object top;
    public static Object bottom;
    public static Object regType;
    public static Object category;

    private StdFixture() {
    }

    public static void seed() {
        Store.clear();
        save("bd_country", CHINA, "CN", null);
        // fishrsi 1 is set on the org that std uses as every standard's createorg.
        org = save("bos_org", 0, "O100", o -> o.set("fishrsi", "1"));
        place = save("sitbs_placeofwelfare", 0, "P1", o -> o.set("country", CHINA));
        type = save("sitbs_welfaretype", 0, "T1", o -> o.set("country", CHINA));
        regType = save("sitbs_registertype", 0, "R1", null);
        category = save("hbss_category", 0, "C1", null);
        // Only the company rate gets this scale-4 precision; top and bottom get none.
        Object scale4 = save("sitbp_dataprecision", 0, "S4", o -> o.set("scale", 4));
        rate = item(1010L, "payproportionofcompany", scale4);
        top = item(1050L, "paybasetopofemployee", null);
        bottom = item(1060L, "paybasebottomofemployee", null);
        // The configuration lists the three items of T1 in the order rate, top, bottom.
        save("sitbs_sinsurstdcfg", 0, "CFG1", cfg -> {
            cfg.set("insurtype", Store.load("sitbs_welfaretype", type));
            cfg.set("iscurrentversion", "1");
            for (Object item : new Object[]{rate, top, bottom}) {
                cfg.getDynamicObjectCollection("rentryentity").addNew().set("insuritem", Store.load("sitbs_insuranceitem", item));
            }
        });
        // The grant gives user 1 the given permission item on the standards.
        DynamicObject grant = Store.newObject("sitbp_permgrant");
        grant.set("user", 1L);
        grant.set("entity", "sitbs_sinsurstd");
        grant.set("permitem", "47150e89000000ac");
        Store.save(grant);
    }

    /** A current, audited standard of T1 (id = boid, control strategy 5) with one dimension row: the company rate and the employee base top (round type 2). */
    public static Object std(String number, String rateValue) {
        // The id is taken up front so it can also be written as boid.
        long id = Store.newId();
        return save("sitbs_sinsurstd", id, number, s -> {
            s.set("boid", id);
            s.set("ctrlstrategy", "5");
            s.set("createorg", org);
            s.set("insurarea", place);
            s.set("iscurrentversion", "1");
            DynamicObject entry = s.getDynamicObjectCollection("stdentryentity").addNew();
            entry.set("insurtype", type);
            // Each inner array holds item, value and round type; the top row has an empty value
            // and round type 2.
            for (Object[] item : new Object[][]{{rate, rateValue, null}, {top, "", "2"}}) {
                DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
                sub.set("registertype", regType);
                sub.set("category", category);
                sub.set("insuritem", item[0]);
                sub.set("itemvalue", item[1]);
                sub.set("roundtype", item[2]);
            }
        });
    }

    private static Object item(long attrId, String fieldKey, Object precision) {
        save("sitbs_insuranceprop", attrId, fieldKey, o -> o.set("fieldkey", fieldKey));
        return save("sitbs_insuranceitem", 0, "I" + attrId, o -> {
            o.set("group", type);
            o.set("insurancetypeattr", attrId);
            o.set("dataprecision", precision);
        });
    }

    /** Saves an audited, enabled row "number" named "number name". */
    public static Object save(String entity, long id, String number, Consumer<DynamicObject> more) {
        DynamicObject o = Store.newObject(entity);
        // An id of 0 leaves the key to the Store.
        if (id != 0) {
            o.set("id", id);
        }
        o.set("number", number);
        o.set("name", number + " name");
        o.set("status", "C");
        o.set("enable", "1");
        // The callback runs after the defaults, so it can replace status, enable, number or name.
        if (more != null) {
            more.accept(o);
        }
        return Store.save(o).getPkValue();
    }
}
