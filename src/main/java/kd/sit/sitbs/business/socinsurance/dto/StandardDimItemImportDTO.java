/*
 * Holds one imported item value for the cell keyed by item, register type and category ids, with
 * the value and rounding type kept as text.
 */
package kd.sit.sitbs.business.socinsurance.dto;

/** One item value of an imported standard for one (register type, category) cell. */
public class StandardDimItemImportDTO {
    /**
     * The ids are boxed Longs, so each stays null until its setter runs.
     */
    private Long insurItem;
    private Long registerType;
    private Long category;
    private String itemValue;
    private String roundType;

    public Long getInsurItem() {
        return insurItem;
    }

    public void setInsurItem(Long insurItem) {
        this.insurItem = insurItem;
    }

    /**
     * Register type and category have setters only; toString is where they are read back.
     */
    public void setRegisterType(Long registerType) {
        this.registerType = registerType;
    }

    public void setCategory(Long category) {
        this.category = category;
    }

    public String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }

    public String getRoundType() {
        return roundType;
    }

    public void setRoundType(String roundType) {
        this.roundType = roundType;
    }

    @Override
    public String toString() {
        // Prints all five fields, with any unset one shown as "null".
        return "StandardDimItemImportDTO{insurItem=" + insurItem + ", registerType=" + registerType + ", category=" + category
                + ", itemValue=" + itemValue + ", roundType=" + roundType + "}";
    }
}
