// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The design metadata of a flex panel: its key and its child panels. */
public class FlexPanelAp {
    private String key;
    private final List<FlexPanelAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<FlexPanelAp> getItems() {
        return items;
    }

    /** The metadata the client gets: "id", "type" and the children under "items". */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("type", "flexpanel");
        List<Map<String, Object>> children = new ArrayList<>();
        for (FlexPanelAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
