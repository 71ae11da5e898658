// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    void setStatus(kd.bos.bill.OperationStatus status);

    void addCustomControls(String... keys);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getMainView();

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showErrorNotification(String text);

    void showTipNotification(String text);

    void showSuccessNotification(String text);

    void showMessage(String text);

    void showMessage(String text, MessageTypes type, ConfirmCallBackListener listener);

    void updateControlMetadata(String key, java.util.Map<String, Object> meta);

    void showFieldTip(FieldTip tip);

    void showConfirm(String text, MessageBoxOptions options);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                     java.util.Map<Integer, String> buttonNames, String customValue);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    /** Shows a cell of an entry under a parent row again; nothing to do in this stand-in. */
    default void updateView(String key, int row, int parentRow) {
    }

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void download(String url);
}
