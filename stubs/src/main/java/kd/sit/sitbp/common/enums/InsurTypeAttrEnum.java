// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The preset insurance type attributes (sitbs_insuranceprop) by their preset ids. */
public enum InsurTypeAttrEnum {
    PAY_PROPORTION_OF_COMPANY(1010L, "payproportionofcompany"),
    PAY_PROPORTION_OF_EMPLOYEE(1020L, "payproportionofemployee"),
    PAY_BASE_TOP_OF_COMPANY(1030L, "paybasetopofcompany"),
    PAY_BASE_BOTTOM_OF_COMPANY(1040L, "paybasebottomofcompany"),
    PAY_BASE_TOP_OF_EMPLOYEE(1050L, "paybasetopofemployee"),
    PAY_BASE_BOTTOM_OF_EMPLOYEE(1060L, "paybasebottomofemployee");

    private final Long id;
    private final String fieldKey;

    InsurTypeAttrEnum(Long id, String fieldKey) {
        this.id = id;
        this.fieldKey = fieldKey;
    }

    public Long getId() {
        return id;
    }
}
