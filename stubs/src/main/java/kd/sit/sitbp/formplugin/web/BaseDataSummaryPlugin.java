// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The summary form: each entry of customParam summaryDataMap is shown in the label apMap names for its key. */
public class BaseDataSummaryPlugin extends AbstractFormPlugin {
    protected static final Map<String, String> apMap = new HashMap<>();

    static {
        apMap.put("number", "numberap");
        apMap.put("name", "nameap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, String> data = getView().getFormShowParameter().getCustomParam("summaryDataMap");
        if (data == null) {
            return;
        }
        data.forEach((key, text) -> {
            String ap = apMap.get(key);
            Label label = ap == null ? null : getControl(ap);
            if (label != null) {
                label.setText(text);
            }
        });
    }
}
