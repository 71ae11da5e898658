/*
 * An edit plugin for the import/export template form. It keeps each row's mandatory and export
 * flags consistent and opens the field selector when taxdisplayname is clicked. The selector's
 * returned field or tax item is written into the current row, with a duplicate check and with
 * field and tax item kept mutually exclusive. The taxgroup and taxcategory F7 lists are filtered
 * to one country constant. The entry is initialized when page three is selected, and after a
 * successful save the saved template is opened in a view form within the current form.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.taxtemplate.TaxTemplateHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入导出模板页面
 */
public class ImportExportTemplateEdit extends AbstractTaxImportExportTemplate implements TabSelectListener, BeforeF7SelectListener {

    /**
     * 注册监听
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The tab control may be absent, so the listener is added only when it exists.
        Tab tab = this.getView().getControl("tabap");
        // 监听tab选择
        if (null != tab) {
            tab.addTabSelectListener(this);
        }

        // Clicking the display name cell opens the field selector rather than allowing free text.
        this.addClickListeners("taxdisplayname");

        BasedataEdit taxGroupEdit = this.getView().getControl("taxgroup");
        // Both base data fields get the same country filter in beforeF7Select.
        taxGroupEdit.addBeforeF7SelectListener(this);

        BasedataEdit taxCategoryEdit = this.getView().getControl("taxcategory");
        taxCategoryEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 字段值变化联动
     *
     * @param evt
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // Only the mandatory and export checkboxes are linked; other property changes are ignored.
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "ismustinput":
                this.mustInputChange(evt);
                break;
            case "isexport":
                this.exportChange(evt);
                break;
            default:
                break;
        }
    }


    /**
     * 必须导出联动
     *
     * @param args
     */
    private void mustInputChange(PropertyChangedArgs args) {
        IDataModel model = this.getModel();
        String tmpType = model.getDataEntity().getString("templatetype");
        // 导入模板无 必须导出字段
        if ("1".equals(tmpType)) {
            return;
        }
        // Only the first change entry is used. Ticking the mandatory box also ticks isexport on
        // the same row, while unticking it leaves isexport as it is.
        ChangeData data = args.getChangeSet()[0];
        boolean newValue = (boolean) data.getNewValue();
        if (newValue) {
            int rowIndex = args.getChangeSet()[0].getRowIndex();
            model.setValue("isexport", Boolean.TRUE, rowIndex);
        }
    }

    /**
     * 是否导出联动
     */
    private void exportChange(PropertyChangedArgs event) {
        IDataModel model = this.getModel();
        ChangeData data = event.getChangeSet()[0];
        // The new value is cast to a primitive boolean, so the export flag is expected to be a
        // checkbox value.
        boolean newExport = (boolean) data.getNewValue();

        int rowIndex = event.getChangeSet()[0].getRowIndex();
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        if (!newExport) {
            boolean mustInput = entry.getBoolean("ismustinput");
            // A mandatory row cannot stop being exported: isexport is reset to TRUE inside
            // beginInit/endInit, the cell is sent to the client again and a notice is shown.
            if (mustInput) {
                model.beginInit();
                model.setValue("isexport", Boolean.TRUE, rowIndex);
                model.endInit();
                this.getView().updateView("isexport", rowIndex);
                String content = ResManager.loadKDString("必填的数据必须导出。", "ImportExportTemplateEdit_3", "sit-sitbs-formplugin", new Object[0]);
                this.getView().showTipNotification(content);
            } else {
                String displayName = entry.getString("taxdisplayname");
                // Only a non-blank display name is replaced by the ignore notice; an empty one
                // stays empty.
                if (StringUtils.isNoneBlank(displayName)) {
                    model.setValue("taxdisplayname", ResManager.loadKDString("导出时将忽略该字段", "ImportExportTemplateEdit_4", "sit-sitbs-formplugin", new Object[0]), rowIndex);
                }
            }
        } else {
            // Re-ticking export hands the model and view to the helper to rebuild display names
            // instead of restoring the single row.
            TaxTemplateHelper.setDisplayName(this.getModel(), this.getView());
        }
    }

    /**
     * 监听按钮
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("taxdisplayname".equals(key)) {
            this.showFieldSelector();
        }
    }

    /**
     * 打开字段选取页面
     */
    private void showFieldSelector() {
        // The close callback id "fieldselectorack" is what closedCallBack matches to route the
        // returned data to selectField.
        FormShowParameter showParameter = TaxTemplateHelper.fieldSelectorParam(this.getModel());
        showParameter.setCloseCallBack(new CloseCallBack(
                this,
                "fieldselectorack"));
        this.getView().showForm(showParameter);
    }

