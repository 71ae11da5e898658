// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** Several references: rows that each hold one referenced object as "fbasedataid". */
public class MulBasedataProp extends FieldProp {
    private String baseEntityId;
    private DynamicObjectType rowType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getRowType() {
        if (rowType == null) {
            rowType = new DynamicObjectType(getName());
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            rowType.addProperty(ref);
        }
        return rowType;
    }

    /** Rows for the given objects or pks (an array or a collection). */
    public DynamicObjectCollection toCollection(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(getRowType(), owner);
        Collection<?> items = value == null ? java.util.Collections.emptyList()
                : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item : Store.loadReference(baseEntityId, item);
            if (ref != null) {
                rows.addNew().set("fbasedataid", ref);
            }
        }
        return rows;
    }
}
