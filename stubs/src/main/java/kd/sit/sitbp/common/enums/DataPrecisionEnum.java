// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The preset data precisions (sitbp_dataprecision), by id. */
public enum DataPrecisionEnum {
    SAVE_TWO_PRECISION(1020L);

    private final long id;

    DataPrecisionEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
