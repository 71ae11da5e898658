// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.list.column;

/** A column of a list page. */
public class ColumnDesc {
    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
