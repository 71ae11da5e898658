// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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
}
