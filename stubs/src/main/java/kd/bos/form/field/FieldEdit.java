// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** The edit control of a field. */
public class FieldEdit extends Control {
    private String fieldKey;
    private String entryKey;
    private kd.bos.entity.datamodel.IDataModel model;

    public String getFieldKey() {
        return fieldKey == null ? getKey() : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.model = model;
    }

    /** A flat field has no column of its own in a grid row. */
    public boolean isFlatField() {
        return false;
    }

    /** The value the field shows for the bound row (or header). */
    public Object getBindingValue(kd.bos.form.BindingContext ctx) {
        Object data = ctx.getDataEntity();
        return data instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) data).get(getFieldKey()) : null;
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
