// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Which properties of one object the user changed, by their ordinal in the object's type. */
public class DataEntityState implements java.io.Serializable {
    private final DynamicObject owner;
    private final Set<Integer> bizChanged = new HashSet<>();

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : owner.getDynamicObjectType().getProperties()) {
            if (bizChanged.contains(p.getOrdinal())) {
                list.add(p);
            }
        }
        return list;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }
}
