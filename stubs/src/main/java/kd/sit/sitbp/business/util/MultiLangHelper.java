// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.util;

public final class MultiLangHelper {
    private MultiLangHelper() {
    }

    /** The comma that joins items in a text of the current language (zh_CN). */
    public static String getMultiLangCommaDelimiter() {
        return "，";
    }
}
