/*
 * Puts a confirmation step in front of the enable and disable operations on the template list. The
 * first call of either operation carries no "confirmed" option, so it shows a confirm dialog and
 * is cancelled. When the user answers Yes in the callback, the same operation is invoked again
 * with confirmed=true, and this time it passes through. Enabling also counts the selected
 * templates whose templatetype is "1": with one there is a second confirm, and with several the
 * operation is refused.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbs.business.taxtemplate.TaxImportExportTmpDBHelper;

public class ImportExportTemplateListEnableEdit extends HRDataBaseList {
    /**
     * 前置操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Only enable and disable are intercepted; every other operation passes through unchanged.
        switch(opKey){
            case "enable":
                doEnableConfirm(args);
                break;
            case "disable":
                doDisableConfirm(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The callback ids match the ConfirmCallBackListener ids created in the confirm methods
        // below.
        switch (event.getCallBackId()){
            case "DO_ENABLE":
                doEnableCallBack(event);
                break;
            case "DO_DISABLE":
                doDisableCallBack(event);
                break;
            case "DO_ENABLESECOND":
                doEnable(event);
                break;
            default:
                break;
        }
    }

    /**
     * 确认框 ：启用 对应回传
     * @param event
     */
    private void doEnableCallBack(MessageBoxClosedEvent event) {
        // Any answer other than Yes ends the flow, and nothing is enabled.
        if(!event.getResult().equals(MessageBoxResult.Yes)){
            return;
        }
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // The selected primary keys are read as Long and loaded in a single query to inspect their
        // templatetype.
        Set<Long> set = new HashSet<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
            set.add(primaryKeyValue);
        }
        DynamicObject[] queryTemplates = TaxImportExportTmpDBHelper.queryTemplates(set, null);
        int importCount = 0;
        for (DynamicObject dy : queryTemplates) {
            String templateType = dy.getString("templatetype");
            if ("1".equals(templateType)) {
                importCount++;
            }
        }
        // Exactly one type "1" template asks again through DO_ENABLESECOND; more than one shows an
        // error and enables nothing; none goes straight on to enable.
        if (importCount == 1) {
            String confirmMsg = ResManager.loadKDString("只能启用一个相同适用场景下的数据导入方案，确定要启用该方案并禁用其他方案吗？",
                    "ImportExportTemplateListEnableEdit_0", "sit-sitbs-formplugin",
                    new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DO_ENABLESECOND"));
            return;
        } else if (importCount > 1) {
            String msg = String.format(ResManager.loadKDString("导入方案不支持批量启用操作。",
                    "ImportExportTemplateListEnableEdit_1", "sit-sitbs-formplugin",
                    new Object[0]));
            this.getView().showErrorNotification(msg);
            return;
        }
        // The confirmed variable makes doEnableConfirm skip its prompt when the operation comes
        // back, so the dialog does not loop.
        OperateOption op = OperateOption.create();
        op.setVariableValue("confirmed", "true");
        this.getView().invokeOperation("enable", op);
    }

    /**
     * 确认框: 禁用 回调信息
     * @param event
     */
    private void doDisableCallBack(MessageBoxClosedEvent event) {
        // Disable needs only this single confirmation before it is invoked again as confirmed.
        if (event.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("confirmed", "true");
            this.getView().invokeOperation("disable", op);
        }
    }

    /**
     * 确认框： 二次启用
     * @param event
     */
    private void doEnable(MessageBoxClosedEvent event){
        // Answering Yes to the second prompt invokes enable as confirmed; any other answer leaves
        // the templates unchanged.
        if (event.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("confirmed", "true");
            this.getView().invokeOperation("enable", op);
        }
    }

    /**
     * 确认框：启用提示
     * @param args
     */
    private void doEnableConfirm(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // The result is true when the operation option already carries the confirmed variable,
        // meaning it was re-invoked from a callback.
        boolean confirmed = formOperate.getOption().tryGetVariableValue("confirmed", new RefObject());
        if (!confirmed) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // With no rows selected, the operation is cancelled with a tip and no dialog is shown.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                        "ImportExportTemplateEdit_1", "sit-sitbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String confirmMsg = ResManager.loadKDString("确定要启用导入导出方案吗？", "ImportExportTemplateListEnableEdit_2",
                    "sit-sitbs-formplugin", new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DO_ENABLE"));
            // The original operation is always cancelled here; the real enable runs later through
            // invokeOperation in a callback.
            args.setCancel(true);
        }
    }

    /**
     * 确认框： 禁用提示
     * @param args
     */
    private void doDisableConfirm(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Disable uses the same confirmed check, so the re-invoked operation from
        // doDisableCallBack passes straight through.
        boolean confirmed = formOperate.getOption().tryGetVariableValue("confirmed", new RefObject());
        if (!confirmed) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                        "ImportExportTemplateEdit_1", "sit-sitbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String confirmMsg = ResManager.loadKDString("确定要禁用导入导出方案吗？", "ImportExportTemplateListEnableEdit_3",
                    "sit-sitbs-formplugin", new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DO_DISABLE"));
            args.setCancel(true);
        }
    }


}
