package kd.sit.sitbs.common.enums;

import kd.sit.sitbp.common.enums.EnumText;

/**
 * The applicable scenes of a tax import/export template (sitbs_taxtemplate.scene).
 */
public enum TaxTemplateSceneEnums {
    /** Export of the persons to declare. */
    EXPORT_PERSON("1", "人员信息导出"),
    /** Import of the special additional deductions. */
    IMPORT_SPECIAL_ADDITIONAL("4", "专项附加扣除导入");

    private final String code;
    private final String name;

    TaxTemplateSceneEnums(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public EnumText getI18nName() {
        return new EnumText(name, "TaxTemplateSceneEnums_" + code, "sit-sitbs-common");
    }
}
