// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ImportPermissionParam;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * The import start form: the user uploads the .xlsx and starts the import with OK (btnok; the host
 * starts it after the click), may reset the file (btnresetfile) and download the template (btndownload).
 */
public class ImportStartPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btndownload", "btnok", "btnresetfile");
    }

    /** "btnresetfile" clears the file. */
    @Override
    public void click(EventObject evt) {
        if ("btnresetfile".equals(((Control) evt.getSource()).getKey())) {
            getModel().setValue("filepath", null);
        }
    }

    /**
     * Whether the current user holds the permission item on the real entity in the app (from the
     * grant table); if not, the result fails and the user is told.
     */
    protected boolean validatePermission(ImportPermissionParam param) {
        if (SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), param.getBizAppId(),
                param.getRealEntityId(), param.getPermissionItemId())) {
            return true;
        }
        String message = "无“" + param.getOperateName() + "”的权限，请联系管理员。";
        if (param.getResult() != null) {
            param.getResult().setSuccess(false);
        }
        getView().showTipNotification(message);
        return false;
    }
}
