// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * Locks of an operation on a record, kept as rows of entity {@link #LOCKS} (entity, dataid, operation,
 * user). A lock held by another user cannot be taken; the holder may take it again.
 */
public class MutexServiceHelper {
    public static final String LOCKS = "sitbp_mutexlock";

    private static List<DynamicObject> locks(String entity, String dataId, String operation) {
        return Store.query(LOCKS, new QFilter("entity", "=", entity), new QFilter("dataid", "=", dataId),
                new QFilter("operation", "=", operation));
    }

    public static BaseResult<MutexLockInfo> require(String entity, String dataId, String operation) {
        long user = RequestContext.get().getCurrUserId();
        List<DynamicObject> held = locks(entity, dataId, operation);
        if (!held.isEmpty()) {
            long holder = held.get(0).getLong("user");
            return new BaseResult<>(holder == user, new MutexLockInfo(holder));
        }
        DynamicObject lock = Store.newObject(LOCKS);
        lock.set("entity", entity);
        lock.set("dataid", dataId);
        lock.set("operation", operation);
        lock.set("user", user);
        Store.save(lock);
        return new BaseResult<>(true, new MutexLockInfo(user));
    }

    /** Releases the current user's lock. */
    public static void release(String entity, String dataId, String operation) {
        for (DynamicObject lock : locks(entity, dataId, operation)) {
            if (lock.getLong("user") == RequestContext.get().getCurrUserId()) {
                Store.delete(LOCKS, Collections.singletonList(lock.getPkValue()));
            }
        }
    }
}
