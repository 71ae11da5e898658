// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.list.column;

/** The base of the list column descriptions: the column's field key. */
public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
