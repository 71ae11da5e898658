// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The rows of an entry grid are bound to it; the source is the grid. */
public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
