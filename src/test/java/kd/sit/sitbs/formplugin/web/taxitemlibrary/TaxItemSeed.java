/*
 * Each test's setUp calls countries() first, because it clears the store and rebuilds the shared
 * countries, org, apps and app-country links. save() then adds more records, grant() limits a
 * permission item to one country, and open() opens a bill under a chosen rights-check app.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/** Input of the tax item tests: China (app itc, currency 101) and Singapore (app sgtax, currency 102), grants, forms opened in an app. */
final class TaxItemSeed {
    static final long CN = 1000001L;
    static final long SG = 1000002L;
    /**
     * Permission item that tests pass to grant() to limit country data permission.
     */
    static final String COUNTRY_PERM = "47150e89000000ac";

    private TaxItemSeed() {
    }

    /**
     * fieldValues are key-value pairs: each even index is a field key cast to String and the next
     * index is its value, so save("x", 1L, "number", "A") sets id 1 and number "A"; an odd count
     * throws on the last key.
     */
    static DynamicObject save(String entity, long id, Object... fieldValues) {
        DynamicObject o = Store.newObject(entity);
        o.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return Store.save(o);
    }

    static void countries() {
        Store.clear();
        // The currency is saved inline and the saved object becomes the country's currency, giving
        // 101 for China and 102 for Singapore, the ids tests assert as currency.id.
        save("bd_country", CN, "number", "CN", "name", "China", "currency", save("bd_currency", 101L));
        save("bd_country", SG, "number", "SG", "name", "Singapore", "currency", save("bd_currency", 102L));
        save("bos_org", 100000L, "name", "HQ");
        save("bos_devportal_bizapp", 11L, "number", "itc");
        save("bos_devportal_bizapp", 12L, "number", "sgtax");
        // App-country links tie itc to China and sgtax to Singapore, both audited and enabled.
        save("sitbs_appcountryrel", 21L, "app", 11L, "country", CN, "enable", "1", "status", "C");
        save("sitbs_appcountryrel", 22L, "app", 12L, "country", SG, "enable", "1", "status", "C");
        // clearcache runs after the links are saved, so the app-country lookups see these links.
        Host.itemClick(Host.openList("sitbs_appcountryrel"), "toolbar", "clearcache", null);
    }

    /** Grants the current user the item on sitbs_taxitem in every app, for one country (0: all). */
    static void grant(String permItem, long country) {
        // Adds one grant row with a fresh id for user 1.
        save(SITPermissionServiceHelper.GRANTS, Store.newId(), "user", 1L, "entity", "sitbs_taxitem",
                "permitem", permItem, "country", country);
    }

    /**
     * A null pk with ADDNEW opens a new bill; the app becomes the rights-check app that the
     * plugins read.
     */
    static FormView open(String form, Object pk, OperationStatus status, String app) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(pk);
        p.setStatus(status);
        p.setCheckRightAppId(app);
        return Host.open(p);
    }
}
