// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field; the items the user can pick may be replaced by a plugin. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
