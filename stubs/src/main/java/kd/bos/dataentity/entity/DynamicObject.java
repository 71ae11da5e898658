// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.host.Store;

/**
 * Property values by name. A dotted path reads through references ("country.id"). A reference
 * value is the referenced object; setting it by its pk loads that object from the store.
 * SerializationUtils writes it with Java serialization, so its fields must stay serializable.
 */
public class DynamicObject implements java.io.Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            Object def = ((DynamicProperty) p).getDefaultValue();
            if (def != null && p instanceof BasedataProp) {
                values.put(p.getName(), Store.loadReference(((BasedataProp) p).getBaseEntityId(), def));
            } else if (def != null) {
                values.put(p.getName(), def);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState(this);
        }
        return state;
    }

    /** The names that hold a value, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        name = p == null ? name : p.getName();
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        name = p == null ? name : p.getName();
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Store.loadReference(((BasedataProp) p).getBaseEntityId(), value);
        } else if (p instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            value = ((MulBasedataProp) p).toCollection(this, value);
        } else if (p instanceof MuliLangTextProp && value instanceof String) {
            value = new LocaleString((String) value);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return Long.parseLong(((String) v).trim());
        }
        return 0L;
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return Integer.parseInt(((String) v).trim());
        }
        return 0;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        IDataEntityProperty declared = type.getProperty(name);
        name = declared == null ? name : declared.getName();
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v instanceof Collection && !(v instanceof DynamicObjectCollection)) {
            return null;
        }
        IDataEntityProperty p = type.getProperty(name);
        DynamicObjectType rowType = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getRowType() : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
