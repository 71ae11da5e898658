// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.servicehelper.parameter;

/** System parameters, from the JVM's system properties. */
public class SystemParamServiceHelper {
    /** Whether errors show their stack trace to the user (system property "showStackTrace"). */
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("showStackTrace");
    }
}
