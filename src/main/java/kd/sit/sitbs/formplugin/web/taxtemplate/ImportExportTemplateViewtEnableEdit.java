/*
 * Puts a confirmation in front of enable and disable in the template list. The first try of either
 * operation is cancelled in beforeDoOperation and a confirmation is shown instead; confirmCallBack
 * routes the answer by callback id, and on Yes the same operation is invoked again with the option
 * variable "confirmed" set, which lets it pass the check the second time. Enabling a type "1"
 * template asks a second question, with id "DO_ENABLESECOND", before the operation is invoked.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 数据导入导出方案启用禁用界面
 */
public class ImportExportTemplateViewtEnableEdit extends HRDataBaseList {

    /**
     * 操作前事件处理
     *
     * @param args 事件入参
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Only enable and disable are intercepted; every other operation runs without a prompt.
        switch (opKey) {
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

    /**
     * 确认回调
     *
     * @param event 事件入参
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Each callback id maps to the listener registered by one showConfirm call in this class.
        switch (event.getCallBackId()) {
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
     * 启用操作确认回调方法
     *
     * @param event 事件入参
     */
    private void doEnableCallBack(MessageBoxClosedEvent event) {
        // Any answer but Yes ends the flow, and the operation cancelled earlier stays cancelled.
        if (!event.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }
        String templateType = getModel().getDataEntity().getString("templatetype");
        // Type "1" asks a second question, whose message warns that other schemes for the same
        // scene will be disabled, instead of invoking enable at once.
        if ("1".equals(templateType)) {
            String confirmMsg = ResManager.loadKDString("只能启用一个相同适用场景下的数据导入方案，确定要启用该方案并禁用其他方案吗？",
                    "ImportExportTemplateListEnableEdit_0", "sit-sitbs-formplugin");
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DO_ENABLESECOND"));
            return;
        }
        OperateOption op = OperateOption.create();
        // Setting "confirmed" is what lets doEnableConfirm pass on the re-invoked operation
        // instead of prompting again in a loop.
        op.setVariableValue("confirmed", "true");
        this.getView().invokeOperation("enable", op);
    }

    /**
     * 停用操作确认回调方法
     *
     * @param event 事件入参
     */
    private void doDisableCallBack(MessageBoxClosedEvent event) {
        if (event.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("confirmed", "true");
            this.getView().invokeOperation("disable", op);
        }
    }

    /**
     * 启用操作二次确认回调方法
     *
     * @param event 事件入参
     */
    private void doEnable(MessageBoxClosedEvent event) {
        // Reached only from the second question, so a Yes here has been given twice.
        if (event.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("confirmed", "true");
            this.getView().invokeOperation("enable", op);
        }
    }

    /**
     * 启用操作确认
     *
     * @param args 事件入参
     */
    private void doEnableConfirm(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only whether the variable exists is tested; the value placed in the fresh RefObject is
        // never read.
        boolean confirmed = formOperate.getOption().tryGetVariableValue("confirmed", new RefObject<>());
        if (!confirmed) {
            String confirmMsg = ResManager.loadKDString("确定要启用导入导出方案吗？", "ImportExportTemplateEdit_20", "sit-sitbs-formplugin");
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DO_ENABLE"));
            // Cancelling stops this first try; the operation runs only when a Yes re-invokes it
            // with "confirmed" set.
            args.setCancel(true);
        }
    }

    /**
     * 禁用操作确认
     *
     * @param args 事件入参
     */
    private void doDisableConfirm(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // The same presence check as for enable, with "DO_DISABLE" routing the answer to
        // doDisableCallBack.
        boolean confirmed = formOperate.getOption().tryGetVariableValue("confirmed", new RefObject<>());
        if (!confirmed) {
            String confirmMsg = ResManager.loadKDString("确定要禁用导入导出方案吗？", "ImportExportTemplateEdit_21", "sit-sitbs-formplugin");
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DO_DISABLE"));
            args.setCancel(true);
        }
    }

}