    /**
     * 监听界面被选中的tab页
     *
     * @param event
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String subTabKey = event.getTabKey();
        // 页签三初始化
        if (StringUtils.equals("pagethree", subTabKey)) {
            this.initPageThree();
        }
    }

    /**
     * F7弹出之前
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each F7 list is limited to country.id equal to the China constant. taxcategory also
        // filters its left tree, so unmatched nodes do not appear there either.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // 按照国家过滤数据
        switch (fieldKey) {
            case "taxgroup": {
                QFilter qFilter = new QFilter("country.id", "=", SInsuranceConstants.COUNTRY_ID_CHINA);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            }
            case "taxcategory": {
                QFilter qFilter = new QFilter("country.id", "=", SInsuranceConstants.COUNTRY_ID_CHINA);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 弹窗返回
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("fieldselectorack".equals(actionId)) {
            // 选取字段用于拼接显示字段
            this.selectField(evt);
        }
    }

    /**
     * 字段选取弹窗返回
     *
     * @param evt
     */
    @SuppressWarnings("unchecked")
    private void selectField(ClosedCallBackEvent evt) {
        // 字段选取页面返回的数据
        Map<String, Object> selectData = (Map<String, Object>) evt.getReturnData();
        // Cancel in the selector closes it without returning data, so the row is left unchanged.
        if (null == selectData) {
            return;
        }
        // The returned value goes into the model's current entry row. The selector puts either
        // field (field tab) or taxItemId (tax item tab) into the map.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String field = (String) selectData.get("field");
        Long taxItemId = (Long) selectData.get("taxItemId");
        // 表单字段
        if (StringUtils.isNotBlank(field)) {
            // 重复校验
            boolean isRepeat = TaxTemplateHelper.judgeField(field, this.getModel(), this.getView());
            if (isRepeat) {
                return;
            }
            // Setting fieldkey clears taxitem, and the branch below does the reverse, so a row
            // references only one source.
            this.getModel().setValue("fieldkey", field, rowIndex);
            this.getModel().setValue("taxitem", null, rowIndex);
        }
        // 单据项目
        if (null != taxItemId) {
            // 重复校验
            boolean isRepeat = TaxTemplateHelper.judgeTaxItem(taxItemId, this.getModel(), this.getView());
            if (isRepeat) {
                return;
            }
            this.getModel().setValue("taxitem", taxItemId, rowIndex);
            this.getModel().setValue("fieldkey", null, rowIndex);
            // taxitemnumber is refreshed explicitly so the client shows the new item's number.
            this.getView().updateView("taxitemnumber", rowIndex, 0);
        }
        IDataModel model = this.getModel();
        // 导出模板
        String tmpType = this.getModel().getDataEntity().getString("templatetype");
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        boolean isExport = entry.getBoolean("isexport");

        // Template type "2" with export unticked shows the ignore notice instead of the name. For
        // example, picking "Name" on such a row displays "导出时将忽略该字段".
        if (!isExport && "2".equals(tmpType)) {
            model.setValue("taxdisplayname", ResManager.loadKDString("导出时将忽略该字段", "ImportExportTemplateEdit_4", "sit-sitbs-formplugin", new Object[0]), rowIndex);
        } else {
            model.setValue("taxdisplayname", selectData.get("name"), rowIndex);
        }
    }

    /**
     * 操作结束
     *
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // Only a successful save leads to the view form; other operations and failed saves do
        // nothing here.
        if ("save".equals(key)) {
            OperationResult result = evt.getOperationResult();
            if (result.isSuccess()) {
                this.openTemplateView(evt);
            }
        }
    }

    /**
     * 初始化第三页签
     */
    private void initPageThree() {
        // The entry is initialized on every selection of page three. For scenes "3" and "4",
        // mandatory items are added only when the entry is still empty, so existing rows are not
        // overwritten.
        TaxTemplateHelper.initTemplateEntry(this.getModel(), this.getView());
        String scene = this.getModel().getDataEntity().getString("scene");
        if (StringUtils.equals("3", scene) || StringUtils.equals("4", scene)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            TaxTemplateHelper.setMustInputItem(this.getModel(), this.getView());
        }
    }

    /**
     * The success result is checked again here. The first saved primary key opens
     * sitbs_taxtemplateview in edit status, replacing the current form.
     */
    private void openTemplateView(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (!operationResult.isSuccess()) {
            return;
        }
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Object pkId = successPkIds.get(0);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setFormId("sitbs_taxtemplateview");
        showParameter.setCustomParam("id", pkId);
        showParameter.setCustomParam("op", "edit");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        getView().showForm(showParameter);
    }
}
