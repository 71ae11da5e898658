// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The data types a calculation works with; the ids are those of SitDataTypeEnum (sitbp_datatype). */
public enum CalDataTypeEnum {
    NUMBER(SitDataTypeEnum.NUMBER), AMOUNT(SitDataTypeEnum.AMOUNT), TEXT(SitDataTypeEnum.TEXT),
    DATE(SitDataTypeEnum.DATE), INTEGER(SitDataTypeEnum.INTEGER), BOOLEAN(SitDataTypeEnum.BOOLEAN);

    private final long id;

    CalDataTypeEnum(SitDataTypeEnum type) {
        this.id = type.getId();
    }

    public long getId() {
        return id;
    }

    /** The type of the id, or null. */
    public static CalDataTypeEnum getEnumById(long id) {
        for (CalDataTypeEnum e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
