/*
 * Controls a shared import start dialog. After binding, it hides the fields listed in the
 * VisibleField custom parameter. The download button opens the template download dialog only after
 * the import permission check passes. Both the permission input and the download target come from
 * custom parameters on the dialog's own show parameter: the check uses BillFormId, while the
 * download dialog opens for BillFormId1.
 */
package kd.sit.sitbs.formplugin.web.welfare.imports;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 公用导入控制插件
 * 描述：公用导入控制插件
 */
public class ImportStartInsurancePlugin extends ImportStartPlugin {
    private static Log log = LogFactory.getLog(ImportStartInsurancePlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        // Every field listed in VisibleField is hidden; when the parameter is missing, all fields
        // stay as they are.
        JSONArray visibleFields = currShowParameter.getCustomParam("VisibleField");
        if (visibleFields == null) {
            return;
        }
        for (Object visibleField : visibleFields) {
            this.getView().setVisible(Boolean.FALSE,visibleField.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        // 下载模板(权限验证)
        if ("btndownload".equals(((Control) evt.getSource()).getKey())) {
            if (validatePermission()) {
                showDownloadTemplateForm();
            }
        }
    }

    private boolean validatePermission() {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        OperationResult result = new OperationResult();
        String orgIdsStr = currShowParameter.getCustomParam("MainOrgIds");
        // MainOrgIds arrives as a JSON array string, e.g. "[1,2]" parses to [1, 2]; a blank value
        // gives an empty org list.
        ImportPermissionParam.Buidler importPermissionParamBuilder =
                new ImportPermissionParam.Buidler().setBizAppId(currShowParameter.getCustomParam("CheckRightAppId"))
                        .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                        .setRealEntityId(currShowParameter.getCustomParam("RealPermissionEntityId"))
                        .setCurrentEntityId(currShowParameter.getCustomParam("BillFormId"))
                        .setOperateName(currShowParameter.getCustomParam("OperateName"))
                        .setPermissionItemId(currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        // Passing the permission check is not enough: a blank BillFormId1 also returns false,
        // because the download dialog needs it as its bill form.
        return validatePermission(importPermissionParamBuilder.build()) && !StringUtils.isBlank(currShowParameter.getCustomParam("BillFormId1"));

    }

    private void showDownloadTemplateForm() {
        // Drops any showForm action already queued for the client, so only the dialog opened below
        // is shown.
        this.getView().getService(IClientViewProxy.class).removeAction("showForm");
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_downloadtemplate");
        // The download dialog opens for BillFormId1 rather than BillFormId, with template type
        // IMPT and the caller's custom plugin attached.
        showParameter.setCustomParam("BillFormId", currShowParameter.getCustomParam("BillFormId1"));
        showParameter.setCustomParam("BillTypeId", currShowParameter.getCustomParam("BillTypeId"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("TemplateType", "IMPT");
        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("OperateKey", currShowParameter.getCustomParam("OperateKey"));
        showParameter.addCustPlugin(currShowParameter.getCustomParam("CustPlugin"));
        this.getView().showForm(showParameter);
        log.info("ImportStartInsurancePlugin.showDownloadTemplateForm: end");
    }
}
