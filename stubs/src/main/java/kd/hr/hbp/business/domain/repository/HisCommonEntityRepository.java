// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Rows of history-model entities. */
public final class HisCommonEntityRepository {
    private HisCommonEntityRepository() {
    }

    /** The version row of the entity with the pk, or null. */
    public static DynamicObject queryHisLineDy(String entity, Object pk) {
        return Store.load(entity, pk);
    }
}
