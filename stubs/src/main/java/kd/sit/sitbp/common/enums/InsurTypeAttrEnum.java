// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The preset insurance type attributes (sitbs_insuranceprop) by their preset ids. */
public enum InsurTypeAttrEnum {
    PAY_PROPORTION_OF_COMPANY(1010L),
    PAY_PROPORTION_OF_EMPLOYEE(1020L),
    PAY_BASE_TOP_OF_COMPANY(1030L),
    PAY_BASE_BOTTOM_OF_COMPANY(1040L),
    PAY_BASE_TOP_OF_EMPLOYEE(1050L),
    PAY_BASE_BOTTOM_OF_EMPLOYEE(1060L);

    private final Long id;

    InsurTypeAttrEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
