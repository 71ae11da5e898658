/*
 * Backs the edit page of an import/export template: it locks three combo fields, keeps the
 * "ismustinput" and "isexport" ticks of each entry row consistent, and sets toolbar visibility by
 * page status and after each operation. A click on a row's "taxdisplayname" opens a field
 * selector, and its result comes back through closedCallBack, which writes either a field key or a
 * tax item into the current row. The three combo keys must be registered in initialize before
 * onGetControl can replace them with LockableComboEdit. After data binding, init runs, and only
 * then is the data-changed flag cleared.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.TaxTemplateImportTaxDataEnum;
import kd.sit.sitbp.common.field.LockableComboEdit;
import kd.sit.sitbs.business.taxtemplate.TaxTemplateHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据导入导出方案单据界面插件
 */
public class ImportExportTemplateViewEdit extends HRDataBaseEdit {

    /**
     * Written to only by the permission check of the copy operation in beforeDoOperation.
     */
    private static final Log logger = LogFactory.getLog(ImportExportTemplateViewEdit.class);

    /**
     * The same three keys are registered in initialize, swapped for LockableComboEdit in
     * onGetControl and disabled by name in beforeBindData, so a key added here should also be
     * added to that array.
     */
    private final Set<String> combos = Sets.newHashSet("countrytype", "templatetype", "scenetype");

    @Override
    public void initialize() {
        // Registering the keys here is what lets onGetControl hand back its own control for each
        // of them.
        getView().addCustomControls(combos.toArray(new String[0]));
    }

    @Override
    public void onGetControl(OnGetControlArgs event) {
        super.onGetControl(event);
        String key = event.getKey();
        // Keys outside the set keep whatever control super.onGetControl chose.
        if (combos.contains(key)) {
            LockableComboEdit edit = new LockableComboEdit();
            edit.setView(this.getView());
            edit.setKey(key);
            event.setControl(edit);
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // Only an existing record (VIEW or EDIT) gets the combos locked; ADDNEW and other statuses
        // leave them editable.
        if (OperationStatus.VIEW.equals(viewStatus) || OperationStatus.EDIT.equals(viewStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"countrytype", "templatetype", "scenetype"});
        }
    }

