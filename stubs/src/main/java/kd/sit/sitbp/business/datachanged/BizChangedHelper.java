// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.datachanged;

import java.util.List;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Marks or unmarks fields of an object as changed by the user. */
public final class BizChangedHelper {
    private BizChangedHelper() {
    }

    public static void operateBizChangedSet(DynamicObject obj, List<String> fields, OperateEnum operate) {
        DataEntityState state = obj.getDataEntityState();
        for (String field : fields) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(field);
            if (p != null) {
                state.setBizChanged(p.getOrdinal(), operate == OperateEnum.ADD);
            }
        }
    }

    public enum OperateEnum {
        ADD, DELETE
    }
}
