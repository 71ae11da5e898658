// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The frequencies of tax periods; sitbs_calfrequency.type holds the name. */
public enum TaxFrequencyEnum {
    MONTH, SEASON, HALF_YEAR, YEAR
}
