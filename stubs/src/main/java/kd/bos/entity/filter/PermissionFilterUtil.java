// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public final class PermissionFilterUtil {
    private PermissionFilterUtil() {
    }

    /** The special data permission filter; this stand-in keeps no such rules, so none. */
    public static QFilter getSpecialDataPermissionFilter(String appId, String entity, String permItem,
                                                         ITimeService time, IUserService user) {
        return null;
    }
}
