// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.orm.query;

/** The value of a filter condition that compares with "empty". */
public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "";
    }
}
