// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Reads and writes the rows of one entity in the store. */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * selectFields is ignored in this stub, so each row comes back with all its fields, unlike the
     * platform's helper, which loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        Store.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    /**
     * Here too selectFields is ignored and the whole row is loaded, where the platform loads only
     * the listed fields.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }

    /** Flat rows of the selected fields ("group.id" kept under that name). */
    public kd.bos.dataentity.entity.DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (DynamicObject row : Store.query(entityName, filters)) {
            rows.add(Store.project(row, selectFields));
        }
        return rows;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public void delete(Object[] pks) {
        Store.delete(entityName, java.util.Arrays.asList(pks));
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(obj).getPkValue();
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    public int count(String entity, QFilter[] filters) {
        return Store.query(entity, filters).size();
    }

    public void deleteOne(Object pk) {
        Store.delete(entityName, java.util.Collections.singletonList(pk));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    /** A new, empty object of the entity (a main entity here; its entries are empty). */
    public DynamicObject generateEmptyEntryDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }
}
