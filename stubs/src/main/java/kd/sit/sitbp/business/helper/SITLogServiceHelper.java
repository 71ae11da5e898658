// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Writes operation log rows (entity bos_log) to the store. */
public final class SITLogServiceHelper {
    private SITLogServiceHelper() {
    }

    public static void addLog(String appId, String entity, String opName, String opDescription) {
        DynamicObject log = Store.newObject("bos_log");
        log.set("app", appId);
        log.set("entity", entity);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        Store.save(log);
    }
}
