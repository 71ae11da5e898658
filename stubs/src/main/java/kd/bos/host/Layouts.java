// Stand-in of the host platform (kd.bos), not the real thing: reads the layouts in src/main/resources/forms.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Layouts by form number, from forms/NUMBER.json on the class path. A field is "name": "type" or
 * "name": {"type": ..., "entity": ..., "items": {...}, "default": ..., "fields": {...}, "control": ...}.
 * Types: text, mulilang, combo, basedata, mulbasedata, entry, date, decimal, integer, boolean, long,
 * or the simple name of a property class.
 */
public final class Layouts {
    static final String[] PROP_PACKAGES = {"kd.bos.entity.property"};
    static final String[] CONTROL_PACKAGES = {"kd.bos.form.field", "kd.bos.form.control", "kd.bos.form.container",
            "kd.bos.list", "kd.bos.form"};
    private static final Map<String, String> TYPES = new HashMap<>();
    private static final Map<String, Layout> LAYOUTS = new HashMap<>();
    private static final Map<String, MainEntityType> ENTITY_TYPES = new HashMap<>();

    static {
        TYPES.put("text", "TextProp");
        TYPES.put("mulilang", "MuliLangTextProp");
        TYPES.put("combo", "ComboProp");
        TYPES.put("basedata", "BasedataProp");
        TYPES.put("mulbasedata", "MulBasedataProp");
        TYPES.put("entry", "EntryProp");
        TYPES.put("date", "DateProp");
        TYPES.put("decimal", "DecimalProp");
        TYPES.put("integer", "IntegerProp");
        TYPES.put("boolean", "BooleanProp");
        TYPES.put("long", "LongProp");
    }

    private Layouts() {
    }

    public static synchronized Layout get(String number) {
        return LAYOUTS.computeIfAbsent(number, n -> new Layout(n, read(n)));
    }

    public static boolean exists(String number) {
        return Layouts.class.getClassLoader().getResource("forms/" + number + ".json") != null;
    }

    private static JSONObject read(String number) {
        try (InputStream in = Layouts.class.getClassLoader().getResourceAsStream("forms/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("layout " + number + " cannot be read", e);
        }
    }

    /** The type of an entity, from its layout's fields (an entity without a layout has none declared). */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = ENTITY_TYPES.get(entity);
        if (type == null) {
            type = Boolean.TRUE.equals(get(entity).getJson().getBoolean("baseData"))
                    ? new kd.bos.entity.BasedataEntityType(entity) : new MainEntityType(entity);
            ENTITY_TYPES.put(entity, type);
            JSONObject fields = get(entity).getJson().getJSONObject("fields");
            addFields(type, fields);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : spec.getString("type");
            DynamicProperty p = (DynamicProperty) instance(TYPES.getOrDefault(kind, kind), PROP_PACKAGES);
            p.setName(e.getKey());
            if (p instanceof BasedataProp) {
                ((BasedataProp) p).setBaseEntityId(spec.getString("entity"));
            } else if (p instanceof MulBasedataProp) {
                ((MulBasedataProp) p).setBaseEntityId(spec.getString("entity"));
            } else if (p instanceof EntryProp) {
                EntryType rows = new EntryType(e.getKey());
                addFields(rows, spec.getJSONObject("fields"));
                ((EntryProp) p).setItemType(rows);
            } else if (p instanceof ComboProp && spec.getJSONObject("items") != null) {
                spec.getJSONObject("items").forEach((value, caption) -> ((ComboProp) p).getComboItems()
                        .add(new ValueMapItem("", value, new LocaleString(String.valueOf(caption)))));
            }
            if (p instanceof FieldProp && spec.getString("name") != null) {
                ((FieldProp) p).setDisplayName(new LocaleString(spec.getString("name")));
            }
            Object def = spec.get("default");
            if (def == null) {
                def = "BooleanProp".equals(p.getClass().getSimpleName()) ? Boolean.FALSE
                        : "DecimalProp".equals(p.getClass().getSimpleName()) ? BigDecimal.ZERO
                        : "IntegerProp".equals(p.getClass().getSimpleName()) ? Integer.valueOf(0) : null;
            }
            if (def instanceof Number && "LongProp".equals(p.getClass().getSimpleName())) {
                def = ((Number) def).longValue();
            }
            p.setDefaultValue(def);
            type.addProperty(p);
        }
    }

    /** The simple name of the edit control of an entity's field, or null if it has no such field. */
    static String fieldControl(String entity, String key) {
        MainEntityType type = type(entity);
        IDataEntityProperty p = type.getProperty(key);
        JSONObject spec = null;
        if (p == null) {
            for (IDataEntityProperty e : type.getProperties()) {
                if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperty(key) != null) {
                    p = ((EntryProp) e).getItemType().getProperty(key);
                    spec = get(entity).getJson().getJSONObject("fields").getJSONObject(e.getName())
                            .getJSONObject("fields").get(key) instanceof JSONObject
                            ? get(entity).getJson().getJSONObject("fields").getJSONObject(e.getName())
                            .getJSONObject("fields").getJSONObject(key) : null;
                }
            }
        } else {
            Object s = get(entity).getJson().getJSONObject("fields").get(key);
            spec = s instanceof JSONObject ? (JSONObject) s : null;
        }
        if (p == null) {
            return null;
        }
        if (spec != null && spec.getString("control") != null) {
            return spec.getString("control");
        }
        if (p instanceof EntryProp) {
            return "EntryGrid";
        }
        String edit = p.getClass().getSimpleName().replace("Prop", "Edit");
        return find(edit, CONTROL_PACKAGES) != null ? edit : "FieldEdit";
    }

    static Object instance(String name, String[] packages) {
        Class<?> cls = find(name, packages);
        if (cls == null) {
            throw new IllegalStateException("no class " + name + " in the stand-in");
        }
        return kd.bos.dataentity.TypesContainer.createInstance(cls);
    }

    private static Class<?> find(String name, String[] packages) {
        if (name.contains(".")) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        for (String pkg : packages) {
            try {
                return Class.forName(pkg + "." + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        return null;
    }
}
