// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.servicehelper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SITShowFormServiceHelper {
    public static final String CONFIRM_FORM = "sitbp_operationconfirm";

    private SITShowFormServiceHelper() {
    }

    /**
     * The modal confirm form of an operation: customParams operateKey, title, details and
     * canContinue. Closing it with Boolean.TRUE means "continue".
     */
    public static FormShowParameter getOperationConfirmParameter(CloseCallBack callBack, String operateKey, String title,
                                                                 List<String> details, boolean canContinue) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(CONFIRM_FORM);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        p.setCustomParam("operateKey", operateKey);
        p.setCustomParam("title", title);
        p.setCustomParam("details", details);
        p.setCustomParam("canContinue", canContinue);
        return p;
    }
}
