// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /** Collapses or expands the panel; kept in the control's state "collapse". */
    public void setCollapse(boolean collapse) {
        ((kd.bos.mvc.form.FormView) getView()).getState(getKey()).put("collapse", collapse);
    }

    /** The controls inside the container. */
    public List<Control> getItems() {
        return items;
    }

    /** Takes the controls of the keys out of the container. */
    public void deleteControls(String... keys) {
        java.util.List<String> gone = java.util.Arrays.asList(keys);
        items.removeIf(c -> gone.contains(c.getKey()));
    }

    /** Puts in controls made from their metadata (each with its "key"). */
    public void addControls(List<java.util.Map<String, Object>> metas) {
        for (java.util.Map<String, Object> meta : metas) {
            Control c = new Control();
            c.setKey((String) meta.get("key"));
            c.setView(getView());
            items.add(c);
        }
    }
}
