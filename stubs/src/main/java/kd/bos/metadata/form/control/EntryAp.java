// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

/** The design metadata of an entry grid: its key, its columns and how it shows. */
public class EntryAp {
    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();
    private boolean showSeq;
    private int orderAndFilter;
    private boolean showSelChexkbox;
    private boolean multi;
    private boolean autoRowHeight;

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setAutoRowHeight(boolean autoRowHeight) {
        this.autoRowHeight = autoRowHeight;
    }

    /** The metadata the client gets: "id", the display flags and "columns". */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("showSeq", showSeq);
        control.put("orderAndFilter", orderAndFilter);
        control.put("showSelCheckbox", showSelChexkbox);
        control.put("multi", multi);
        control.put("autoRowHeight", autoRowHeight);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            columns.add(item.createControl());
        }
        control.put("columns", columns);
        return control;
    }

    /** The runtime grid: a container of the columns' edit controls. */
    public Container buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        for (EntryFieldAp item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }
}
