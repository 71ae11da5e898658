// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

/** The system fields every tax data import template starts with: the field number and its name. */
public enum TaxTemplateImportTaxDataEnum {
    EMP_NUMBER("empnumber", "工号"),
    EMP_NAME("empname", "姓名"),
    CARD_TYPE("cardtype", "证件类型"),
    CARD_NUMBER("cardnumber", "证件号码"),
    TAX_UNIT("taxunit", "纳税单位"),
    TAX_PERIOD("taxperiod", "所属期间");

    private final String systemFieldNumber;
    private final String systemFieldName;

    TaxTemplateImportTaxDataEnum(String systemFieldNumber, String systemFieldName) {
        this.systemFieldNumber = systemFieldNumber;
        this.systemFieldName = systemFieldName;
    }

    public String getSystemFieldNumber() {
        return systemFieldNumber;
    }

    public EnumText getSystemFieldName() {
        return new EnumText(systemFieldName, "TaxTemplateImportTaxDataEnum_" + name(), "sit-sitbp-common");
    }
}
