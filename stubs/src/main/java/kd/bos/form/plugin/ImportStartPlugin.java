// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * The import start form: the user uploads the .xlsx and starts the import with OK (btnok; the import
 * runs once the click is done), may reset the file (btnresetfile) and download the template (btndownload).
 */
public class ImportStartPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btndownload", "btnok", "btnresetfile");
    }

    /** "btnresetfile" clears the file; "btnok" queues the import to run after the click. */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnresetfile".equals(key)) {
            getModel().setValue("filepath", null);
        } else if ("btnok".equals(key)) {
            FormView view = (FormView) getView();
            view.runLater(() -> Host.startImport(view));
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
