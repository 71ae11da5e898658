package kd.sit.sitbs.common.enums;

import kd.sit.sitbp.common.enums.EnumText;

/**
 * The scene types of a tax import/export template (sitbs_taxtemplate.scenetype). Import templates
 * offer TAX_DECLARE and SPECIAL_ADDITIONAL_DECLARE, export templates TAX_PERSON_DECLARE and
 * TAX_DECLARE; the scene follows from the type (TaxTemplateBaseInfoEdit.sceneTypeChange).
 */
public enum TaxTemplateSceneTypeEnums {
    /** Declaration of the persons (export: scene "1"). */
    TAX_PERSON_DECLARE("1", "人员申报"),
    /** Declaration of the tax (export: scene "2" by tax category; import: scene "3" by tax group). */
    TAX_DECLARE("2", "个税申报"),
    /** Declaration of the special additional deductions (import: scene "4"). */
    SPECIAL_ADDITIONAL_DECLARE("3", "专项附加申报");

    private final String code;
    private final String name;

    TaxTemplateSceneTypeEnums(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public EnumText getI18nName() {
        return new EnumText(name, "TaxTemplateSceneTypeEnums_" + code, "sit-sitbs-common");
    }
}
