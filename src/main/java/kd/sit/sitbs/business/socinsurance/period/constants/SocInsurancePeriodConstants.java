package kd.sit.sitbs.business.socinsurance.period.constants;

public final class SocInsurancePeriodConstants {
    /** The preset sitbs_calfrequency record whose type is MONTH. */
    public static final long MONTH_FREQUENCY_ID = 1095454955659095040L;

    private SocInsurancePeriodConstants() {
    }
}
