// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin;

import java.io.File;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * The import start form: the user uploads the .xlsx and starts the import (btnok, or Host.importFile
 * runs the import plugin the parameters name) and may download the template (btndownload).
 */
public class ImportStartPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btndownload", "btnok", "btnresetfile");
    }

    /**
     * OK ("btnok") starts the import of the uploaded file (field "filepath") with the import type
     * ("importtype") and key fields ("keyfields") of the form; it runs after the click as a job of
     * the page: the import plugin that the parameter ImportPlugin names, on the bill form BillFormId.
     * The form then shows a success notification with the count of imported bills and an error
     * notification for each failed row ("row: messages"). "btnresetfile" clears the file.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnresetfile".equals(key)) {
            getModel().setValue("filepath", null);
        } else if ("btnok".equals(key)) {
            ((FormView) getView()).runLater(this::startImport);
        }
    }

    private void startImport() {
        String url = (String) getModel().getValue("filepath");
        if (url == null || url.isEmpty()) {
            getView().showTipNotification("请上传引入文件。");
            return;
        }
        FormShowParameter p = getView().getFormShowParameter();
        String checkRightAppId = p.getCustomParam("CheckRightAppId");
        ImportContext ctx = new ImportContext(p.getCustomParam("BillFormId"), p.getAppId(),
                checkRightAppId == null ? p.getCheckRightAppId() : checkRightAppId, new File(url));
        ctx.addOption("importtype", getModel().getValue("importtype"));
        Object keyFields = getModel().getValue("keyfields");
        if (keyFields != null && !keyFields.toString().isEmpty()) {
            ctx.addOption("KeyFields", keyFields.toString());
        }
        BatchImportPlugin plugin;
        try {
            plugin = (BatchImportPlugin) TypesContainer.createInstance(TypesContainer.getOrRegister(p.getCustomParam("ImportPlugin")));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no import plugin " + p.getCustomParam("ImportPlugin"), e);
        }
        ctx.setResult(plugin.importFile(ctx));
        Object data = ctx.getResult().getData();
        getView().showSuccessNotification("引入成功" + (data instanceof List ? ((List<?>) data).size() : 0) + "条。");
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> row : ctx.getLogger().getLogCache().entrySet()) {
            if (ctx.getLogger().getFailedRows().contains(row.getKey())) {
                StringBuilder text = new StringBuilder(row.getKey() + ": ");
                row.getValue().forEach(log -> text.append(log.getMessage()));
                getView().showErrorNotification(text.toString());
            }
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
