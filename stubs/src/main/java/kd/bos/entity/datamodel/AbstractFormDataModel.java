// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.host.Store;

/**
 * The data of an open form: one object of the form's entity, its entries, and the change events
 * that setting a value raises (none between beginInit and endInit).
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private MainEntityType type;
    private DynamicObject dataEntity;
    private int initLevel;
    private boolean dataChanged;
    private boolean dataLoaded;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    /** Raised for a real change outside beginInit/endInit. */
    protected abstract void propertyChanged(PropertyChangedArgs args);

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The flag is ignored here and the same object is always returned; in the platform, passing
     * true makes sure the entry rows are loaded into the returned object.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** Works on another type from now on (a plugin's copy with more properties), with a new empty object. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null) {
            String entry = entryOf(key);
            if (entry != null) {
                p = ((EntryProp) type.getProperty(entry)).getItemType().getProperty(key);
            }
        }
        if (p == null) {
            FieldProp f = new FieldProp();
            f.setName(key);
            f.setParent(type);
            p = f;
        }
        return p;
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String key) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0) {
            row = getEntryCurrentRowIndex(entry);
        }
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        if (type.getProperty(key) instanceof EntryProp) {
            return getEntryEntity(key);
        }
        DynamicObject o = owner(key, row);
        return o == null ? null : o.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject o = owner(key, row);
        if (o == null) {
            return;
        }
        IDataEntityProperty prop = getProperty(key);
        String refEntity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
        if (refEntity != null && value != null && !(value instanceof DynamicObject)
                && Store.load(refEntity, value) == null) {
            // no record holds the id: the field stays empty
            value = null;
        }
        Object old = o.get(key);
        o.set(key, value);
        if (prop instanceof LargeTextProp) {
            o.set(key + "_tag", value);
        }
        if (prop instanceof ParentBasedataProp || "number".equals(key)) {
            Store.keepTreePath(o);
        }
        Object now = o.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initLevel == 0) {
            IDataEntityProperty declared = o.getDynamicObjectType().getProperty(key);
            if (declared != null) {
                o.getDataEntityState().setBizChanged(declared.getOrdinal(), true);
            }
            int index = entryOf(key) == null ? 0 : getEntryEntity(entryOf(key)).indexOf(o);
            propertyChanged(new PropertyChangedArgs(this, getProperty(key),
                    new ChangeData[]{new ChangeData(index, o, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return a != null && b != null && a.toString().equals(b.toString());
        }
        return Store.same(a, b);
    }

    /**
     * No add-row event is raised for the new row here, while the platform notifies the model's
     * change listeners (afterAddRow) when a row is created this way.
     */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        dataChanged = true;
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Creates an entry row for each row of the setter, with its values (a reference by its pk). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
        int[] rows = new int[vs.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(rows[i]);
            vs.getRows().get(i).forEach(row::set);
        }
        return rows;
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    /** Deletes the rows, numbers the rest 1..n in "seq" and raises afterDeleteRow. */
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
                dataChanged = true;
            }
        }
        renumber(entry);
        entryRowsChanged("delete", entryKey);
    }

    /** Moves each row one place up (a row that cannot move keeps the ones below it), then afterMoveEntryUp. */
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        moveRows(entryKey, rows, -1);
        entryRowsChanged("up", entryKey);
    }

    /** Moves each row one place down (a row that cannot move keeps the ones above it), then afterMoveEntryDown. */
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        moveRows(entryKey, rows, 1);
        entryRowsChanged("down", entryKey);
    }

    private void moveRows(String entryKey, int[] rows, int step) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        java.util.Set<Integer> stuck = new java.util.HashSet<>();
        for (int i = 0; i < sorted.length; i++) {
            int row = step < 0 ? sorted[i] : sorted[sorted.length - 1 - i];
            int to = row + step;
            if (to < 0 || to >= entry.size() || stuck.contains(to)) {
                stuck.add(row);
                continue;
            }
            entry.set(to, entry.set(row, entry.get(to)));
            dataChanged = true;
        }
        renumber(entry);
    }

    private static void renumber(DynamicObjectCollection entry) {
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
    }

    /** Raised after rows of an entry were deleted ("delete") or moved ("up", "down"). */
    protected void entryRowsChanged(String change, String entryKey) {
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    /** Whether the form's data was created or loaded (the host marks it before afterCreateNewData/afterLoadData). */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public void load(Object pk) {
        DynamicObject loaded = Store.load(type.getName(), pk);
        if (loaded != null) {
            dataEntity = loaded;
        }
        dataChanged = false;
    }
}
