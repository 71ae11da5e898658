// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.business.service.formula.entity.item;

import kd.sit.sitbp.common.enums.CalDataTypeEnum;

/** An item a formula may write its result to, with its type, scale and length. */
public class ResultItem extends TreeNodeItem {
    private String itemCategory;
    private CalDataTypeEnum dataType;
    private boolean customItem;
    private boolean globalEffect;
    private boolean calProportionItem;
    private int scale;
    private int dataLength;

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

    public CalDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(CalDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isCustomItem() {
        return customItem;
    }

    public void setCustomItem(boolean customItem) {
        this.customItem = customItem;
    }

    public boolean isGlobalEffect() {
        return globalEffect;
    }

    public void setGlobalEffect(boolean globalEffect) {
        this.globalEffect = globalEffect;
    }

    public boolean isCalProportionItem() {
        return calProportionItem;
    }

    public void setCalProportionItem(boolean calProportionItem) {
        this.calProportionItem = calProportionItem;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }
}
