// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;

/** The design metadata of one grid column: key, caption and the kind of edit control. */
public class EntryFieldAp {
    private final String key;
    private final LocaleString name;
    private final Class<? extends FieldEdit> editType;

    public EntryFieldAp(String key, LocaleString name, Class<? extends FieldEdit> editType) {
        this.key = key;
        this.name = name;
        this.editType = editType;
    }

    /** The metadata the client gets: "id", "caption" and "type". */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("caption", name == null ? null : name.toString());
        control.put("type", editType.getSimpleName());
        return control;
    }

    /** The runtime edit control of the column. */
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit = TypesContainer.createInstance(editType);
        edit.setKey(key);
        edit.setFieldKey(key);
        return edit;
    }
}
