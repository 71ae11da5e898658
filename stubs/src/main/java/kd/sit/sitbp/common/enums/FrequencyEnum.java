// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The calculation frequencies (sitbs_calfrequency.type holds the name), each with the inclusive
 * range of days a period of it spans.
 */
public enum FrequencyEnum {
    YEAR("年", 365, 366), HALF_YEAR("半年", 181, 184), SEASON("季", 89, 92), MONTH("月", 28, 31);

    private final String name;
    private final int beginIndex;
    private final int endIndex;

    FrequencyEnum(String name, int beginIndex, int endIndex) {
        this.name = name;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public I18nName getI18nName() {
        return new I18nName(name, "FrequencyEnum_" + name());
    }

    /** The allowed span, such as "28至31天". */
    public String getTips() {
        return beginIndex == endIndex ? beginIndex + "天" : beginIndex + "至" + endIndex + "天";
    }

    /** A name loaded in the request's language. */
    public static class I18nName {
        private final String text;
        private final String key;

        I18nName(String text, String key) {
            this.text = text;
            this.key = key;
        }

        public String loadKDString() {
            return ResManager.loadKDString(text, key, "sit-sitbp-common");
        }
    }
}
