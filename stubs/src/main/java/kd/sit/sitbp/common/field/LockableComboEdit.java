// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.field;

import kd.bos.form.field.ComboEdit;

/** A combo that the form can lock as a whole: enabling it by row enables or locks the field. */
public class LockableComboEdit extends ComboEdit {
    @Override
    public void setEnable(String rowKey, boolean enable, int... rows) {
        getView().setEnable(enable, getKey());
    }
}
