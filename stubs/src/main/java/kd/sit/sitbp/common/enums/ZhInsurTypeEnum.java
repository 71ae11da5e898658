// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The preset insurance types of China (sitbs_welfaretype) by their preset ids. */
public enum ZhInsurTypeEnum {
    ENDOWMENT_INSURANCE(1010L),
    MEDICAL_INSURANCE(1020L),
    UNEMPLOYMENT_INSURANCE(1030L),
    EMPLOYMENT_INSURANCE(1040L),
    MATERNITY_INSURANCE(1050L),
    Housing_Provident_Fund(1060L);

    private final Long id;

    ZhInsurTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
