// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The rows of an entry grid are bound to it; the source is the grid. */
public class EntryGridBindDataEvent extends EventObject {
    private final DynamicObjectCollection entityCollection;

    public EntryGridBindDataEvent(Object source, DynamicObjectCollection entityCollection) {
        super(source);
        this.entityCollection = entityCollection;
    }
}
