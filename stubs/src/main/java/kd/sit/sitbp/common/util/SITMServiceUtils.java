// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.util;

import kd.bos.servicehelper.DispatchServiceHelper;

/** Calls the microservices of other apps. */
public final class SITMServiceUtils {
    private SITMServiceUtils() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }
}
