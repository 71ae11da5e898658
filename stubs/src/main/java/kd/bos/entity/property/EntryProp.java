// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** An entry: a collection of rows of its own type. */
public class EntryProp extends DynamicProperty {
    private EntryType itemType;

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }
}
