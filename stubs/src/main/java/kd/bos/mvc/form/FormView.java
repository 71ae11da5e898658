// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Layout;
import kd.bos.host.Operations;
import kd.bos.mvc.cache.PageCache;

/**
 * An open form: its parameter, layout, model, controls and plugins, and everything the user sees
 * (notifications, the open message box, control states, child forms, downloads).
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();

    private final FormShowParameter parameter;
    private final Layout layout;
    private final FormDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final java.util.Set<String> customControls = new java.util.HashSet<>();
    private final PageCache pageCache;
    private final ClientViewProxy clientViewProxy = new ClientViewProxy(this);
    private FormView parentView;
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private Object[] messageBox;
    private String messageBoxDetail;
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, Layout layout, FormView parentView) {
        this.parameter = parameter;
        this.layout = layout;
        this.parentView = parentView;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parentView != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parentView.getPageId());
        }
        // a child takes its opener's app where the caller set none
        if (parentView != null && parameter.getAppId() == null) {
            parameter.setAppId(parentView.parameter.getAppId());
        }
        if (parentView != null && parameter.getCheckRightAppId() == null) {
            parameter.setCheckRightAppId(parentView.parameter.getCheckRightAppId());
        }
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = new FormDataModel(layout.entityType(), this);
        PAGES.put(parameter.getPageId(), this);
    }

    public Layout getLayout() {
        return layout;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Calls the event on each plugin, in the layout's order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return layout.getEntity();
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    public FormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && (customControls.contains(key) || layout.createControl(key) == null)) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            c = args.getControl();
            if (c != null) {
                controls.put(key, c);
            }
        }
        if (c == null) {
            c = layout.createControl(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** Binds the rows of each entry grid the form has made so far; their bind listeners hear it. */
    public void bindEntryGrids() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.control.EntryGrid) {
                updateView(c.getKey());
            }
        }
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The form's status (add new, edit, view), kept in its show parameter. */
    public kd.bos.bill.OperationStatus getStatus() {
        return parameter.getStatus();
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        parameter.setStatus(status);
    }

    /** The metadata of the controls the plugins added in loadCustomControlMetas. */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    /** Keys whose controls the plugins supply in onGetControl. */
    public void addCustomControls(String... keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }

    public FormView getParentView() {
        return parentView;
    }

    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    /** The topmost form this one was opened from (the main page), or null for a form opened alone. */
    public IFormView getMainView() {
        FormView v = parentView;
        while (v != null && v.parentView != null) {
            v = v.parentView;
        }
        return v;
    }

    /** The open form of the page id, or null. */
    public static FormView page(String pageId) {
        return PAGES.get(pageId);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        return type == IPageCache.class ? (T) pageCache : null;
    }

    /** The state of a control: "visible", "enable", "lock", "mustinput" and the like. */
    public Map<String, Object> getState(String key) {
        return states.computeIfAbsent(key, k -> new HashMap<>());
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(getState(key).get("visible"));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(getState(key).get("enable"));
    }

    public boolean isEnabled(String key, int row) {
        Object v = getState(key + "#" + row).get("enable");
        return v == null ? isEnabled(key) : (Boolean) v;
    }

    /** Whether the cell of the field in the row is locked for the user. */
    public boolean isLocked(String key, int row) {
        return Boolean.TRUE.equals(getState(key + "#" + row).get("lock"));
    }

    public boolean isMustInput(String key) {
        return Boolean.TRUE.equals(getState(key).get("mustinput"));
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getState(key).put("visible", visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getState(key).put("enable", enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            getState(key + "#" + row).put("enable", enable);
        }
    }

    /** Each notification as {kind, text}; kinds: error, tip, success, message. */
    public List<String[]> getNotifications() {
        return notifications;
    }

    public List<String> getNotifications(String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] n : notifications) {
            if (n[0].equals(kind)) {
                texts.add(n[1]);
            }
        }
        return texts;
    }

    public void showErrorNotification(String text) {
        notifications.add(new String[]{"error", text});
    }

    public void showTipNotification(String text) {
        notifications.add(new String[]{"tip", text});
    }

    public void showSuccessNotification(String text) {
        notifications.add(new String[]{"success", text});
    }

    public void showMessage(String text) {
        notifications.add(new String[]{"message", text});
    }

    public void showMessage(String text, kd.bos.form.MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(text);
    }

    /** Changes a control's metadata (such as "emptytip"); kept in the control's state. */
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        getState(key).putAll(meta);
    }

    public void showFieldTip(FieldTip tip) {
        fieldTips.add(tip);
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    public void showConfirm(String text, MessageBoxOptions options) {
        showConfirm(text, options, (ConfirmCallBackListener) null);
    }

    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messageBox = new Object[]{text, options, listener};
        messageBoxDetail = null;
    }

    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(text, options, listener);
    }

    public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        showConfirm(text, options, listener);
        messageBoxDetail = detail;
    }

    /** The details of the open message box shown by a plugin with its text, or null. */
    public String getMessageBoxDetail() {
        return messageBox == null ? null : messageBoxDetail;
    }

    /** A confirm that hands a custom value back to the answer (getCustomVaule). */
    public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        messageBox = new Object[]{text, options, listener, customValue};
    }

    /** The open message box as {text, options, listener}, or null. */
    public Object[] getMessageBox() {
        return messageBox;
    }

    public void clearMessageBox() {
        messageBox = null;
    }

    public void showForm(FormShowParameter child) {
        children.add(kd.bos.host.Host.open(child, this));
    }

    /** The child forms opened from this one, in order (null where a plugin cancelled the open). */
    public List<FormView> getChildren() {
        return children;
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, layout.operationType(operateKey), option, this);
        op.setListSelectedData(selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, op.getListSelectedData());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = Operations.execute(this, op);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    /** The rows an operation acts on: none on a plain form. */
    protected kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** Binds the form's data, in the host's order: beforeBindData, afterBindData, then the entry grids. */
    public void bindData() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        bindEntryGrids();
    }

    /** Sends the form to the client again: it binds its data again. */
    public void updateView() {
        bindData();
    }

    private final java.util.Set<String> bindingGrids = new java.util.HashSet<>();

    /** Sends a control to the client again: an entry grid binds its rows again (not while it is binding). */
    public void updateView(String key) {
        if (controls.get(key) instanceof kd.bos.form.control.EntryGrid && bindingGrids.add(key)) {
            try {
                ((kd.bos.form.control.EntryGrid) controls.get(key)).bindData();
            } finally {
                bindingGrids.remove(key);
            }
        }
    }

    public void updateView(String key, int row) {
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel() || closed) {
            return;
        }
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        PAGES.remove(getPageId());
        if (parentView != null && parameter.getCloseCallBack() != null) {
            String cls = parameter.getCloseCallBack().getClassName();
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            parentView.fire(p -> {
                if (p == parameter.getCloseCallBack().getPlugin() || p.getClass().getName().equals(cls)) {
                    p.closedCallBack(closedEvent);
                }
            });
        }
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object data) {
        this.returnData = data;
    }

    public void sendFormAction(IFormView view) {
    }

    public void cacheFormShowParameter() {
    }

    private final List<Runnable> jobs = new ArrayList<>();

    /** Runs the job once the user's current action is done, as a background job of the page. */
    public void runLater(Runnable job) {
        jobs.add(job);
    }

    /** Runs the jobs the last action started. */
    public void runJobs() {
        while (!jobs.isEmpty()) {
            jobs.remove(0).run();
        }
    }

    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** The model of an open form, raising propertyChanged on the form's plugins. */
    public static class FormDataModel extends AbstractFormDataModel {
        private final FormView view;

        FormDataModel(MainEntityType type, FormView view) {
            super(type);
            this.view = view;
        }

        @Override
        protected void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs args) {
            view.fire(p -> p.propertyChanged(args));
        }

        @Override
        protected void entryRowsChanged(String change, String entryKey) {
            if ("delete".equals(change)) {
                kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e =
                        new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(entryKey);
                view.fire(p -> p.afterDeleteRow(e));
            } else {
                kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs e =
                        new kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs(entryKey);
                view.fire(p -> {
                    if ("up".equals(change)) {
                        p.afterMoveEntryUp(e);
                    } else {
                        p.afterMoveEntryDown(e);
                    }
                });
            }
        }
    }
}
