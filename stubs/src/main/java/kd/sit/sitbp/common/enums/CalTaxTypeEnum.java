// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The preset calculation tax types (sitbp_caltaxtype), by id. */
public enum CalTaxTypeEnum {
    RETURN(1020L);

    private final long id;

    CalTaxTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
