// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Organisations (rows of bos_org). */
public class OrgServiceHelper {
    /** The control unit (field "cu") of the org, or 0. */
    public static long getCuByOrgId(long orgId) {
        DynamicObject org = Store.load("bos_org", orgId);
        return org == null ? 0L : org.getLong("cu");
    }
}
