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

    /** The default data length of a value of the type. */
    public int getDefLen() {
        switch (this) {
            case TEXT:
                return 255;
            case NUMBER:
            case AMOUNT:
                return 23;
            case INTEGER:
                return 10;
            default:
                return 0;
        }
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
