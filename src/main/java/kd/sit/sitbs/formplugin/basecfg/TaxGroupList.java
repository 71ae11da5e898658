/*
 * Runs the tax group list. Enable and disable use a two-round confirmation: the first request is
 * cancelled and a prompt is shown, and a Yes runs the operation again with a marker option that
 * lets it pass. Clicking a group's name opens the tax category list in a new main tab and passes
 * the group id, which that list uses to preselect its group filter.
 */
package kd.sit.sitbs.formplugin.basecfg;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 个税大类列表插件
 */
public class TaxGroupList extends HRDataBaseList {

    /**
     * 禁用 二次操作字段
     */
    private static final String DISABLE_AFTERCONFIRM = "notfirstdisable";
    /**
     * 启用 二次操作字段
     */
    private static final String ENABLE_AFTERCONFIRM = "notfirstenable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "disable":
                RefObject<String> disableAfterConfirm = new RefObject<>();
                // No marker means the request came from the user, so it is cancelled and a prompt
                // is shown; only confirmCallBack puts the marker, and its value is not read.
                if (!formOperate.getOption().tryGetVariableValue(TaxGroupList.DISABLE_AFTERCONFIRM, disableAfterConfirm)) {
                    this.confirmDisable();
                    args.setCancel(true);
                }
                break;
            case "enable":
                RefObject<String> enableAfterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue(TaxGroupList.ENABLE_AFTERCONFIRM, enableAfterConfirm)) {
                    this.confirmEnable();
                    args.setCancel(true);
                }
            default:
                break;
        }
    }

    private void confirmEnable() {
        String msg = ResManager.loadKDString("启用后在新增个税项目时将可以使用该个税大类及其下属的全部个税种类，确定要启用选中的个税大类吗？",
                "TaxGroupList_1", "sit-sitbs-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("enable"));
    }

    /**
     * 禁用提示
     */
    private void confirmDisable() {
        String msg = ResManager.loadKDString("禁用后在新增个税项目时将无法使用该个税大类及其下属的全部个税种类，确定要禁用选中的个税大类吗？",
                "TaxGroupList_0", "sit-sitbs-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("disable"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent ex) {
        switch (ex.getCallBackId()) {
            case "disable":
                if (MessageBoxResult.Yes.equals(ex.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    // The re-run carries the marker, so beforeDoOperation lets it through instead
                    // of asking again.
                    operateOption.setVariableValue(TaxGroupList.DISABLE_AFTERCONFIRM, "true");
                    this.getView().invokeOperation("disable", operateOption);
                }
                break;
            case "enable":
                if (MessageBoxResult.Yes.equals(ex.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(TaxGroupList.ENABLE_AFTERCONFIRM, "true");
                    this.getView().invokeOperation("enable", operateOption);
                }

            default:
                break;
        }
    }

    /**
     * 表超链接事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled for every field, including fields this
        // method does not handle further.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) billList.getFocusRowPkId();
        // Reloads the focused row so that a record deleted since the list was loaded is caught
        // before anything opens.
        DynamicObject dynamicObject = queryTaxGroupByPkId(pkId);
        if (dynamicObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "TaxGroupList_2", "sit-sitbs-formplugin"));
            // Refreshing removes the stale row from the list after the error notice.
            this.getView().invokeOperation("refresh");
            return;
        }
        String fieldName = args.getFieldName();
        // 名称点击跳转到个税种类列表
        if ("name".equals(fieldName)) {
            openTaxCategory(dynamicObject);
        }

    }

    /**
     * 用主页签打开个税种类列表
     *
     * @param dynamicObject 个税大类数据
     */
    private void openTaxCategory(DynamicObject dynamicObject) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("sitbs_taxcategory");
        // Read back by TaxCategoryList.filterContainerInit as a Long and used as the default of
        // its taxgroupsearch.name filter.
        listShowParameter.setCustomParam("taxgroupid", dynamicObject.getLong("id"));
        // 打开列表
        this.getView().showForm(listShowParameter);
    }

    private DynamicObject queryTaxGroupByPkId(Long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxgroup");
        // Returns null when no tax group has this id, which the hyperlink handler reports as data
        // that no longer exists.
        return helper.queryOne(id);
    }
}
