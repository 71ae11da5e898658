// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

public enum YesOrNoEnum {
    YES("1"), NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static boolean isYes(String value) {
        return YES.code.equals(value);
    }

    /** True for the code of YES. */
    public static boolean toBoolean(String value) {
        return isYes(value);
    }
}
