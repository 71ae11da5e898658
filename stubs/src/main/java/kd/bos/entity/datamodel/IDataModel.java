// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    /** A service of the model: the base-data service; no other in this stand-in. */
    @SuppressWarnings("unchecked")
    default <T> T getService(Class<T> type) {
        return type == kd.bos.service.IBaseDataService.class ? (T) new kd.bos.service.IBaseDataService() {
        } : null;
    }

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Sets a value in a row of an entry under a parent row; entries here have no parent rows. */
    default void setValue(String key, Object value, int row, int parentRow) {
        setValue(key, value, row);
    }

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRows(String entryKey, int[] rows);

    void moveEntryRowsUp(String entryKey, int[] rows);

    void moveEntryRowsDown(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    boolean isDataLoaded();

    void setDataChanged(boolean changed);
}
