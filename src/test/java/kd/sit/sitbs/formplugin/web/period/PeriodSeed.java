/*
 * Builds the stored data that the period tests start from. save creates an object of an entity
 * with an id and field-name/value pairs and persists it through Store. date parses yyyy-MM-dd
 * text. grant stores a permission grant row for user 1. taxPeriods clears the store, then seeds
 * two countries, one monthly frequency, three tax period types, two periods and one grant, so each
 * test that calls it starts from the same rows.
 */
package kd.sit.sitbs.formplugin.web.period;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/** Input of the period tests: countries, frequencies, tax period types and periods, grants. */
public final class PeriodSeed {
    private PeriodSeed() {
    }

    /**
     * fieldValues is read in pairs, with the name at the even index and its value after it. An odd
     * count reads past the end and throws ArrayIndexOutOfBoundsException, and a non-String name
     * throws ClassCastException.
     */
    public static DynamicObject save(String entity, long id, Object... fieldValues) {
        DynamicObject o = Store.newObject(entity);
        o.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return Store.save(o);
    }

    /**
     * Each call builds its own SimpleDateFormat, so no formatter state is shared between calls.
     * Unparseable text is rethrown unchecked with the text as its message, so callers need no
     * throws clause.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** Grants the current user the item on the entity, for every app and country (0) or one country. */
    public static void grant(String entity, String permItem, long country) {
        // Each call saves a separate row under the id that Store.newId returns, so repeated grants
        // add rows rather than replace one.
        save(SITPermissionServiceHelper.GRANTS, Store.newId(), "user", 1L, "entity", entity, "permitem", permItem,
                "country", country);
    }

    /** China and Singapore; MONTH frequency 1; tax types 1001 (CN, preset), 1002 (SG, preset), 1003 (CN); periods 2001, 2002. */
    static void taxPeriods() {
        // Clearing first keeps periods, grants and types saved by an earlier test out of the next
        // one.
        Store.clear();
        save("bd_country", 1000001L, "name", "China");
        save("bd_country", 1000002L, "name", "Singapore");
        save("sitbs_calfrequency", 1L, "type", "MONTH", "name", "Month");
        save("sitbs_taxperiodprg", 1001L, "name", "CN Monthly", "country", 1000001L, "issyspreset", true,
                "enable", "1", "calfrequency", 1L, "startday", "1", "endday", "31");
        save("sitbs_taxperiodprg", 1002L, "name", "SG Monthly", "country", 1000002L, "issyspreset", true,
                "enable", "1", "calfrequency", 1L, "startday", "1", "endday", "31");
        // 1003 is the only type that is not preset and has no start or end day; the tree list
        // tests use it as the type that can be deleted.
        save("sitbs_taxperiodprg", 1003L, "name", "CN Custom", "country", 1000001L, "issyspreset", false,
                "enable", "1", "calfrequency", 1L);
        save("sitbs_taxperiod", 2001L, "name", "P1", "taxperiodprg", 1001L, "startdate", date("2023-12-01"),
                "enddate", date("2023-12-31"), "refstatus", "0");
        save("sitbs_taxperiod", 2002L, "name", "P2", "taxperiodprg", 1002L, "startdate", date("2023-12-01"),
                "enddate", date("2023-12-31"), "refstatus", "0");
        grant("sitbs_taxperiodprg", "47150e89000000ac", 0L);
    }
}
