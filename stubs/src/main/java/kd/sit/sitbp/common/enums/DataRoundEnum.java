// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The preset rounding modes (sitbp_dataround), by id. */
public enum DataRoundEnum {
    ROUNDING(1010L);

    private final long id;

    DataRoundEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
