// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * The control of base data by organisations: rows of {@link #CTRL_STRATEGIES} with the fields entity
 * (the base data entity), org (a control org) and ctrlstrategy (its strategy code).
 */
public class BaseDataServiceHelper {
    public static final String CTRL_STRATEGIES = "bos_bdctrlstrategy";

    /** The control orgs of the entity. */
    public static List<Long> getBdCtrlOrgs(String entity) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.query(CTRL_STRATEGIES, new QFilter("entity", "=", entity))) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    /** The control strategy of the entity for the org, or "" when none is set. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        List<DynamicObject> rows = Store.query(CTRL_STRATEGIES, new QFilter("entity", "=", entity),
                new QFilter("org", "=", orgId));
        return rows.isEmpty() ? "" : rows.get(0).getString("ctrlstrategy");
    }

    /** The pks (as Long) that a row of another entity refers to; only referenced pks get an entry. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkReference(String entityName, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (String entity : Store.entities()) {
            if (entity.equals(entityName)) {
                continue;
            }
            for (DynamicObject row : Store.query(entity)) {
                for (Object pk : pks) {
                    Long id = Long.valueOf(String.valueOf(pk));
                    if (!result.containsKey(id) && refers(row, entityName, id)) {
                        result.put(id, new BaseDataCheckRefrenceResult());
                    }
                }
            }
        }
        return result;
    }

    private static boolean refers(DynamicObject row, String entity, Long id) {
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObject && entity.equals(((DynamicObject) v).getDataEntityType().getName())
                    && Store.same(((DynamicObject) v).getPkValue(), id)) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    if (refers(entryRow, entity, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
