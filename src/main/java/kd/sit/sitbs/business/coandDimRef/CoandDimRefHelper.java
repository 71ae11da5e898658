package kd.sit.sitbs.business.coandDimRef;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** Opens the pages of the relations of welfare payers and standards (sitbs_coanddimref). */
public final class CoandDimRefHelper {
    private CoandDimRefHelper() {
    }

    /** The list of the current relations in a new tab of this page id, with these custom params. */
    public static FormShowParameter showCurrentList(Map<String, Object> params, String pageId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_coanddimref");
        p.setPageId(pageId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCustomParams(params);
        p.getListFilterParameter().setFilter(new QFilter("iscurrentversion", "=", "1"));
        return p;
    }
}
