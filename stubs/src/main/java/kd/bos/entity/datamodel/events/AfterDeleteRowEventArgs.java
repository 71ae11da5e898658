// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Rows of an entry were deleted; the source is the entry key. */
public class AfterDeleteRowEventArgs extends EventObject {
    public AfterDeleteRowEventArgs(Object entryKey) {
        super(entryKey);
    }
}
