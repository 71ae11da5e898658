// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.servicehelper.parameter;

/** System parameters, from the JVM's system properties. */
public class SystemParamServiceHelper {
    /** Whether errors show their stack trace to the user (system property "showStackTrace"). */
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("showStackTrace");
    }

    /** A parameter of an app: the value of the row (app, name) of "bos_appparameter" in the store, or null. */
    public static Object loadAppParameterFromCache(String appNumber, String name) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.host.Store.query("bos_appparameter",
                new kd.bos.orm.query.QFilter("app", "=", appNumber), new kd.bos.orm.query.QFilter("name", "=", name));
        return rows.isEmpty() ? null : rows.get(0).get("value");
    }
}
