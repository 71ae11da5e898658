// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

/** Runs an operation on objects without a form: delete removes them, other types change and save them. */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            if ("delete".equals(operateKey)) {
                Store.delete(entity, Collections.singletonList(obj.getPkValue()));
            } else {
                Operations.apply(obj, operateKey);
                Store.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
