// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Rows of an entry were moved one place up or down; the source is the entry key. */
public class AfterMoveEntryEventArgs extends EventObject {
    public AfterMoveEntryEventArgs(Object entryKey) {
        super(entryKey);
    }
}
