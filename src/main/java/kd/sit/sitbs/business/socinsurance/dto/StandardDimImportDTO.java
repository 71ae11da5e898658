/*
 * Carries the import state of one insurance type as a mutable bean that is set and read field by
 * field; toString shows every field except the configuration record.
 */
package kd.sit.sitbs.business.socinsurance.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One insurance type of an imported standard: which dimensions it splits by ("0" register type,
 * "1" category, "" unused), how many dimension rows it may have (0 until fixed) and has so far.
 */
public class StandardDimImportDTO {
    private String insurTypeName;
    /**
     * Starts at 0, the int default, before any dimension row is counted.
     */
    private int currDimEntityLength;
    private int maxDimEntityLength;
    /**
     * Held as the raw record and left out of toString.
     */
    private DynamicObject insurStdCfgDy;
    /**
     * Both default to the empty string, so their getters return "" rather than null until a setter
     * runs.
     */
    private String registerType = "";
    private String category = "";
    /**
     * False until set, as the boolean default.
     */
    private boolean enableDim;

    public String getInsurTypeName() {
        return insurTypeName;
    }

    public void setInsurTypeName(String insurTypeName) {
        this.insurTypeName = insurTypeName;
    }

    public int getCurrDimEntityLength() {
        return currDimEntityLength;
    }

    public void setCurrDimEntityLength(int currDimEntityLength) {
        this.currDimEntityLength = currDimEntityLength;
    }

    public int getMaxDimEntityLength() {
        return maxDimEntityLength;
    }

    public void setMaxDimEntityLength(int maxDimEntityLength) {
        this.maxDimEntityLength = maxDimEntityLength;
    }

    public void setInsurStdCfgDy(DynamicObject insurStdCfgDy) {
        this.insurStdCfgDy = insurStdCfgDy;
    }

    public String getRegisterType() {
        return registerType;
    }

    public void setRegisterType(String registerType) {
        this.registerType = registerType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isEnableDim() {
        return enableDim;
    }

    public void setEnableDim(boolean enableDim) {
        this.enableDim = enableDim;
    }

    @Override
    public String toString() {
        // Joins the fields in declaration order, skipping insurStdCfgDy; an unset name prints as
        // "null".
        return "StandardDimImportDTO{insurTypeName=" + insurTypeName + ", currDimEntityLength=" + currDimEntityLength
                + ", maxDimEntityLength=" + maxDimEntityLength + ", registerType=" + registerType
                + ", category=" + category + ", enableDim=" + enableDim + "}";
    }
}
