// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;

public class HRPermUtil {
    /** The app a form's rights are checked in: its check-right app, else its app. */
    public static String getAppIdFromShowParam(FormShowParameter parameter) {
        String app = parameter.getCheckRightAppId();
        return app == null || app.isEmpty() ? parameter.getAppId() : app;
    }
}
