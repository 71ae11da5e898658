// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list;

/** A list column of operation links. */
public class ListOperationColumn extends ListColumn {
    public ListOperationColumn(String listFieldKey) {
        super(listFieldKey);
    }
}
