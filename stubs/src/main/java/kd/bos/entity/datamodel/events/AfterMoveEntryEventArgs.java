// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Rows of an entry were moved one place up or down: their indexes before the move. */
public class AfterMoveEntryEventArgs extends EventObject {
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(Object entryKey, int[] rowIndexs) {
        super(entryKey);
        this.rowIndexs = rowIndexs;
    }
}
