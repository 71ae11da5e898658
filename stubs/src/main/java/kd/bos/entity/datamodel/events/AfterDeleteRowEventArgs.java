// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Rows of an entry were deleted: their indexes before the delete. */
public class AfterDeleteRowEventArgs extends EventObject {
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(Object entryKey, int[] rowIndexs) {
        super(entryKey);
        this.rowIndexs = rowIndexs;
    }
}
