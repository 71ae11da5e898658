/*
 * Serves as a base for import template download dialogs. The OK button exports each selected
 * template through the subclass's export method and downloads the file; when nothing is selected,
 * template id 0 is exported instead. The new-template button opens a modal add-new page for the
 * template entity, bound to the bill form this dialog was opened for. initialize removes plugins
 * whose names contain "bos" from the view's plugin list. Subclasses supply only export, which
 * receives a file name built from the template or entity name plus the current month and day.
 */
package kd.sit.sitbs.formplugin.web.welfare.imports;

import java.time.LocalDate;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.DownloadTemplatePlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 导入模板下载插件
 *
 */
public abstract class AbstractDownloadTemplatePlugin extends DownloadTemplatePlugin {
    private static Log log = LogFactory.getLog(AbstractDownloadTemplatePlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String BTN_NEWTEMPLATE = "newtemplate";

    @Override
    public void initialize() {
        super.initialize();
        // 去掉名称中含 bos 的插件
        IFormView view = getView();
        FormViewPluginProxy service = view.getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugIns = service.getPlugIns();
        // The match is a case-sensitive substring test on each plugin name.
        plugIns.removeIf((plugIn) -> plugIn.getPluginName().contains("bos"));
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            // 下载
            case BTN_OK:
                pushTemplate();
                break;
            // 新增模板
            case BTN_NEWTEMPLATE:
                BillList list = getControl("billlistap");
                FormShowParameter parameter = new BillShowParameter();
                parameter.setFormId(list.getEntityId());
                // bindEntityId ties the new template to the BillFormId this dialog was opened
                // with.
                parameter.setCustomParam("bindEntityId", getView().getFormShowParameter().getCustomParam("BillFormId"));
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, BTN_NEWTEMPLATE));
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    private void pushTemplate() {
        String billFormId = getView().getFormShowParameter().getCustomParam("BillFormId");
        String importPlugin = "";
        // 额外的自定义业务自定义参数
        String extendData = getView().getFormShowParameter().getCustomParam("ExtendData");
        BillList billList = getView().getControl("billlistap");
        Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
        // With no selection, a single id of 0 is used; buildFileName then skips loading and names
        // the file after the entity.
        if (templates == null || templates.length == 0) {
            templates = new Object[]{0L};
        }
        // A blank BillFormId shows an unsupported-type message and exports nothing.
        if (!StringUtils.isBlank(billFormId)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
            LocalDate now = LocalDate.now();
            // Each selected template is exported and downloaded separately, so three selected
            // templates start three downloads.
            for (Object template : templates) {
                String fileName = buildFileName(mainEntityType, template, now);
                String url = export(template.toString(), getView().getFormShowParameter().getServiceAppId(), billFormId,
                        StringUtils.isBlank(importPlugin) ? "" : importPlugin, extendData,
                        fileName);
                log.info("AbstractDownloadTemplatePlugin.pushTemplate, export template ,url is {}", url);
                getView().download(UrlService.getAttachmentFullUrl(url));
                // Sends the queued download action to the client once per file, inside the loop.
                getView().sendFormAction(getView());
            }
        } else {
            getView().showMessage(ResManager.loadKDString("不支持的类型", "AbstractDownloadTemplatePlugin_1", "sit-sitbs-formplugin", new Object[0]));
        }
        log.info("AbstractDownloadTemplatePlugin.pushTemplate: end");
    }

    private String buildFileName(MainEntityType mainEntityType, Object template, LocalDate now) {
        DynamicObject templateData = null;
        // Only positive ids are loaded from bos_importtemplate; id 0 leaves templateData null.
        if ((long) template > 0) {
            templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        }
        String fileName = ResManager.loadKDString("数据模板", "AbstractDownloadTemplatePlugin_0", "sit-sitbs-formplugin", new Object[0]).concat("_");
        String extentName;
        // A template name that is null or only whitespace falls back to the entity display name,
        // and an empty display name falls back to a fixed default label.
        if (templateData != null && templateData.getString("name") != null && templateData.getString("name").trim().length() > 0) {
            extentName = templateData.getString("name");
        } else {
            extentName = mainEntityType.getDisplayName().getLocaleValue();
        }
        extentName =  StringUtils.isEmpty(extentName) ? ResManager.loadKDString("险种项目系统默认模板", "AbstractDownloadTemplatePlugin_2", "sit-sitbs-formplugin", new Object[0]) : extentName;
        // Spaces become underscores and month and day are zero-padded with Locale.ROOT, e.g.
        // template "Base Rates" on 5 March gives the prefix followed by "Base_Rates_0305".
        fileName = (fileName + extentName).replaceAll(" ", "_");
        return fileName + "_" + String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
    }

    /**
     * Must build the template file and return its attachment url; pushTemplate expands that url
     * with getAttachmentFullUrl before downloading. importPlugin arrives as an empty string when
     * blank.
     */
    public abstract String export(String templateId, String serviceAppId, String billFormId, String importPlugin, String extendData, String fileName);

}
