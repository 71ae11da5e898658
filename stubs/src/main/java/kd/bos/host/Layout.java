// Stand-in of the host platform (kd.bos), not the real thing: a form layout read from src/main/resources.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;

/**
 * One form: its number, the entity it works on, the plugins of its edit form ("plugins") and of its
 * list ("listPlugins"), its fields, its other controls, its operations (key to type), the common
 * filter columns ("filters"), filter scheme columns ("schemeFilters") and list columns of its list;
 * "baseData": true makes its entity type a base data type. A list form with an "entity" of its own is
 * opened by its number as the list's form id. Optional: "mainOrg" (the main org field of the
 * entity), "treeEntity" (the entity whose records a tree list shows as nodes), "filterRefs" (filter
 * column to the entity its lookup offers, where that is not the field's own), "treeField" (the field
 * a tree list's node fills), "importPlugin" (the entity's import plugin), "opPlugins" (operation key
 * to the entity's operation plugins), "buttons" (button key to the key of the operation it runs, where
 * that is not its own key in "operations").
 */
public class Layout {
    private final String number;
    private final JSONObject json;

    public Layout(String number, JSONObject json) {
        this.number = number;
        this.json = json == null ? new JSONObject() : json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getEntity() {
        String entity = json.getString("entity");
        return entity == null ? number : entity;
    }

    public MainEntityType entityType() {
        return Layouts.type(getEntity());
    }

    public List<String> plugins(boolean list) {
        List<String> names = new ArrayList<>();
        JSONArray array = json.getJSONArray(list ? "listPlugins" : "plugins");
        if (array != null) {
            for (Object o : array) {
                names.add(o.toString());
            }
        }
        return names;
    }

    public String operationType(String key) {
        JSONObject ops = json.getJSONObject("operations");
        String type = ops == null ? null : ops.getString(key);
        return type == null ? key : type;
    }

    /** The operation that a click on the button runs: its "buttons" entry, else its own key if it is an operation. */
    public String buttonOperation(String key) {
        JSONObject buttons = json.getJSONObject("buttons");
        if (buttons != null && buttons.containsKey(key)) {
            return buttons.getString(key);
        }
        JSONObject ops = json.getJSONObject("operations");
        return ops != null && ops.containsKey(key) ? key : null;
    }

    /** The list columns: "listColumns", else the header fields of the entity. */
    public List<String> listColumns() {
        List<String> cols = new ArrayList<>();
        JSONArray array = json.getJSONArray("listColumns");
        if (array != null) {
            array.forEach(o -> cols.add(o.toString()));
        } else {
            entityType().getProperties().forEach(p -> {
                if (p instanceof FieldProp) {
                    cols.add(p.getName());
                }
            });
        }
        return cols;
    }

    /** The columns of the list's filter schemes ("schemeFilters"). */
    public List<String> schemeFilterColumns() {
        List<String> cols = new ArrayList<>();
        JSONArray array = json.getJSONArray("schemeFilters");
        if (array != null) {
            array.forEach(o -> cols.add(o.toString()));
        }
        return cols;
    }

    public List<String> filterColumns() {
        List<String> cols = new ArrayList<>();
        JSONArray array = json.getJSONArray("filters");
        if (array != null) {
            array.forEach(o -> cols.add(o.toString()));
        }
        return cols;
    }

    /** The control of the key: a declared control, or the edit of a field of the entity. */
    public Control createControl(String key) {
        JSONObject controls = json.getJSONObject("controls");
        String cls = controls == null ? null : controls.getString(key);
        if (cls == null) {
            cls = Layouts.fieldControl(getEntity(), key);
        }
        return cls == null ? null : (Control) Layouts.instance(cls, Layouts.CONTROL_PACKAGES);
    }
}
