// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.events;

import java.util.EventObject;

/** Raised while a form opens; the source is its FormShowParameter. */
public class LoadCustomControlMetasArgs extends EventObject {
    private final java.util.List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    /** The metadata of the controls the plugins add (each a map with "id" and "items"). */
    public java.util.List<java.util.Map<String, Object>> getItems() {
        return items;
    }
}
