package kd.sit.sitbs.business.socinsurance.constants;

/** Constants of social insurance. */
public final class SInsuranceConstants {
    /** The China country (bd_country). */
    public static final Long COUNTRY_ID_CHINA = 1000001L;

    private SInsuranceConstants() {
    }
}
