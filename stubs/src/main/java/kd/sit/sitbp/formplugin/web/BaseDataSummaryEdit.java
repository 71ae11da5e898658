// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.formplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * A base-data card with a summary panel: after binding, the summary form "sitbp_summary" opens in the
 * container "summaryap" with customParam summaryDataMap (field key to shown text).
 */
public class BaseDataSummaryEdit extends HRDataBaseEdit {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadSummary();
    }

    protected List<String> getSummaryFieldCodeList() {
        return new ArrayList<>(Arrays.asList("number", "name"));
    }

    /** The shown text of each summary field that has a value (a reference shows its name). */
    protected Map<String, String> getSummaryDatas() {
        Map<String, String> data = new LinkedHashMap<>();
        for (String key : getSummaryFieldCodeList()) {
            Object value = getModel().getValue(key);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getString("name");
            }
            if (value != null && !value.toString().isEmpty()) {
                data.put(key, value.toString());
            }
        }
        return data;
    }

    protected void loadSummary() {
        FormShowParameter p = new FormShowParameter();
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.getOpenStyle().setTargetKey("summaryap");
        p.setFormId("sitbp_summary");
        p.setCustomParam("summaryDataMap", getSummaryDatas());
        getView().showForm(p);
    }
}
