package kd.sit.sitbs.common.enums;

/**
 * Preset tax item categories (sitbs_taxitemtype) that the plugins treat specially.
 */
public enum TaxItemTypeEnums {
    /** 专项附加扣除 (special additional deduction). */
    SPECIAL_ADDITIONAL_DEDUCTION(1010L);

    private final long id;

    TaxItemTypeEnums(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
