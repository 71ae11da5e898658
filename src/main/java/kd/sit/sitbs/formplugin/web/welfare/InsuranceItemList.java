/*
 * Manages the insurance-type tree list. On initialize it hides the include-lower and edit buttons
 * and sets the search hint, and outside the sitbs app it limits the tree to the app's country;
 * selection lists skip all of this. beforeDoOperation routes operations: it blocks new on the root
 * node, rebuilds the tree on refresh, replaces the standard import with a modal import form,
 * relaxes reference checks on delete and records which export ran. afterExportFile reads that
 * recorded key from the page cache to rework the exported workbook. closedCallBack refreshes the
 * list when the import form closes.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.EventObject;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.formplugin.web.sinsur.SInsurBatchImportPlugin;
import kd.sit.sitbs.formplugin.web.welfare.imports.InsuranceDownloadTemplatePlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 参保险种管理主页
 */
public class InsuranceItemList extends AbstractTreeListPlugin {

    private static final Log LOGGER = LogFactory.getLog(InsuranceItemList.class);

    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";

    @Override
    public void initialize() {
        super.initialize();
        String entityId = getView().getEntityId();
        // Entity ids containing "f7" mark selection lists; returning here keeps their buttons and
        // skips both the search hint and the country filter.
        if (entityId.contains("f7")) {
            return;
        }
        // 隐藏包含下级选项和编辑按钮
        getView().setVisible(false, "iscontainnow");
        getView().setVisible(false, "iscontainlower");
        getView().setVisible(false, BTN_NEW);
        getView().setVisible(false, BTN_EDIT);
        getView().setVisible(false, BTN_DEL);

        // 设置简单搜索控件属性
        LocaleString localeString = ResManager.getLocaleString("请输入险种名称", "InsuranceTypeProList_0", "sit-sitbs-formplugin");
        Map<String, Object> searchApCtrl = Maps.newHashMapWithExpectedSize(1);
        searchApCtrl.put("emptytip", localeString);
        getView().updateControlMetadata("searchap", searchApCtrl);

        //sitbs无法走到该分支，这里根据appid设定国家地区过滤
        String appKey = getView().getFormShowParameter().getCheckRightAppId();
        Long countryId;
        // The country is looked up from the app id, not the check-right app id. A null result adds
        // no filter, so the tree shows every country.
        if (!HRStringUtils.equals("sitbs", appKey) && (countryId = SInsuranceCommonService.getCountryIdByAppId(getView().getFormShowParameter().getAppId())) != null) {
            getTreeModel().getTreeFilter().add(new QFilter("country.id", "=", countryId));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = getView();
        String entityName = getModel().getDataEntityType().getName();
        switch (operateKey) {
            case "new": {
                ITreeModel treeModel = getTreeModel();
                String currentNodeId = (String) treeModel.getCurrentNodeId();
                // When the root node is current, no insurance type is chosen, so the new operation
                // is cancelled before it starts.
                if (treeModel.getRoot().getId().equals(currentNodeId)) {
                    args.setCancel(true);
                    view.showTipNotification(ResManager.loadKDString("请选择一个险种。", "InsuranceTypeProList_1", "sit-sitbs-formplugin"));
                }
                break;
            }
            case "refresh": {
                // Only the template tree list entity rebuilds its tree here; initializeTree is
                // called directly with a fresh event object whose source is a plain Object.
                if (StringUtils.equals("bos_templatetreelist", entityName)) {
                    this.initializeTree(new EventObject(new Object()));
                }
                break;
            }
            case "bar_import": {
                // The custom import form takes the place of the platform import, so the standard
                // operation is cancelled after the form is opened.
                openBosImportStart(formOperate);
                args.setCancel(true);
                break;
            }
            case "delete": {
                ignoreRefEntityIds(formOperate);
                break;
            }
            // All three export keys are cached, but afterExportFile acts only on exportlist.
            case "exportlist":
            case "exportlistbyselectfields":
            case "exportlist_expt": {
                // 暂存导出按钮的key
                getPageCache().put("exportKey", operateKey);
                break;
            }
            default:
                break;

        }
    }

    public void afterExportFile(ExportFileEvent event) {
        IFormView view = (IFormView) event.getSource();
        // Only a source view whose cached key is exportlist goes on; for the other export keys the
        // method returns here.
        if (view == null || !"exportlist".equals(view.getPageCache().get("exportKey"))) {
            return;
        }
        // The key is cleared before the file is touched, so even a failed edit does not leave it
        // for the next export event.
        view.getPageCache().remove("exportKey");
        File file = event.getFile();

        // A null file means nothing was exported, so there is nothing to edit.
        if (file != null) {

            try (
                    FileInputStream fis =
                            new FileInputStream(file);
                    Workbook workbook = new XSSFWorkbook(fis);

            ) {

                // 开始编辑；
                InsuranceDownloadTemplatePlugin.createInsurancePropDataRows(workbook);

                // Opening the output stream empties the file, so it is opened only after the edit
                // succeeded; the file is then rewritten from the edited in-memory workbook.
                try (
                        FileOutputStream fos =
                                new FileOutputStream(file);
                ) {

                    // 结束编辑，写入文件
                    workbook.write(fos);
                }

            } catch (Exception ex) {
                // Failures are logged and not rethrown, so the export itself still completes; a
                // failed edit leaves the exported file as it was.
                LOGGER.error("InsuranceItemList#afterExportFile error:", ex);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the import form's close, tagged bar_import by openBosImportStart, triggers the
        // refresh operation, so imported types show up in the list.
        switch (closedCallBackEvent.getActionId()) {
            case "bar_import":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 在删除险种的时候，要忽略掉所有引用险种的子表和字段的引用校验
     *
     * @param formOperate 操作
     */
    public static void ignoreRefEntityIds(FormOperate formOperate) {
        // The four names are joined with commas into
        // "hcsi_calperson,hcsi_calperson_tpl,hcsi_sinsuradjrec,hcsi_dclperson", which is set as
        // the ignorerefentityids variable on the operation's option.
        StringJoiner ignoreEntityNames = new StringJoiner(",");
        ignoreEntityNames.add("hcsi_calperson");
        ignoreEntityNames.add("hcsi_calperson_tpl");
        ignoreEntityNames.add("hcsi_sinsuradjrec");
        ignoreEntityNames.add("hcsi_dclperson");
        formOperate.getOption().setVariableValue("ignorerefentityids", ignoreEntityNames.toString());
    }

    /**
     * Builds the custom parameters for the sitbs_insuimportstart form from the list's own show
     * parameter and opens that form modally. The casts require the list to have been opened with a
     * ListShowParameter; otherwise a ClassCastException is thrown.
     */
    private void openBosImportStart(FormOperate formOperate) {
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        // 构造参数
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
        params.put("ServiceAppId", showParam.getCheckRightAppId());
        params.put("CheckRightAppId", showParam.getCheckRightAppId());
        params.put("BillFormId", ((ListShowParameter) showParam).getBillFormId());
        params.put("BillFormId1", ((ListShowParameter) showParam).getBillFormId());
        params.put("ListName", showParam.getCaption());
        // The plugin entries are passed as fully qualified class names from getName(), not as
        // instances.
        params.put("CustPlugin", InsuranceDownloadTemplatePlugin.class.getName());
        params.put("RealPermissionEntityId", ((ListShowParameter) showParam).getBillFormId());
        params.put("PermissionItemId", "4730fc9f000003ae");
        params.put("OperateName", formOperate.getOperateName().getLocaleValue());

        params.put("ImportPlugin", SInsurBatchImportPlugin.class.getName());           //设置所定制的导入插件
        // 打开
        FormShowParameter showParameter = new FormShowParameter();
        // sitbs_insuimportstart
        showParameter.setFormId("sitbs_insuimportstart");
        showParameter.setAppId(showParam.getCheckRightAppId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        showParameter.setParentPageId(view.getFormShowParameter().getPageId());
        // The close callback's action id bar_import is the value closedCallBack matches to refresh
        // the list after the import form closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "bar_import"));
        LOGGER.info("InsuranceItemList.openBosImportStart: ServiceAppId is {}", showParam.getCheckRightAppId());
        getView().showForm(showParameter);
    }

}
