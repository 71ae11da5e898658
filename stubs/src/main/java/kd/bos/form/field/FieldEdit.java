// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** The edit control of a field. */
public class FieldEdit extends Control {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey == null ? getKey() : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setVisible(String rowKey, boolean visible) {
        getView().setVisible(visible, getKey());
    }

    public void setEnable(String rowKey, boolean enable, int... rows) {
        FormView v = (FormView) getView();
        if (rows == null || rows.length == 0) {
            v.setEnable(enable, getKey());
        } else {
            for (int row : rows) {
                v.setEnable(enable, row, getKey());
            }
        }
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).getState(getKey()).put("mustinput", mustInput);
    }
}