    /**
     * 注册监听
     *
     * @param event 事件
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addItemClickListeners(new String[]{"tbmain"});
        this.addClickListeners(new String[]{"taxdisplayname"});
    }

    /**
     * 属性变更事件监听
     *
     * @param event 事件入参
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        IDataModel model = this.getModel();
        // 获取变化字段
        String fieldKey = event.getProperty().getName();
        // Only the first entry of the change set is read; its row and parent row indexes locate
        // the entry cell to adjust.
        ChangeData data = event.getChangeSet()[0];
        switch (fieldKey) {
            case "ismustinput":
                boolean newValue = (boolean) data.getNewValue();
                // 如果必填设置了一定是可以导出的
                if (newValue) {
                    int parentRowIndex = event.getChangeSet()[0].getParentRowIndex();
                    int rowIndex = event.getChangeSet()[0].getRowIndex();
                    model.setValue("isexport", Boolean.TRUE, rowIndex, parentRowIndex);
                }
                break;
            case "isexport":
                boolean newExport = (boolean) data.getNewValue();
                // Unticking export on a mandatory row is undone; on an optional row the visible
                // name is replaced instead.
                if (!newExport) {
                    int rowIndex = event.getChangeSet()[0].getRowIndex();
                    DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                    boolean mustInput = entry.getBoolean("ismustinput");
                    if (mustInput) {
                        int parentRowIndex = event.getChangeSet()[0].getParentRowIndex();
                        // Wrapped in beginInit/endInit so restoring the tick does not fire
                        // propertyChanged again and re-enter this branch; the cell is then sent
                        // to the client again.
                        model.beginInit();
                        model.setValue("isexport", Boolean.TRUE, rowIndex, parentRowIndex);
                        model.endInit();
                        this.getView().updateView("isexport", rowIndex);
                        String content = ResManager.loadKDString("必填的数据必须导出。", "ImportExportTemplateViewEdit_0", "sit-sitbs-formplugin");
                        this.getView().showTipNotification(content);
                    } else {
                        // For example, a row showing a tax item name becomes the ignore text,
                        // while a blank name stays blank because isNoneBlank with one argument is
                        // false for it.
                        String displayName = entry.getString("taxdisplayname");
                        if (StringUtils.isNoneBlank(displayName)) {
                            model.setValue("taxdisplayname", ResManager.loadKDString("导出时将忽略该字段", "ImportExportTemplateEdit_4", "sit-sitbs-formplugin"), rowIndex);
                        }
                    }

                } else {

                    // Re-ticking passes the whole model and view to
                    // TaxTemplateHelper.setDisplayName, the same call initEntry makes first,
                    // rather than fixing this row alone.
                    TaxTemplateHelper.setDisplayName(this.getModel(), this.getView());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // The selector's result returns through closedCallBack under the callback id
            // "fieldselectorack".
            case "taxdisplayname":
                showFieldSelector();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //更新状态
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // Save and disable both write status "C" into the model before the operation itself
            // runs.
            case "save":
            case "disable":
                this.getModel().setValue("status", "C");
                break;
            case "copy":
                // 复制权限控制
                long userId = RequestContext.get().getCurrUserId();
                String appId = this.getView().getFormShowParameter().getCheckRightAppId();
                // The user id, the check-right app id of the form and the fixed entity and
                // permission item decide whether the copy may go on.
                boolean hasPerm = SITPermissionServiceHelper.hasPerm(userId, appId,
                        "sitbs_taxtemplate", "47156aff000000ac");
                logger.info("DEV---TaxTemplate log----------------{}---{}---{}", userId, appId, hasPerm);
                // Throwing KDBizException stops the copy and shows the no-permission tip built
                // around the "复制新增" label.
                if (!hasPerm) {
                    String msg = ResManager.loadKDString("复制新增", "ImportExportTemplateViewEdit_2", "swc-hsas-formplugin");
                    throw new KDBizException(SITPermissionServiceHelper.getNoPermTips(msg));
                }

                IFormView view = this.getView();
                // After the check passes, save is shown and copy hidden, so the copy cannot be
                // started again from the same page.
                view.setVisible(Boolean.TRUE, new String[]{"bar_save"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_copy"});
                break;
            default:
                break;
        }


    }

    private void showFieldSelector() {
        // The selector parameters are built by TaxTemplateHelper from the current model.
        FormShowParameter showParameter = TaxTemplateHelper.fieldSelectorParam(this.getModel());
        showParameter.setCloseCallBack(new CloseCallBack(this, "fieldselectorack"));
        this.getView().showForm(showParameter);

    }

    /**
     * 按钮点击事件
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_copy".equals(itemKey)) {
            IFormView view = this.getView();
        }
    }

    /**
     * 绑定数据后 初始化 单据界面
     *
     * @param event 事件对象
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        init();
        // init writes values such as the "（1）" name suffix and display names, so clearing the flag
        // afterwards keeps a freshly opened page from counting as modified.
        getModel().setDataChanged(false);
    }

    /**
     * 操作后调整工具栏按钮的可见性
     *
     * @param args 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IFormView view = this.getView();
        switch (key) {
            // After a save, disable, copy, save and the advanced toolbar are all shown again,
            // undoing what ADDNEW or the copy step hid.
            case "save":
                view.setVisible(Boolean.TRUE, new String[]{"bar_disable"});
                view.setVisible(Boolean.TRUE, new String[]{"advcontoolbarap"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_save"});
                break;
            case "copy":
                // After a copy, the entry move/add buttons that VIEW status hid in
                // setBarByOperationStatus are shown again.
                view.setVisible(Boolean.TRUE, new String[]{"bntmoveentrydown", "newentry","advconbaritemap1","bntmoveentryup",""});
                break;
            default:
                break;
        }
    }

    private void init() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        OperationStatus status = parameter.getStatus();

        // For a new record the loaded name gets a suffix, e.g. "Tax plan" becomes "Tax plan（1）".
        if (OperationStatus.ADDNEW.equals(status)) {
            String name = getModel().getDataEntity().getString("name");
            name = name + "（1）";
            getModel().setValue("name", name);
        }

        // The order is toolbar first, then the helper's view state, then the entry rows.
        setBarByOperationStatus(status, view);
        TaxTemplateHelper.initViewStatus(model, view);
        initEntry(model, view);
    }

    private void initEntry(IDataModel model, IFormView view) {
        TaxTemplateHelper.setDisplayName(this.getModel(), this.getView());
        TaxTemplateHelper.initTemplateEntry(model, view);
        String tmpType = model.getDataEntity().getString("templatetype");
        // Type "2" gets an advconap panel with a blank title that cannot be collapsed; every other
        // type gets a collapsible advconap, a fixed flexpanelap4 with a blank title and a hidden
        // "flextips".
        if ("2".equals(tmpType)) {
            Map<String, Object> advConApCtrl = new HashMap<>(16);
            advConApCtrl.put("text", "");
            advConApCtrl.put("collapsible", Boolean.FALSE);
            this.getView().updateControlMetadata("advconap", advConApCtrl);
        } else {
            Map<String, Object> advConApCtrl = new HashMap<>(16);
            advConApCtrl.put("collapsible", Boolean.TRUE);
            this.getView().updateControlMetadata("advconap", advConApCtrl);

            Map<String, Object> advConApCtrl1 = new HashMap<>(16);
            advConApCtrl1.put("text", "");
            advConApCtrl1.put("collapsible", Boolean.FALSE);
            this.getView().updateControlMetadata("flexpanelap4", advConApCtrl1);

            this.getView().setVisible(Boolean.FALSE, "flextips");
            this.getView().updateView("flextips");
        }

        // Runs for every template type, but acts only for type "1".
        setImportEntryEnable();
    }

    private void setImportEntryEnable() {
        String tmpType = this.getModel().getDataEntity().getString("templatetype");
        if (!StringUtils.equals("1", tmpType)) {
            return;
        }
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        // With fewer than six rows no row is locked, but the grid is still refreshed; for example
        // five rows skip the loop and go straight to updateView.
        if (entryEntities.size() >= 6) {

            // Each enum value scans the rows again, so a row holding the fixed import tax item is
            // locked once per value.
            for (TaxTemplateImportTaxDataEnum value : TaxTemplateImportTaxDataEnum.values()) {
                setDisplayName(value, entryEntities);
            }
        }
        this.getView().updateView("entryentity");
    }

    private void setDisplayName(TaxTemplateImportTaxDataEnum taxDataEnum, DynamicObjectCollection dys) {
        // The grid is used only to reach its view for locking cells row by row.
        EntryGrid grid = this.getView().getControl("entryentity");
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject dy = dys.get(i);
            String displayName = taxDataEnum.getSystemFieldName().loadKDString();
            // The row of the fixed tax item is locked for every enum value but keeps its own name,
            // and the scan goes on to the row of the system field.
            boolean isSystemField = StringUtils.equals(dy.getString("fieldkey"), taxDataEnum.getSystemFieldNumber());
            boolean isEquals = isSystemField
                    || (dy.getLong("taxitem.id") == TaxTemplateHelper.GROUP_IMPORT_TAX_ITEM);
            if (isEquals) {
                if (isSystemField) {
                    dy.set("taxdisplayname", displayName);
                }
                // Locking goes by row index i, the row's position in the collection passed in.
                grid.getView().setEnable(Boolean.FALSE, i, new String[]{"taxdisplayname"});
                grid.getView().setEnable(Boolean.FALSE, i, new String[]{"notes"});
                // Only the first system field row per enum value gets the system name and locked
                // cells.
                if (isSystemField) {
                    break;
                }
            }
        }
    }

    private void setBarByOperationStatus(OperationStatus status, IFormView view) {
        // ADDNEW hides disable and both copy buttons, EDIT shows disable, VIEW hides save and the
        // entry move/add buttons; other statuses leave the toolbar as it is.
        switch (status) {
            case ADDNEW:
                view.setVisible(Boolean.FALSE, new String[]{"bar_disable"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_donothingcopy"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_copy"});
                view.setVisible(Boolean.TRUE, new String[]{"advcontoolbarap"});
                break;
            case EDIT:
                view.setVisible(Boolean.TRUE, new String[]{"bar_disable"});
                view.setVisible(Boolean.TRUE, new String[]{"advcontoolbarap"});
                break;
            case VIEW:
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_disable"});
                view.setVisible(Boolean.FALSE, new String[]{"bntmoveentrydown", "newentry","advconbaritemap1","bntmoveentryup",});
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A null result means there is nothing to apply, so the row stays unchanged.
        if (null == returnData) {
            return;
        }
        // Whatever was selected is written into the entry's current row.
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        String field = (String) returnData.get("field");
        Object taxItemId = returnData.get("taxItemId");
        if (StringUtils.isNotBlank(field)) {
            // A repeated field ends the callback before anything on the row changes, display name
            // included.
            boolean isRepeat = TaxTemplateHelper.judgeField(field, this.getModel(), this.getView());
            if (isRepeat) {
                return;
            }
            getModel().setValue("fieldkey", field, rowIndex);
            // A row holds either a field key or a tax item: setting one clears the other, and if
            // both come back the tax item branch runs second and wins.
            getModel().setValue("taxitem", null, rowIndex);

            // The tax item number cell of the row is sent to the client again after the swap.
            this.getView().updateView("taxitemnumber", rowIndex, 0);
        }
        if (null != taxItemId) {
            // The returned id must be a Long for this cast to succeed.
            boolean isRepeat = TaxTemplateHelper.judgeTaxItem((Long) taxItemId, this.getModel(), this.getView());
            if (isRepeat) {
                return;
            }
            getModel().setValue("taxitem", taxItemId, rowIndex);
            getModel().setValue("fieldkey", null, rowIndex);

            this.getView().updateView("taxitemnumber", rowIndex, 0);
        }
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        boolean isExport = entry.getBoolean("isexport");
        String tmpType = this.getModel().getDataEntity().getString("templatetype");
        // For example, an unexported row of a type "2" template gets the same ignore text as in
        // propertyChanged, while on any other type the selected name is written even when export
        // is off.
        if (isExport || !"2".equals(tmpType)) {
            this.getModel().setValue("taxdisplayname", returnData.get("name"), rowIndex);
        } else {
            this.getModel().setValue("taxdisplayname", ResManager.loadKDString("导出时将忽略该字段", "ImportExportTemplateEdit_4", "sit-sitbs-formplugin"), rowIndex);
        }
    }
}
