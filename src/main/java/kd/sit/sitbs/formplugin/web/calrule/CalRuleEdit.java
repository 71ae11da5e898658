/*
 * Backs the edit form of a tax calculation rule: a tax category, an effective date ("bsed") and a
 * grid "calruleitementry" whose rows each hold a formula and its result tax item. Changing the
 * category or date asks for confirmation when the grid has rows, then either clears the grid or
 * restores the old value in confirmCallBack. The add-formula and move toolbar buttons open child
 * pages whose results come back through closedCallBack and are merged into the grid or reorder it.
 * The page cache keys "isdone", "oldvaluetorecover", "changingBsed" and "oldBsed" carry state
 * between these callbacks and suppress nested change events. Row field "calindex" is kept equal to
 * the row's seq.
 */
package kd.sit.sitbs.formplugin.web.calrule;

import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.tree.TreeFilterParameter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbs.business.calrule.CalRuleHelper;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;

/**
 *
 * 个税计算规则编辑页面插件
 */
public class CalRuleEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CalRuleEdit.class);
    /**
     * 公式分录中工具栏的key
     */
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    /**
     * Makes the formula grid's toolbar clicks reach itemClick and makes this plugin the F7
     * listener of currency, country and tax category; only the tax category gets a filter in
     * beforeF7Select, the other two fall through to the default case.
     */
    @Override
    public void registerListener(EventObject ex) {
        super.registerListener(ex);
        this.addItemClickListeners(ADVCONTOOLBARAP);
        BasedataEdit  currencyBE = this.getControl("currency");
        BasedataEdit countryBE = this.getControl("country");
        BasedataEdit taxCategoryBE = this.getControl("taxcategory");
        currencyBE.addBeforeF7SelectListener(this);
        countryBE.addBeforeF7SelectListener(this);
        taxCategoryBE.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        // 初始化时设置计算项目排序的字段与序号一致
        EntryGrid entryGrid = this.getControl("calruleitementry");
        // Runs for each row as grid data is packaged for the client, so the shown calindex matches
        // seq even if the stored value lags; it does not write to the model.
        entryGrid.addPackageDataListener(pkEvent ->
            pkEvent.getRowData().set("calindex", pkEvent.getRowData().get("seq"))
        );
        super.initialize();
    }

    /**
     * The order matters: defaults are set first and setFieldIfInsertHisVersion then overwrites
     * them with the current version's values when a version page is open.
     */
    @Override
    public void afterBindData(EventObject ex) {
        super.afterBindData(ex);
        // 国家/地区、币别设定默认值
        setCountryAndCurrency();
        // 设置字段可编辑、不可编辑
        setTaxCategory();
        // 按版本查看时，控制字段是否只读
        setFieldIfInsertHisVersion();

        // Hides the disable button when the form is viewed from a parent form with id itc_taxtask.
        setBtnInvisible();
        // 确保没有更改
        this.getModel().setDataChanged(false);
    }

    /**
     * 字段代添加F7过滤
     * @param evt 过滤事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        String key = basedataEdit.getKey();
        // Only "taxcategory" is filtered; any other key opens its list unfiltered.
        switch (key) {
            case "taxcategory": this.showTaxCategoryF7(evt);
            break;
            default:
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs ex) {
        String propertyName = ex.getProperty().getName();
        ChangeData[] changeData = ex.getChangeSet();
        Object newValue;
        DynamicObject newTaxCategory;
        DynamicObject oldTaxCategory;
        switch (propertyName) {
            case "countrytype":
            // The tax category list is filtered by country type and country in showTaxCategoryF7,
            // so a change to either clears the selected category.
            case "country":  getModel().setValue("taxcategory", null);
                break;
            case "taxcategory":
                // "isdone" is set just before this plugin writes taxcategory itself; the nested
                // change event that write raises is consumed here once and the flag removed, so
                // restores and reverts are not checked again.
                if (YesOrNoEnum.YES.getCode().equals(this.getPageCache().get("isdone"))) {
                    this.getPageCache().remove("isdone");
                    return;
                }
            // 获取当前正在编辑的值
                newValue = changeData[0].getNewValue();
                newTaxCategory = (DynamicObject) newValue;
                // Clearing the field is refused when there was a previous value: the old id is
                // written back, guarded by "isdone", and the client field refreshed.
                if (ObjectUtils.isEmpty(newTaxCategory)) {
                    oldTaxCategory = (DynamicObject)changeData[0].getOldValue();
                    if (!ObjectUtils.isEmpty(oldTaxCategory)) {
                        this.getPageCache().put("isdone", YesOrNoEnum.YES.getCode());
                        this.getModel().setValue("taxcategory", oldTaxCategory.getLong("id"));
                        this.getView().updateView("taxcategory");
                    }
                    break;
                }
                // The rule's own id and create org are passed so the helper can tell whether
                // another rule already uses the new category; a false result takes the error path
                // below.
                long id = this.getModel().getDataEntity().getLong("id");
                long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
                boolean pass = CalRuleHelper.checkTaxCategoryAndCalrule(newTaxCategory.getLong("id"), id, createOrgId);
                if (pass) {
                    int count = this.getModel().getEntryRowCount("calruleitementry");
                    // The new value is already in the model; only with existing rows is
                    // confirmation asked, and the "changeTaxCategory2" callback then clears the
                    // grid or restores the cached old id.
                    if (count != 0) {
                        String msg = ResManager.loadKDString("个税种类变更会导致已选个税计算公式被清空，确定要继续吗？", "CalRuleEdit_9",
                            "sit-sitbs-formplugin", new Object[0]);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default, new ConfirmCallBackListener("changeTaxCategory2", this));
                    }
                    // The old id is cached as text for the cancel path of confirmCallBack; when
                    // there was no old value nothing is cached and cancelling sets the field to
                    // null.
                    oldTaxCategory = (DynamicObject)changeData[0].getOldValue();
                    if (!ObjectUtils.isEmpty(oldTaxCategory)) {
                        this.getPageCache().put("oldvaluetorecover",String.valueOf(oldTaxCategory.getLong("id")));
                    }
                    break;
                }
                // The message puts the category name in {0} and the create org name in {1}.
                this.getView().showErrorNotification(MessageFormat.format(
                        ResManager.loadKDString("{0}在当前生效日期内，创建组织{1}下已经存在计算规则。", "CalRuleEdit_1", "sit-sitbs-formplugin", new Object[0]),
                        newTaxCategory.getString("name"),
                        this.getModel().getDataEntity().getString("createorg.name")));
                // Rejected: the field goes back to its old value, or to null if there was none,
                // and "isdone" makes the resulting change event a no-op.
                oldTaxCategory = (DynamicObject)changeData[0].getOldValue();
                this.getPageCache().put("isdone",YesOrNoEnum.YES.getCode());
                if (!ObjectUtils.isEmpty(oldTaxCategory)) {
                    this.getModel().setValue("taxcategory", oldTaxCategory.getLong("id"));
                } else {
                    this.getModel().setValue("taxcategory", null);
                }
                break;
            // The effective date changes the set of selectable formulas (firstbsed filter in
            // openFormulaF7), hence the same confirm-and-clear handling.
            case "bsed": confirmChangeBsed(ex);
                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取点击按钮的key
        String key = evt.getItemKey();
        // "addformula" opens the multi-select formula list, "move" opens the row order dialog;
        // both results arrive in closedCallBack.
        switch (key) {
            // 添加公式
            case "addformula":
                openFormulaF7();
                break;
            case "move":
                openMovePage();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent ex) {
        String callBackId = ex.getCallBackId();
        String oldTaxcategoryId;
        switch (callBackId) {
            // Yes clears every formula row; otherwise the category shown before the edit is put
            // back.
            case "changeTaxCategory2":
                if (MessageBoxResult.Yes.equals(ex.getResult())) {
                    clearCalruleItemEntry();
                } else {
                    oldTaxcategoryId = this.getPageCache().get("oldvaluetorecover");
                    // No cached old id means the field was empty before, so it is emptied again
                    // with "isdone" set to skip the nested event.
                    if (Strings.isNullOrEmpty(oldTaxcategoryId)) {
                        this.getPageCache().put("isdone", YesOrNoEnum.YES.getCode());
                        this.getModel().setValue("taxcategory", null);
                        break;
                    }
                    // Inside beginInit/endInit the write raises no property-changed event, so no
                    // "isdone" flag is needed; updateView pushes the value to the client
                    // explicitly.
                    this.getModel().beginInit();
                    this.getModel().setValue("taxcategory", Long.valueOf(oldTaxcategoryId));
                    this.getView().updateView("taxcategory");
                    this.getModel().endInit();
                    this.getPageCache().remove("oldvaluetorecover");
                }
                break;
            case "changeBsed":
                // The flag guards only while the dialog is open, so it is dropped on either
                // answer.
                this.getView().getPageCache().remove("changingBsed");
                if (!MessageBoxResult.Yes.equals(ex.getResult())) {
                    AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                    model.beginInit();
                    // Reads the date serialized by confirmChangeBsed; when the cache holds
                    // nothing, bsed is set to null. The write happens in init mode so
                    // confirmChangeBsed is not triggered again, and the whole view is refreshed
                    // afterwards.
                    String oldBsedJson = this.getView().getPageCache().get("oldBsed");
                    Date oldBsed = null;
                    if (!StringUtils.isEmpty(oldBsedJson)) {
                        oldBsed = SerializationUtils.fromJsonString(oldBsedJson, Date.class);
                    }

                    this.getModel().setValue("bsed", oldBsed);
                    model.endInit();
                    this.getView().updateView();
                } else {
                    clearCalruleItemEntry();
                }
                break;
            default:
                break;
        }

    }

    /**
     * 子页面关闭回调
     * @param ex 关闭事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent ex) {
        // Action ids match the CloseCallBack ids set in openFormulaF7 ("addFormula"), openMovePage
        // ("callbackmovesync") and showTaxCategoryF7 ("taxCategory").
        String callStr = ex.getActionId();
        switch (callStr) {
            // 公式F7关闭回调
            case "addFormula":
                afterCloseFormulaF7(ex);
                break;
            case "callbackmovesync":
                Object returnData = ex.getReturnData();
                // A null return means the order dialog was closed without data; otherwise it is a
                // map read by setMove.
                if(returnData == null){
                    return;
                }
                setMove((Map<String,Object>)returnData);
                break;
            case "taxCategory": this.afterCloseTaxcategoryF7(ex);
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Inserting a history version is refused for preset data before the other checks run.
        if ("insertdata_his".equals(operateKey)) {
            // 判断是否是预置版本，是则提示不允许修改。
            boolean isSysPreSet = this.getModel().getDataEntity().getBoolean("issyspreset");
            if (isSysPreSet) {
                this.getView().showErrorNotification(ResManager.loadKDString("预置数据不允许修改。", "CalRuleEdit_12", "sit-sitbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // 正在修改生效日期时，取消其它操作。
        String changingBsed = this.getView().getPageCache().get("changingBsed");
        if (!StringUtils.isEmpty(changingBsed)) {
            args.setCancel(true);
            this.getView().getPageCache().remove("changingBsed");
            return;
        }

        // Save, submit and confirmchange all require at least one formula row.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "confirmchange".equals(operateKey)) {
            validateFormulas(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        int index = 0;
        DynamicObject entryRow = null;
        DynamicObject formulaObj = null;
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // Opens the formula setting page for the focused grid row; a row without a formula
            // opens nothing.
            case "viewformula":
                // 查看公式档。获取公式档的id
                index = getModel().getEntryCurrentRowIndex("calruleitementry");
                entryRow = getModel().getEntryRowEntity("calruleitementry", index);
                formulaObj = entryRow.getDynamicObject("formula");
                if (formulaObj != null) {
                    CalRuleHelper.openFormulaSettingPage(this.getView(), formulaObj.getLong("id"), formulaObj.getString("name"));
                }
                // The operation result is marked unsuccessful, silent and with no processed ids,
                // so opening the page is not reported as a completed operation.
                args.getOperationResult().setSuccess(false);
                args.getOperationResult().setShowMessage(false);
                args.getOperationResult().setSuccessPkIds(new ArrayList<>());
            break;
            default:
        }
    }

    /**
     * 修改个税种类或生效日期的时候。清空计算规则项目。
     */
    private void clearCalruleItemEntry() {
        // Used by both confirmation paths once the user accepts a category or date change.
        this.getModel().deleteEntryData("calruleitementry");
        this.getView().updateView("calruleitementry");
    }

    /**
     * 校验分录公式的必录性。不能为空，空时返回错误。阻止保存或者提交。
     * @param args 操作事件参数
     */
    private void validateFormulas(BeforeDoOperationEventArgs args) {
        // Only the row count is checked; an empty grid shows an error and cancels the operation.
        int count = this.getModel().getEntryRowCount("calruleitementry");
        // 计算规则分录必填校验
        if (count == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择个税计算公式。", "CalRuleEdit_0",
                    "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 个税种类F7关闭。处理返回值
     * @param evt 关闭事件
     */
    private void afterCloseTaxcategoryF7(ClosedCallBackEvent evt) {
        // Only the first selected row is used, and its primary key is cast to Long. Setting the
        // value raises propertyChanged for "taxcategory", so the uniqueness check and confirmation
        // there still apply.
        Object returnData = evt.getReturnData();

        ListSelectedRowCollection returnDataCollection = null;
        if (!HRObjectUtils.isEmpty(returnData)) {
            returnDataCollection = (ListSelectedRowCollection) returnData;
        }
        if (null == returnDataCollection || returnDataCollection.size() == 0) {
            return;
        }
        long taxCategoryId = (Long) returnDataCollection.get(0).getPrimaryKeyValue();
        this.getModel().setValue("taxcategory", taxCategoryId);
    }

    /**
     * 公式添加父页面明细行后赋值
     * @param closedCallBackEvent 关闭事件参数
     */
    private void afterCloseFormulaF7(ClosedCallBackEvent closedCallBackEvent) {
        // 回传的数据
        ListSelectedRowCollection returnDataCollection = null;
        // Nothing is done when the list was closed without a selection.
        if (!HRObjectUtils.isEmpty(closedCallBackEvent)) {
            returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        }
        if (null == returnDataCollection || returnDataCollection.size() == 0) {
            return;
        }
        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 计算规则已经存在的公式分录
        Set<Long> oldFormulaIds;
        Object[] toAddFormulaIds;
        DynamicObjectCollection oldEntryEntityDys = model.getEntryEntity("calruleitementry");
        // Ids already in the grid are dropped from the selection; for example grid formulas 11 and
        // 12 with selection 12 and 13 leave only 13 to add.
        if (oldEntryEntityDys.size() != 0) {
            oldFormulaIds = oldEntryEntityDys.stream().map(oldDy -> oldDy.getDynamicObject("formula").getLong("id")).collect(Collectors.toSet());
            toAddFormulaIds = returnDataCollection.stream()
                    .filter(listSelectedRow -> !oldFormulaIds.contains(listSelectedRow.getPrimaryKeyValue()))
                    // 获取公式id
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .toArray();
        } else {
            // 获取公式id
            toAddFormulaIds = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        }

        if (toAddFormulaIds.length == 0) {
            return;
        }
        // 查询公式档
        List<DynamicObject> formulaDys = CalRuleHelper.getFormulaDys(toAddFormulaIds);
        if (CollectionUtils.isEmpty(formulaDys)) {
            return;
        }
        // 校验公式引用的出来明细的公式是否已经在当前计算规则的分录中存在。存在则不能重复添加。
        DynamicObjectCollection entryDys = this.getModel().getEntryEntity("calruleitementry");
        // 分录中已经存在的出来明细公式。需要去除
        List<DynamicObject> unPassEntryFormulaDys = new ArrayList<>(formulaDys.size());
        // 出来明细公式去除分录中已经存在的公式
        CalRuleHelper.checkEntryFormula(formulaDys, unPassEntryFormulaDys, entryDys);
        // 比较是否已经有相同计算项目数据的公式。
        List<DynamicObject> unPassFormulaDys = new ArrayList<>(formulaDys.size());
        // 去除相同的个税项目公式
        CalRuleHelper.checkSameTaxItemFormula(formulaDys, unPassFormulaDys);
        // Existing formulas come first and new ones after, in their list order; for grid A, B and
        // new C the rebuilt rows are A, B, C with seq 1, 2, 3.
        List<DynamicObject> allFormulaDys = new ArrayList<>(entryDys.size() + formulaDys.size());
        //加入已有的公式
        allFormulaDys.addAll(entryDys.stream().map(entryDy -> entryDy.getDynamicObject("formula")).collect(Collectors.toList()));
        // 加入本次新加的公式
        allFormulaDys.addAll(formulaDys);
        // 清空分录，再加入所有公式，并保证排序序号正确。
        this.getModel().deleteEntryData("calruleitementry");
        // Rows are created in one batch in init mode, so no per-row change events fire; each row
        // gets the formula id and that formula's result item id as "taxitem".
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("formula");
        vs.addField("taxitem");
        for (DynamicObject formulaDy : allFormulaDys) {
            vs.addRow(new Object[]{formulaDy.getLong("id"), formulaDy.getLong("resultitem.id")});
        }
        model.batchCreateNewEntryRow("calruleitementry", vs);
        model.endInit();
        view.updateView("calruleitementry");
        // 显示提示文本
        if (!CollectionUtils.isEmpty(unPassFormulaDys) || !CollectionUtils.isEmpty(unPassEntryFormulaDys)) {
            showConfirmResult(formulaDys, unPassFormulaDys, unPassEntryFormulaDys);
        }
    }

    /**
     * 显示提示添加结果
     * @param formulaDys 可添加公式
     * @param unPassFormulaDys 计算项目已经存在相同公式去除后的公式
     * @param unPassEntryFormulaDys 已经在计算公式分录存在的公式
     */
    private void showConfirmResult(List<DynamicObject> formulaDys, List<DynamicObject> unPassFormulaDys, List<DynamicObject> unPassEntryFormulaDys ) {
        // For example 3 accepted, 1 rejected for a duplicate tax item and 1 already in the grid
        // gives "5 total, 3 succeeded, 2 failed".
        int failNum = unPassFormulaDys.size() + unPassEntryFormulaDys.size();
        int successNum = formulaDys.size();
        String tip = MessageFormat.format(
            ResManager.loadKDString("共添加{0}个公式，{1}个添加成功，{2}个添加失败。", "CalRuleEdit_7", "sit-sitbs-formplugin", new Object[0]),
            failNum + successNum, successNum, failNum);
        // One line per rejected formula, with its number and tax item name, CRLF separated, shown
        // as the detail text of an OK-only dialog with no callback.
        StringBuilder tipBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(unPassFormulaDys)) {
            for (DynamicObject unPassFormulaDy : unPassFormulaDys) {
                String number = unPassFormulaDy.getString("number");
                String taxitemName = unPassFormulaDy.getString("resultitem.name");
                tipBuilder.append(MessageFormat.format(
                    ResManager.loadKDString("{0}:个税项目({1})有多个对应的公式，无法添加。", "CalRuleEdit_8", "sit-sitbs-formplugin", new Object[0]),
                    number, taxitemName));
                tipBuilder.append("\r\n");
            }
        }
        if (!CollectionUtils.isEmpty(unPassEntryFormulaDys)) {
            for (DynamicObject unPassEntryFormulaDy : unPassEntryFormulaDys) {
                String number = unPassEntryFormulaDy.getString("number");
                String taxitemName = unPassEntryFormulaDy.getString("resultitem.name");
                tipBuilder.append(MessageFormat.format(
                    ResManager.loadKDString("{0}:个税项目({1})已在分录中存在公式，无法添加。", "CalRuleEdit_11", "sit-sitbs-formplugin", new Object[0]),
                    number, taxitemName));
                tipBuilder.append("\r\n");
            }
        }
        this.getView().showConfirm(tip, tipBuilder.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
    }
    /**
     *打开序号调整移动页面
     */
    private void openMovePage(){
        //        判断是否有选择计算公式
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The selection is read from the client grid state; the move dialog works on exactly one
        // selected row.
        int[] rowIndexes = proxy.getEntryState("calruleitementry").getSelectedRows();
        //                没选择的情况
        if(rowIndexes == null || rowIndexes.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "CalRuleEdit_2",
                "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        //                选择了多行的情况
        if(rowIndexes.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "CalRuleEdit_3",
                "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        //                选择了单行的情况
        FormShowParameter showParameter = new FormShowParameter();
        //                设置页面编码
        showParameter.setFormId("sitbs_calorderadjustment");
        //                弹出页面方式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //        获取当前计算公式的长度并且传参
        DynamicObjectCollection dyEntryEntity = this.getModel().getEntryEntity("calruleitementry");
        int entryEntitySize = dyEntryEntity.size();
        // The row count is passed as "max" to the dialog; setMove clamps the returned number to
        // the same range anyway.
        showParameter.setCustomParam("max",String.valueOf(entryEntitySize));
        // 设置回传方法
        CloseCallBack closeCallBack = new CloseCallBack(this, "callbackmovesync");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * 打开公式添加界面
     */
    private void openFormulaF7() {
        // A formula click that arrives while the effective-date confirmation is pending is ignored
        // once and the flag cleared.
        if (YesOrNoEnum.YES.getCode().equals(this.getPageCache().get("changingBsed"))) {
            this.getPageCache().remove("changingBsed");
            return ;
        }
        boolean taxCategoryIsEmpty = checkTaxCategory();
        if (taxCategoryIsEmpty) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择个税种类。", "CalRuleEdit_4",
                    "sit-sitbs-formplugin", new Object[0]));
            return;
        }

        boolean bsedIsEmpty = checkBsed();
        if (bsedIsEmpty) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择生效日期。", "CalRuleEdit_5",
                    "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        // 获取数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject taxCategory = dataEntity.getDynamicObject("taxcategory");
        Date calRuleBsed = dataEntity.getDate("bsed");
        DynamicObject country = dataEntity.getDynamicObject("country");
        // 获取计算规则可选中的个税项目ID
        DynamicObject[] taxitems = CalRuleHelper.getTaxItemsByTaxCategoryIdAndCountry(taxCategory.getLong("id"), country.getLong("id"));
        Set<Long> taxItemsIds = Arrays.stream(taxitems).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // 选择测算公式时，按所选个税种类过滤。
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("sitbs_taxcalformula");
        listShowParameter.setFormId("hbp_hislistf7");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setCustomParam("isShowUsed", Boolean.TRUE);
        // Listed formulas must be enabled and in effect, belong to the rule's category, produce
        // one of the allowed tax items and have started on or before the rule's effective date.
        List<QFilter> qFilters = packageCommonQFilters();
        qFilters.add(new QFilter("taxcategory.id", "=", taxCategory.getLong("id")));
        qFilters.add(new QFilter("resultitem.id", "in", taxItemsIds));
        qFilters.add(new QFilter("firstbsed", "<=", calRuleBsed));
        // Extra filters come from the app id and the create org; if the helper returns none, the
        // condition "1 != 1" matches no row, so the list opens empty instead of unfiltered.
        List<QFilter> formulaQFilter = CalRuleHelper.getFormulaQFilter(this.getView().getFormShowParameter().getAppId(),
                this.getModel().getDataEntity().getLong("createorg.id"));
        if (CollectionUtils.isEmpty(formulaQFilter)) {
            qFilters.add(new QFilter("1", "!=", 1));
        } else {
            qFilters.addAll(formulaQFilter);
        }
        listShowParameter.getListFilterParameter().setQFilters(qFilters);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addFormula"));
        // The list closes back to afterCloseFormulaF7 through the "addFormula" callback with the
        // chosen rows.
        listShowParameter.setCustomParam("selData", Boolean.TRUE);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 打包公用的筛选过滤器qFilter
     * @return 过滤器list
     */
    private List<QFilter> packageCommonQFilters() {
        // A new list is returned each call so callers can append their own conditions.
        List<QFilter> qFilters = new ArrayList<>();
        // 数据必须是可用的，数据状态必须是已生效。
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        return qFilters;
    }

    /**
     * 检查个税种类是否为空
     * @return true 为空；false 不为空
     */
    private boolean checkTaxCategory() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject taxCategory = dataEntity.getDynamicObject("taxcategory");
        // True when no tax category is set; openFormulaF7 needs one before it can filter formulas.
        return ObjectUtils.isEmpty(taxCategory);
    }

    /**
     * 检查生效日期是否为空
     * @return true 为空；false 不为空
     */
    private boolean checkBsed() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date bsed = dataEntity.getDate("bsed");
        // True when the effective date is empty; openFormulaF7 needs it for the firstbsed filter.
        return ObjectUtils.isEmpty(bsed);
    }

    /**
     * 国家/地区、币别设定默认值
     */
    private void setCountryAndCurrency() {
        //app应用权限判断
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        //本地化
        Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId, "sitbs_calrule", "47150e89000000ac");
        // When a restriction exists that excludes the country constant, the three fields are
        // emptied and an error is shown instead of defaults.
        if (!CollectionUtils.isEmpty(countryIds) && !countryIds.contains(SInsuranceConstants.COUNTRY_ID_CHINA)) {
            this.getModel().setValue("countrytype", null);
            this.getModel().setValue("country", null);
            this.getModel().setValue("currency", null);
            this.getView().showErrorNotification(ResManager.loadKDString("无当前国家/地区业务数据权限，请联系管理员。", "TaxAppItemEdit_0",
                    "sit-sitbs-formplugin", new Object[0]));
        } else {
            // 新增页面。国家/地区、币别设定默认值
            this.getModel().setValue("countrytype", "1");
            this.getModel().setValue("country", "1000001");
            this.getModel().setValue("currency", "1");
        }
        // The three fields are locked in both branches, so after binding they change only through
        // code.
        this.getView().setEnable(Boolean.FALSE, new String[]{"countrytype"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"country"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
    }

    /**
     * 选择个税种类F7值过滤
     * @param evt 事件参数
     */
    private void showTaxCategoryF7(BeforeF7SelectEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String countryType = model.getDataEntity().getString("countrytype");
        DynamicObject country = model.getDataEntity().getDynamicObject("country");
        // With country type "1" a country must be chosen before the list can open.
        if (null == country && "1".equals(countryType)) {
            evt.setCancel(true);
            view.showErrorNotification(ResManager.loadKDString("请先选择指定国家/地区。", "CalRuleEdit_6",
                    "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        // Type "0" lists only categories of type "0"; type "1" lists only categories of the chosen
        // country.
        if ("0".equals(countryType)) {
            qFilter.and(new QFilter("countrytype", "=", "0"));
        }
        if (null != country && "1".equals(countryType)) {
            Long countryId = country.getLong("id");
            qFilter.and(new QFilter("country", "=", countryId));
        }
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // The same condition goes to both the list and its tree so neither shows other categories.
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        // The chosen row is applied in afterCloseTaxcategoryF7 through the "taxCategory" callback.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "taxCategory"));
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        treeFilterParameter.setQFilters(qFilters);

    }

    /**
     * 计算规则分录顺序调整
     *
     * @param returnData 返回的数据
     */
    public void setMove(Map<String, Object> returnData) {
        //        获取前台传过来的数字
        Object rowNumberObj = returnData.get("rownumber");
        String clickStatus = (String)returnData.get("clickStatus");
        //        如果用户点击的是取消按钮或关闭，或这输入的值是空的，则不执行任何操作
        if (!HRStringUtils.equals(clickStatus, "ok") || rowNumberObj == null) {
            return;
        }
        //        记录要把当前行字段移动到第几行
        int rowNumber = Integer.parseInt(rowNumberObj.toString());
        //        获取当前要操作的行索引
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexes = proxy.getEntryState("calruleitementry").getSelectedRows();
        DynamicObjectCollection dyEntryEntity = this.getModel().getEntryEntity("calruleitementry");
        int entryEntitySize = dyEntryEntity.size();
        //        调整前台输入的值
        if (rowNumber > entryEntitySize) {
            rowNumber = entryEntitySize;
        } else if (rowNumber < 1) {
            rowNumber = 1;
        }
        //        准备数组用于下面方法的参数
        List<Integer> moveList = new ArrayList<>(entryEntitySize);
        rowNumber--;
        if (rowIndexes[0] == rowNumber) {
            return;
        }
        //        判断向上移动，还是向下移动
        if (rowIndexes[0] > rowNumber) {
            //            向上移动
            for(int index = rowNumber; index <= rowIndexes[0] - 1; index++){
                moveList.add(index);
            }
            //        准备数组
            int[] moveArray = new int[moveList.size()];
            for(int index = 0; index < moveList.size(); index++){
                moveArray[index] = moveList.get(index);
            }
            getModel().moveEntryRowsDown("calruleitementry", moveArray);
            // When the moved row was the last one the whole grid is refreshed.
            if (rowIndexes[0] == entryEntitySize - 1) {
                this.getView().updateView("calruleitementry");
            }
        } else if(rowIndexes[0] < rowNumber){
            //            向下移动
            for(int index = rowIndexes[0] + 1; index <= rowNumber; index++){
                moveList.add(index);
            }
            //        准备数组
            int[] moveArray = new int[moveList.size()];
            for(int index = 0; index < moveList.size(); index++){
                moveArray[index] = moveList.get(index);
            }
            getModel().moveEntryRowsUp("calruleitementry", moveArray);
            // When the moved row was the first one the whole grid is refreshed; in both directions
            // the move events call flushEntitySort.
            if (rowIndexes[0] == 0) {
                this.getView().updateView("calruleitementry");
            }
        }
    }

    /**
     * 变更生效日期时，已选个税计算公式将会被清空时的弹框提示
     * @param ex changeset
     */
    private void confirmChangeBsed(PropertyChangedArgs ex) {
        ChangeData[] changeSet = ex.getChangeSet();
        Date oldBsed = (Date)changeSet[0].getOldValue();
        int count = this.getModel().getEntryRowCount("calruleitementry");
        // Only a grid with rows needs confirmation; otherwise the new date stands without dialog
        // or cache entries.
        if (count != 0) {
            String msg = ResManager.loadKDString("生效日期变更会导致已选个税计算公式被清空，确定要继续吗？", "CalRuleEdit_10",
                    "sit-sitbs-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("changeBsed", this));
            // The old date is cached as JSON for the cancel path, and only when there was one.
            if (!ObjectUtils.isEmpty(oldBsed)) {
                this.getView().getPageCache().remove("oldBsed");
                this.getView().getPageCache().put("oldBsed", SerializationUtils.toJsonString(oldBsed));
            }
            // beforeDoOperation treats any non-empty value as a pending dialog; the "changeBsed"
            // callback removes it.
            this.getView().getPageCache().put("changingBsed", "1");
        }
    }

    /**
     * 数据状态为已生效，并且非当前版本状态时，不允许修改个税种类
     */
    private void setTaxCategory() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("status");
        DynamicObject taxcategory = dataEntity.getDynamicObject("taxcategory");
        String dataStatus = dataEntity.getString("datastatus");
        String isCurrentVersion = dataEntity.getString("iscurrentversion");
        // Status "C" always locks the category; otherwise it is locked only when set, datastatus
        // is "-3" and the record is not the current version.
        if ("C".equals(status)) {
            // 业务状态为 已生效 时，不允许修改个税种类。
            this.getView().setEnable(Boolean.FALSE, new String[]{"taxcategory"});
        } else if (!ObjectUtils.isEmpty(taxcategory) && "-3".equals(dataStatus) && !YesOrNoEnum.isYes(isCurrentVersion)) {
            // 当前个税种类不为空，并且是已生效数据并不是当前是否版本时，不允许修改个税种类。
            this.getView().setEnable(Boolean.FALSE, new String[]{"taxcategory"});
        }
    }

    /**
     * 按版本查看，控制字段是否只读。
     */
    private void setFieldIfInsertHisVersion() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String option = (String)customParams.get("option");
        Long boid = (Long) customParams.get("boid");
        // Applies only when opened with option insertdata_his or showhisversion together with a
        // boid.
        if ((HRStringUtils.equals(option, "insertdata_his") && null != boid) || (HRStringUtils.equals(option, "showhisversion") && null != boid)) {
            // The five fields are copied from the current version of the boid and locked; without
            // a current version nothing changes.
            DynamicObject currentVersionDy = CalRuleHelper.getCurrentVersionDy(boid);
            if (!ObjectUtils.isEmpty(currentVersionDy)) {
                this.getModel().setValue("countrytype", currentVersionDy.getString("countrytype"));
                this.getModel().setValue("country", currentVersionDy.getDynamicObject("country"));
                this.getModel().setValue("currency", currentVersionDy.getDynamicObject("currency"));
                this.getModel().setValue("taxcategory", currentVersionDy.getDynamicObject("taxcategory"));
                this.getModel().setValue("createorg", currentVersionDy.getDynamicObject("createorg"));
                // 当此页面是从维护按钮打开，需要以当前版数据为基础。设置这几个字段不可编辑。
                this.getView().setEnable(Boolean.FALSE, new String[]{"countrytype"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"country"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"taxcategory"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
            }

        }
    }
    /**
     * Hides "bar_disable" only when the page opens in view status under a parent form with id
     * itc_taxtask.
     */
    private void setBtnInvisible() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter) formShowParameter;
            BillOperationStatus billStatus = baseShowParameter.getBillStatus();
            IFormView parentView = this.getView().getParentView();
            if (Objects.nonNull(parentView) && "itc_taxtask".equals(parentView.getFormShowParameter().getFormId()) && BillOperationStatus.VIEW.equals(billStatus)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable"});
            }
        }
    }
    /**
     * 刷新分录顺序
     */
    private void flushEntitySort() {
        // Each row's calindex is set to its 1-based seq at row index seq - 1; after deleting the
        // middle of three rows the remaining two get 1 and 2. The value is written to the model,
        // so it is saved too.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("calruleitementry");
        // for 循环刷新计算项目排序字段
        for (DynamicObject entryDy : entryEntity) {
            int seq = entryDy.getInt("seq");
            this.getModel().setValue("calindex", seq, seq - 1);
        }
    }

    /**
     * 删除分录后序号重排
     *
     * @param ex 事件参数
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs ex) {
        // Deleting rows changes seq values, so calindex is renumbered.
        this.flushEntitySort();
    }

    /**
     * 向上移动序号重排
     *
     * @param ex 事件参数
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs ex) {
        // Also reached from setMove, which moves rows up to carry the selected row downwards.
        this.flushEntitySort();
    }

    /**
     * 向下移动序号重排
     *
     * @param ex 事件参数
     */
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs ex) {
        // Also reached from setMove, which moves rows down to carry the selected row upwards.
        this.flushEntitySort();
    }
}
