// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.history;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {
    private BaseDataHisHelper() {
    }

    /** Keeps only the current versions of history-model base data. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "1"));
    }

    /** Whether the form shows a history version: opened from the history list or as a his version. */
    public static boolean isHisPage(IFormView view) {
        java.util.Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        return "hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"))
                || Boolean.TRUE.equals(params.get("ishisversion"));
    }
}
