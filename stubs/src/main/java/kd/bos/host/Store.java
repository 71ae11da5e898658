// Stand-in of the host platform (kd.bos), not the real thing: the in-memory store of all rows.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Rows by entity number; one store per process. Loads and queries hand out copies. */
public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100_000_000_000L);
    /** An empty reference: null to "is null", id 0 to the other compare operators, as the database keeps it. */
    private static final Object NO_REF = new Object();

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** A new, empty object of the entity's type (from its layout). */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(Layouts.type(entity));
    }

    /** Saves the object under its type's name; new rows (and entry rows) get ids; tree base data without a level gets its path. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        if (obj.getDataEntityType().getProperty("level") != null && obj.getInt("level") == 0) {
            keepTreePath(obj);
        }
        String entity = obj.getDataEntityType().getName();
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(pk(obj.getPkValue()), copy(obj, 0));
        return obj;
    }

    /** Tree base data (a parent field) keeps level and longnumber from its parent and its number. */
    public static void keepTreePath(DynamicObject o) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.ParentBasedataProp) {
                DynamicObject parent = o.getDynamicObject(p.getName());
                String number = o.getString("number") == null ? "" : o.getString("number");
                o.set("level", parent == null ? 1 : parent.getInt("level") + 1);
                o.set("longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
            }
        }
    }

    /** The numbers of the entities that have rows. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The rows as they are now, for a transaction to go back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    /** Goes back to the rows of a snapshot. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        DynamicObject row = table == null ? null : table.get(pk(pk));
        return row == null ? null : copy(row, 2);
    }

    /** The referenced object for a pk: the stored one, or a bare one holding the pk. */
    public static DynamicObject loadReference(String entity, Object pk) {
        Object key = pk(pk);
        if (key == null || Long.valueOf(0L).equals(key) || "".equals(key)) {
            return null;
        }
        DynamicObject row = entity == null ? null : load(entity, key);
        if (row == null) {
            row = newObject(entity);
            row.set("id", key);
        }
        return row;
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        List<DynamicObject> rows = new ArrayList<>();
        if (table == null) {
            return rows;
        }
        for (DynamicObject row : table.values()) {
            DynamicObject c = copy(row, 2);
            if (matches(c, filters)) {
                rows.add(c);
            }
        }
        return rows;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        int n = 0;
        for (Object pk : pks) {
            if (table != null && table.remove(pk(pk)) != null) {
                n++;
            }
        }
        return n;
    }

    /** Sorts rows by an order clause such as "number asc, name desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> compare(value(a, words[0]), value(b, words[0]));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    /** A flat row of the selected fields ("a, b.c, d as e"), as a query returns it. */
    public static DynamicObject project(DynamicObject row, String selectFields) {
        DynamicObjectType type = new DynamicObjectType(row.getDataEntityType().getName());
        DynamicObject flat = new DynamicObject(type);
        for (String field : fields(selectFields)) {
            String[] alias = field.split("(?i)\\s+as\\s+");
            Object v = row.get(alias[0].trim());
            if (v instanceof LocaleString) {
                v = v.toString();
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            flat.set(alias.length > 1 ? alias[1].trim() : alias[0].trim(), v);
        }
        return flat;
    }

    public static List<String> fields(String selectFields) {
        List<String> list = new ArrayList<>();
        if (selectFields != null) {
            for (String f : selectFields.split(",")) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim());
                }
            }
        }
        return list;
    }

    public static boolean matches(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject row, QFilter filter) {
        boolean result = test(row, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean next = matches(row, nest.getFilter());
            result = "or".equals(nest.getOp()) ? result || next : result && next;
        }
        return result;
    }

    private static boolean test(DynamicObject row, QFilter f) {
        String cp = f.getCP();
        Object expected = f.getValue();
        if ("1".equals(f.getProperty()) || f.getProperty() == null) {
            return "1".equals(String.valueOf(expected)) || expected instanceof Number && ((Number) expected).intValue() == 1;
        }
        List<Object> actual = new ArrayList<>();
        collect(row, f.getProperty(), actual);
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        boolean any = false;
        for (Object a : actual) {
            if (compareOne(a, cp, expected)) {
                any = true;
                break;
            }
        }
        if (negative) {
            for (Object a : actual) {
                if (!compareOne(a, cp, expected)) {
                    return false;
                }
            }
            return true;
        }
        return any;
    }

    private static boolean compareOne(Object actual, String cp, Object expected) {
        if (actual == NO_REF && cp.endsWith("null")) {
            return "is null".equals(cp);
        }
        Object a = actual == NO_REF ? Long.valueOf(0L) : actual;
        switch (cp) {
            case "=":
                return same(a, expected);
            case "!=":
            case "<>":
                return a != null && !same(a, expected);
            case ">":
                return a != null && compare(a, expected) > 0;
            case ">=":
                return a != null && compare(a, expected) >= 0;
            case "<":
                return a != null && compare(a, expected) < 0;
            case "<=":
                return a != null && compare(a, expected) <= 0;
            case "in":
                return items(expected).stream().anyMatch(e -> same(a, e));
            case "not in":
                return items(expected).stream().noneMatch(e -> same(a, e));
            case "like":
            case "ftlike":
                return a != null && like(a.toString(), String.valueOf(expected), "ftlike".equals(cp));
            case "not like":
                return a == null || !like(a.toString(), String.valueOf(expected), false);
            case "is null":
                return a == null || "".equals(a) || " ".equals(a);
            case "is not null":
                return !(a == null || "".equals(a) || " ".equals(a));
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private static boolean like(String text, String pattern, boolean contains) {
        if (contains && !pattern.contains("%")) {
            return text.contains(pattern);
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** The values at a dotted path; an entry or multi-reference on the way gives one value a row. */
    private static void collect(Object node, String path, List<Object> out) {
        if (!(node instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) node;
        String ref = path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
        if (!ref.contains(".") && obj.get(ref) == null
                && obj.getDataEntityType().getProperty(ref) instanceof kd.bos.entity.property.BasedataProp) {
            out.add(NO_REF);
            return;
        }
        if (obj.getValues().containsKey(path)) {
            out.add(scalar(obj.getValues().get(path)));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.get(head);
        if (dot < 0) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    out.add(r.containsProperty("fbasedataid") ? scalar(r.get("fbasedataid")) : r.getPkValue());
                }
                if (((DynamicObjectCollection) v).isEmpty()) {
                    out.add(null);
                }
                return;
            }
            out.add(scalar(v));
            return;
        }
        String rest = path.substring(dot + 1);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : rows) {
                collect(r, rest, out);
            }
        } else {
            collect(v, rest, out);
        }
    }

    private static Object scalar(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static Object value(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path, out);
        return out.isEmpty() || out.get(0) == NO_REF ? null : out.get(0);
    }

    public static boolean same(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    private static Object pk(Object pk) {
        if (pk instanceof Number && !(pk instanceof BigDecimal)) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || Long.valueOf(0L).equals(pk(id)) || "".equals(id)) {
            obj.set("id", newId());
        } else {
            obj.set("id", pk(id));
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (!r.containsProperty("fbasedataid")) {
                        assignIds(r);
                    }
                }
            }
        }
    }

    /** A copy of the row; references are read again from the store down to the given depth. */
    public static DynamicObject copy(DynamicObject src, int depth) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        c.getValues().clear();
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject r : rows) {
                    DynamicObject rc = copy(r, depth);
                    copy.add(rc);
                }
                v = copy;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> table = TABLES.get(ref.getDataEntityType().getName());
                DynamicObject stored = table == null ? null : table.get(pk(ref.getPkValue()));
                v = depth > 0 && stored != null ? copy(stored, depth - 1) : ref;
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }
}
