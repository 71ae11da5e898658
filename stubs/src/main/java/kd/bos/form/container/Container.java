// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /** The controls inside the container. */
    public List<Control> getItems() {
        return items;
    }
}
