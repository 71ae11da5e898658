// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The data types of items (preset rows of sitbp_datatype), by id. */
public enum SitDataTypeEnum {
    NUMBER(1010L), AMOUNT(1020L), TEXT(1030L), DATE(1040L), INTEGER(1050L), BOOLEAN(1060L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** The type of the id, or null. */
    public static SitDataTypeEnum getEnumById(long id) {
        for (SitDataTypeEnum e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
