// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

import kd.bos.dataentity.metadata.IDataEntityType;

/** What a control binds to: the row's type, the row object and its index. */
public class BindingContext {
    private final IDataEntityType entityEntityType;
    private final Object dataEntity;
    private final int rowIndex;

    public BindingContext(IDataEntityType entityEntityType, Object dataEntity, int rowIndex) {
        this.entityEntityType = entityEntityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public IDataEntityType getEntityEntityType() {
        return entityEntityType;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
