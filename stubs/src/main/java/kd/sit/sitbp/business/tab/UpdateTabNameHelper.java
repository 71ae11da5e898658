// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.tab;

import kd.bos.form.IFormView;

/** Names the tab of a form after one of its fields. */
public class UpdateTabNameHelper {
    public static void updateTabName(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        if (value != null && !value.toString().trim().isEmpty()) {
            view.getFormShowParameter().setCaption(value.toString());
        }
    }
}
