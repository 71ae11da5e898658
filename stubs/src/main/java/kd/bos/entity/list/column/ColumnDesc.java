// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.list.column;

/** A column of a list page. */
public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String fieldKey) {
        super(fieldKey);
    }

    public String getFieldKey() {
        return getKey();
    }
}
