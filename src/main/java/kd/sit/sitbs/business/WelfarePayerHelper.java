package kd.sit.sitbs.business;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The settings of welfare payers (sitbs_welfarepayer). */
public final class WelfarePayerHelper {
    private WelfarePayerHelper() {
    }

    /** Whether a welfare payer must be related to a law entity: the sitbs app parameter "isrellawentity", off by default. */
    public static boolean getIsRelLawentity() {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache("sitbs", "isrellawentity");
        return value != null && (Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
