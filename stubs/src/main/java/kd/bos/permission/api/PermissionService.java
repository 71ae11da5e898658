// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.permission.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/** Data and field permissions; this stand-in keeps none, so nothing is restricted. */
public class PermissionService {
    public QFilter getDataPermWithOrg(long userId, String appId, String entity, Map<String, Object> params) {
        return null;
    }

    public FieldControlRules getFieldControlRules(long userId, String appId, String entity) {
        return null;
    }
}
