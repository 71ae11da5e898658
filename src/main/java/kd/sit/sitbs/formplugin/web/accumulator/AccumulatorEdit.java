/*
 * Drives the edit form of an accumulator record: it swaps three combo fields for LockableComboEdit
 * controls and locks them in view and edit status, and it shows, hides or requires the period
 * fields according to the period type. The tax category and country pickers are filtered, and
 * member rows pick a tax item from a list popup that is limited to the chosen category and leaves
 * out items used on other rows. The row index is parked in the page cache between the click and
 * the close callback. Save with an empty member entry and deletion of member rows both go through
 * a confirm dialog whose callback finishes the work. Changes to country type, country and tax
 * category cascade: clearing one can clear the next, down to member rows.
 */
package kd.sit.sitbs.formplugin.web.accumulator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.field.LockableComboEdit;

/**
 * Acts as the form plugin and also as the F7 listener for the taxcategories and country fields, so
 * beforeF7Select below receives both pickers.
 */
public class AccumulatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Page-cache key for the entry row index chosen in memberNameClick, stored as a string and
     * parsed back in closedCallBack.
     */
    private static final String CACHE_SELECTROWNUM = "selectRowNum";
    /**
     * Callback ids; each must match the case labels in confirmCallBack or closedCallBack for the
     * reply to be handled.
     */
    private static final String CALLBACK_ADDTAXITEM = "callback_addTaxItem";
    private static final String CALLBACK_SAVECONFIRM = "callback_saveConfirm";
    private static final String CALLBACK_DELETEENTRY_ACCMEMBER = "callback_deleteentry_accmember";
    /**
     * Operation key checked for permission in beforeDoOperation and used in afterDoOperation to
     * lock member editing again.
     */
    private static final String OP_SAVEACCMEMBER = "saveaccmember";

    /**
     * Keys that get a LockableComboEdit in onGetControl; beforeBindData disables the same three
     * keys by literal name, so the two lists must stay in step.
     */
    private final Set<String> combos = Sets.newHashSet("countrytype", "periodtype", "startmonthval");

    @Override
    public void initialize() {
        // Registers the combo keys as custom controls, and onGetControl then supplies a
        // LockableComboEdit for each of them.
        this.getView().addCustomControls(combos.toArray(new String[0]));
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);

        String key = args.getKey();
        // Only keys in combos are replaced; every other control keeps what the superclass set.
        if (combos.contains(key)) {
            LockableComboEdit edit = new LockableComboEdit();
            edit.setKey(key);
            edit.setView(this.getView());
            args.setControl(edit);
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // In any other status, such as add-new, the three combos stay enabled, so these values can
        // only be chosen while the record is being created.
        if (OperationStatus.VIEW.equals(viewStatus) || OperationStatus.EDIT.equals(viewStatus)) {
            getView().setEnable(false, "countrytype", "periodtype", "startmonthval");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 点击
        addClickListeners("membername");
        BasedataEdit taxCategories = getControl("taxcategories");
        BasedataEdit country = getControl("country");
        // Both pickers share this plugin as listener; beforeF7Select tells them apart by property
        // name.
        taxCategories.addBeforeF7SelectListener(this);
        country.addBeforeF7SelectListener(this);

    }

    /**
     * Fills the display-only member name of each row from its tax item, then clears the dirty flag
     * so that this fill does not count as a user change.
     */
    public void afterLoadData(EventObject event) {
        // 为加载字段名称赋值
        this.initMemberName(this.getModel().getDataEntity());
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String periodType = dataEntity.getString("periodtype");
        // Runs the period layout without default values so that the stored values are kept;
        // periodTypeChange is the variant that also resets values on a user change.
        this.initPeriodFlex(periodType);
        // The member name column is always shown and required, whatever the period type.
        this.resetControl("membername", Boolean.TRUE, true);
        // 数据类型值变更的影响
        this.dataTypeChange(dataEntity.getDynamicObject("datatype"));
        this.initFlexCollapseStatus();
        this.initMemberFlex(dataEntity);
    }

    private void initMemberFlex(DynamicObject dataEntity) {
        // Status "B" and "C" are submit and audit per the branch comment. For example, an enabled
        // record in status "A" gets add, delete and move buttons with an editable grid, while a
        // disabled or preset record loses all six buttons, modify included.
        if (StringUtils.equals(dataEntity.getString("enable"), "0") || dataEntity.getBoolean("issyspreset")) {
            // 未启用或系统预置
            this.getView().setVisible(false, "addaccmember", "delaccmember", "accmemmoveup", "accmemmovedown",
                "saveaccmember", "modifyaccmember");
            this.getView().setEnable(false, "entryentity");
        } else {
            if (StringUtils.equals(dataEntity.getString("status"), "B") ||
                StringUtils.equals(dataEntity.getString("status"), "C")) {
                // 提交或审核
                this.getView().setVisible(false,
                    "addaccmember", "delaccmember", "accmemmoveup", "accmemmovedown", "saveaccmember");
                this.getView().setVisible(true, "modifyaccmember");
                this.getView().setEnable(false, "entryentity");
            } else {
                this.getView().setVisible(true, "addaccmember", "delaccmember", "accmemmoveup", "accmemmovedown");
                this.getView().setVisible(false, "saveaccmember", "modifyaccmember");
                this.getView().setEnable(true, "entryentity");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String key = args.getProperty().getName();

        switch (key) {
            case "taxcategories":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String countryType = dataEntity.getString("countrytype");
                DynamicObject country = dataEntity.getDynamicObject("country");
                // Country type "1" needs a country before any category can be chosen, so the
                // picker is cancelled and does not open.
                if (StringUtils.equals(countryType, "1") && null == country) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择国家/地区类型和国家/地区。", "AccumulatorEdit_4", "sit-sitbs-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // 显示国别类型为本国、或国别为所选国别的个税类别
                QFilter filter = new QFilter("countrytype", "=", "0");
                long countryId = dataEntity.getLong("country.id");
                if (countryId != 0L) {
                    filter.or("country", "=", countryId);
                }

                ListShowParameter param = (ListShowParameter) args.getFormShowParameter();
                param.getListFilterParameter().setFilter(filter);
                // 树过滤（分录选择字段F7时，树过滤区域需要单独设置）
                param.getTreeFilterParameter().setQFilters(Lists.newArrayList(filter));
                break;
            case "country":
                ListShowParameter listShowParameter = (ListShowParameter)args.getFormShowParameter();

                // 国家/地区数据按权限过滤
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // 获取权限校验的应用ID
                String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
                Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId,
                    "sitbs_accumulator", "47150e89000000ac");
                // When the permission helper returns no country ids, no id filter is added and the
                // list keeps its default filtering.
                if (!CollectionUtils.isEmpty(countryIds)) {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", countryIds));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        switch (operateKey) {
            // 点击累加字段，弹出列表选择个税类型科目--单选
            case "membername":
                this.memberNameClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                this.saveAccumulatorConfirm(operate, args);
                break;
            case "deleteentry_accmember":
                this.accMemberDelEntryConfirm();
                // Deletion is always stopped at this point; the rows are removed in
                // confirmCallBack only after the user confirms.
                args.setCancel(true);
                break;
            case OP_SAVEACCMEMBER:
                // The app id for the permission check depends on whether the form was opened under
                // the "itc" check-right app.
                String checkRightAppNumber = this.getView().getFormShowParameter().getCheckRightAppId();
                String appId = "";
                if("itc".equals(checkRightAppNumber)){
                  appId = "17/+CT1QBPNP";
                }
                else
                {
                    appId = "17/+7RIW4SCJ";
                }

                boolean isHaveModifyPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), appId, "sitbs_accumulator",
                    "4715a0df000000ac"); // 累加器的修改功能权限
                // Without the modify permission the saveaccmember operation is cancelled before it
                // runs.
                if (!isHaveModifyPerm) {
                    String msg = ResManager.loadKDString("您没有业务对象[累加器]的[修改]操作的功能权限。", "AccumulatorEdit_6", "sit-sitbs-formplugin");
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "enable":
            case "disable":
            case "submit":
            case "audit":
            case "unsubmit":
                // Status-changing operations refresh the whole view so that it reflects the
                // record's new state.
                this.getView().updateView();
                break;
            case OP_SAVEACCMEMBER:
                OperationResult operationResult = args.getOperationResult();
                // If the save returned any error or validation info, the member buttons and grid
                // are left in edit mode so the user can correct them.
                if (!CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {
                    return;
                }
                // After a successful member save, editing is locked and only the modify button is
                // shown; modifyaccmember below reverses this.
                this.showMemberModifyButton(Boolean.FALSE, Boolean.TRUE);
                break;
            case "modifyaccmember":
                this.showMemberModifyButton(Boolean.TRUE, Boolean.FALSE);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case CALLBACK_SAVECONFIRM:
                // On confirmation, save is invoked again with saveConfirmResult "1", which makes
                // saveAccumulatorConfirm skip the empty-entry prompt instead of asking a second
                // time.
                if (MessageBoxResult.Yes.equals(result)) {
                    // 保存二次确认
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("saveConfirmResult", "1");
                    this.getView().invokeOperation("save", operateOption);
                }
                break;
            case CALLBACK_DELETEENTRY_ACCMEMBER:
                if (MessageBoxResult.Yes.equals(result)) {
                    // 累加成员分录删除二次确认
                    EntryGrid entryGrid = this.getControl("entryentity");
                    // Selected rows are read again when the dialog closes, so the rows deleted are
                    // those selected at that moment.
                    int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
                    this.getModel().deleteEntryRows("entryentity", selectedRows);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // A null or empty result means the list was closed without a choice; the row is then left
        // unchanged.
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }

        if (CALLBACK_ADDTAXITEM.equals(actionId)) {
            // The list is opened single-select, so only the first returned row is used.
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long taxItemId = (Long) selectedRow.getPrimaryKeyValue();
            IPageCache pageCache = this.getPageCache();
            // Row index saved by memberNameClick; the three values below are written into that
            // row.
            int rowNum = Integer.parseInt(pageCache.get(CACHE_SELECTROWNUM));

            this.getModel().setValue("taxitem", taxItemId, rowNum);
            this.getModel().setValue("membername", selectedRow.getName(), rowNum);
            TaxCalItemUniCodeResolver uniCodeResolver = TaxCalItemUniCodeResolver.getResolverBy("TI");
            // The unique code is derived from the tax item id through the resolver obtained for
            // "TI".
            this.getModel().setValue("uniquecode", uniCodeResolver.uniCode(taxItemId.toString()), rowNum);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        ChangeData[] changeData = event.getChangeSet();
        if (ArrayUtils.isEmpty(changeData)) {
            return;
        }
        // Only the first change in the set is looked at; an empty change set is ignored entirely.
        Object newValue = changeData[0].getNewValue();
        switch (propertyName) {
            case "periodtype":
                this.periodTypeChange((String)changeData[0].getNewValue());
                break;
            case "accmenstartdate":
            case "accmemenddate":
                // 开始日期早于或者等于结束日期
                this.accMemDateChange(changeData[0].getDataEntity());
                break;
            case "membername":
                // 累加成员清空时，同步清空个税科目和唯一码
                if (ObjectUtils.isEmpty(newValue)) {
                    int rowNum = changeData[0].getRowIndex();
                    this.getModel().setValue("taxitem", null, rowNum);
                    this.getModel().setValue("uniquecode", null, rowNum);
                }
                break;
            case "countrytype":
                // 本国=本国国家/地区，国家置空，非本国=非本国无值，国家/地区必录
                if (StringUtils.equals((String)newValue, "0")) {
                    this.getModel().setValue("country", null);
                } else {
                    // Any other country type makes country visible and required.
                    this.resetControl("country", Boolean.TRUE, true);
                }
                break;
            case "country":
                this.countryChange(newValue);
                break;
            case "taxcategories":
                this.taxCategoriesChange(newValue);
                break;
            case "datatype":
                this.dataTypeChange(newValue);
                break;
            default:
                break;
        }
    }

    private void dataTypeChange(Object newValue) {
        // A null or empty data type leaves the precision field as it is.
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }
        String dataType = ((DynamicObject)newValue).getString("showtype");
        // Only "num" and "amount" change the precision field; any other show type keeps its
        // current state.
        switch (dataType) {
            case "num":
                // 数字填写：数字精度可填
                this.resetControl("dataprecision", Boolean.TRUE, true);
                break;
            case "amount":
                // 金额填写：数字精度不填
                this.resetControl("dataprecision", Boolean.FALSE, false);
                break;
            default:
                break;
        }
    }

    private void initFlexCollapseStatus() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // New records open with all four panels expanded; in every other status they open
        // collapsed.
        this.setFlexCollapse(!(status == OperationStatus.ADDNEW));
    }

    private void initMemberName(DynamicObject dataEntity) {
        FieldEdit memberField = this.getControl("membername");
        // Required is set here on load and again in afterBindData through resetControl.
        memberField.setMustInput(true);

        DynamicObjectCollection members = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject member : members) {
            member.set("membername", member.getString("taxitem.name"));
        }
    }

    private void setFlexCollapse(boolean collapse) {
        Container baseInfo = this.getView().getControl("fs_baseinfo");
        Container dataType = this.getView().getControl("fs_datatype");
        Container accOpStrategy = this.getView().getControl("fs_accopstrategy");
        Container accDim = this.getView().getControl("accdim_flexpanelap");

        baseInfo.setCollapse(collapse);
        dataType.setCollapse(collapse);
        accOpStrategy.setCollapse(collapse);
        accDim.setCollapse(collapse);
    }

    private void accMemberDelEntryConfirm() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // With no row selected no dialog is shown, and because beforeDoOperation cancels the
        // operation, nothing is deleted. For 3 selected rows the message shows 3.
        if (selectedRows.length > 0) {
            String msg = MessageFormat.format(ResManager
                .loadKDString("你已选择{0}条记录，删除后不可恢复，是否继续？", "AccumulatorEdit_0", "sit-sitbs-formplugin"), selectedRows.length);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CALLBACK_DELETEENTRY_ACCMEMBER));
        }
    }

    private void saveAccumulatorConfirm(FormOperate operate, BeforeDoOperationEventArgs args) {
        // The flag defaults to "0" on a normal save and is "1" only on the second pass started by
        // confirmCallBack.
        String confirmResult = operate.getOption().getVariableValue("saveConfirmResult", "0");
        if (!StringUtils.equals(confirmResult, "1")) {
            DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("entryentity");
            // A save with one or more member rows goes ahead without a prompt; with zero rows the
            // save is cancelled and the user is asked first.
            if (accMemberEntry.size() <= 0) {
                String msg = ResManager.loadKDString("累加成员分录内容为空，是否继续？", "AccumulatorEdit_1", "sit-sitbs-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_SAVECONFIRM));
                args.setCancel(true);
            }
        }
    }

    private void memberNameClick() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long taxCategoriesId = dataEntity.getLong("taxcategories.id");
        // A category is needed before a tax item can be chosen; the field tip marks the empty
        // category field along with the notification.
        if (taxCategoriesId == 0L) {// 个税类别非必录
            FieldTip fieldTip = getFieldTip("taxcategories");
            this.getView().showFieldTip(fieldTip);
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择个税种类。", "AccumulatorEdit_2", "sit-sitbs-formplugin"));
            return;
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        // 获取选中行
        int selectedRow = entryGrid.getEntryState().getSelectedRows()[0];
        this.getPageCache().put(CACHE_SELECTROWNUM, String.valueOf(selectedRow));
        // 其他行已选的个税科目不再显示
        Set<String> selectedTaxItems = this.getSelectedTaxItems(entryGrid, selectedRow);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("sitbs_taxitem", false);
        // Items must belong to the chosen category, be in status "C" and be enabled, and their
        // data type must be number, amount or integer.
        QFilter filter = new QFilter("taxcategories.fbasedataid_id", "=", taxCategoriesId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        // 支持数字、金额、整型
        filter.and("datatype", "in", Lists.newArrayList(SitDataTypeEnum.NUMBER.getId(),
            SitDataTypeEnum.AMOUNT.getId(), SitDataTypeEnum.INTEGER.getId()));
        if (!CollectionUtils.isEmpty(selectedTaxItems)) {
            filter.and("number", "not in", selectedTaxItems);
        }
        showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(filter), ""));
        // The popup's result comes back to closedCallBack under CALLBACK_ADDTAXITEM.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADDTAXITEM));
        this.getView().showForm(showParameter);
    }

    private FieldTip getFieldTip(String fieldCode) {
        // Builds an error tip of the not-null type, with a delete rule on "isChange" for the same
        // field so the tip is removed once that field changes.
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, fieldCode,
            ResManager.loadKDString("值不能为空", "AccumulatorEdit_5", "sit-sitbs-formplugin"));
        DeleteRule deleteRule = new DeleteRule();
        deleteRule.setAction("isChange");
        deleteRule.setFields(Collections.singletonList(fieldCode));
        fieldTip.setDeleteRule(deleteRule);
        return fieldTip;
    }

    private Set<String> getSelectedTaxItems(EntryGrid entryGrid, int selectedRow) {
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        Set<String> selectedTaxItems = new HashSet<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            // The current row is skipped so that its own tax item stays selectable. For example,
            // rows with items A, B, C and selectedRow 1 give {A, C}.
            if (i == selectedRow) {
                continue;
            }

            DynamicObject member = dataEntities[i];
            String itemNumber = member.getString("taxitem.number");
            // Rows with no tax item add nothing; the set also removes duplicates.
            if (!StringUtils.isEmpty(itemNumber)) {
                selectedTaxItems.add(itemNumber);
            }
        }
        return selectedTaxItems;
    }

    /***
     * 个人累加开始日期-结束日期不能小于开始日期
     */
    private void accMemDateChange(DynamicObject dataEntity) {
        Date startDate = dataEntity.getDate("accmenstartdate");
        Date endDate = dataEntity.getDate("accmemenddate");
        // Equal dates pass because before is strict; a reversed range only raises a tip and the
        // entered value is kept.
        if (startDate != null && endDate != null && endDate.before(startDate)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("开始日期必须早于或等于结束日期。", "AccumulatorEdit_3", "sit-sitbs-formplugin"));
        }
    }

    private void periodTypeChange(String value) {
        // Unlike initPeriodFlex, this resets values. Types "1" and "2" use start month, start day
        // 1 and strategy "2"; type "3" drops the month; type "4" uses start date type "1" plus a
        // start date. Any other value changes nothing.
        switch (value) {
            case "1":
            case "2":
                this.resetControl("startdatetype", Boolean.FALSE, false, null);
                this.resetControl("startdate", Boolean.FALSE, false, null);
                this.resetControl("startmonthval", Boolean.TRUE, true);
                this.resetControl("startday", Boolean.TRUE, true, 1);
                this.resetControl("bsedstrategy", Boolean.TRUE, true, "2");
                break;
            case "3":
                this.resetControl("startdatetype", Boolean.FALSE, false, null);
                this.resetControl("startdate", Boolean.FALSE, false, null);
                this.resetControl("startmonthval", Boolean.FALSE, false, null);
                this.resetControl("startday", Boolean.TRUE, true, 1);
                this.resetControl("bsedstrategy", Boolean.TRUE, true, "2");
                break;
            case "4":
                this.resetControl("startdatetype", Boolean.TRUE, true, "1"); // 必录，默认值为1
                // The three-argument call keeps any start date already entered, while the start
                // date type is reset to "1".
                this.resetControl("startdate", Boolean.TRUE, true);// 必录
                this.resetControl("startmonthval", Boolean.FALSE, false, null);
                // For type "4" start day is hidden but still reset to 1 rather than null.
                this.resetControl("startday", Boolean.FALSE, false, 1);
                this.resetControl("bsedstrategy", Boolean.FALSE, false, null);
                break;
            default:
                break;
        }
    }

    /**
     * 国家变更
     *
     */
    private void countryChange(Object newValue) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject taxCategories = dataEntity.getDynamicObject("taxcategories");
        // With no category, or with a domestic category (country type "0"), any country is
        // compatible.
        if (taxCategories == null) { // 未选择个税类别，无需校验
            return;
        }
        if (StringUtils.equals("0", taxCategories.getString("countrytype"))) {
            // 个税类别为本国时，无需校验
            return;
        }
        long catCountryId = taxCategories.getLong("country.id");
        // 国家为空或与个税类别上的国家不一致时，清空个税类别
        if (newValue == null || ((DynamicObject)newValue).getLong("id") != catCountryId) {
            // 清空个税类别
            this.getModel().setValue("taxcategories", null);
        }
    }

    /**
     * 个税类别变更时，清空不属于该类别的累加成员
     */
    private void taxCategoriesChange(Object newValue) {
        EntryGrid entryGrid = this.getControl("entryentity");
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        // With no member rows there is nothing to check.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // 获取新个税类别的ID
        long cateId = 0L;
        // A cleared category leaves cateId at 0, so it matches none of a tax item's categories and
        // every row that has an item is cleared.
        if (newValue != null) {
            cateId = ((DynamicObject)newValue).getLong("id");
        }

        for (DynamicObject member : dataEntities) {
            DynamicObject taxItem = member.getDynamicObject("taxitem");
            // Rows without a tax item are skipped because they have nothing to clear.
            if (taxItem == null) {
                // 无值=无需验证
                continue;
            }

            DynamicObjectCollection memberTaxCates = taxItem.getDynamicObjectCollection("taxcategories");
            boolean found = false;
            for (DynamicObject taxCategory : memberTaxCates) {
                if (taxCategory.getLong("fbasedataid_id") == cateId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // 未找到，清空原分录
                this.getModel().setValue("membername", null, member.getInt("seq") - 1);
            }
        }

    }

    private void initPeriodFlex(String value) {
        // Same visibility and required layout as periodTypeChange, but without default values, so
        // data loaded from the record is not overwritten.
        switch (value) {
            case "1":
            case "2":
                this.resetControl("startdatetype", Boolean.FALSE, false);
                this.resetControl("startdate", Boolean.FALSE, false);
                this.resetControl("startmonthval", Boolean.TRUE, true);
                this.resetControl("startday", Boolean.TRUE, true);
                this.resetControl("bsedstrategy", Boolean.TRUE, true);
                break;
            case "3":
                this.resetControl("startdatetype", Boolean.FALSE, false);
                this.resetControl("startdate", Boolean.FALSE, false);
                this.resetControl("startmonthval", Boolean.FALSE, false);
                this.resetControl("startday", Boolean.TRUE, true);
                this.resetControl("bsedstrategy", Boolean.TRUE, true);
                break;
            case "4":
                this.resetControl("startdatetype", Boolean.TRUE, true); // 必录
                this.resetControl("startdate", Boolean.TRUE, true);// 必录
                this.resetControl("startmonthval", Boolean.FALSE, false);
                this.resetControl("startday", Boolean.FALSE, false);
                this.resetControl("bsedstrategy", Boolean.FALSE, false);
                break;
            default:
                break;
        }
    }

    /**
     * Requires a FieldEdit under the key; visibility is set on the view and required-ness on the
     * field control.
     */
    private void resetControl(String key, Boolean isVisible, boolean isMustInput) {
        this.getView().setVisible(isVisible, key);
        FieldEdit memberField = this.getControl(key);
        memberField.setMustInput(isMustInput);
    }

    /**
     * 类型切换时，重置动态表单上控件内容
     */
    private void resetControl(String key, Boolean isVisible, boolean isMustInput, Object defaultValue) {
        this.resetControl(key, isVisible, isMustInput);
        this.getModel().beginInit();
        this.getModel().setValue(key, defaultValue);
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    /**
     * @Description: 累加信息维护相关按钮显示控制
     * @param isAllowModify
     *            允许修改
     * @param isEnableStatus
     *            是否显示修改按钮
     */
    private void showMemberModifyButton(Boolean isAllowModify, Boolean isEnableStatus) {
        this.getView().setVisible(isAllowModify, "addaccmember", "delaccmember", "accmemmoveup", "accmemmovedown",
            "saveaccmember");
        this.getView().setVisible(isEnableStatus, "modifyaccmember");
        this.getView().setEnable(isAllowModify, "entryentity");
        // Enabling the grid alone is not enough; the member cells are also enabled or disabled row
        // by row.
        this.setAccMemberEnable(isAllowModify);
        this.getView().updateView("entryentity");
    }

    /**
     * @description: 逐行设置累加成员字段的可编辑性
     */
    private void setAccMemberEnable(Boolean enable) {
        // Covers each current row; with an empty entry the loop does not run.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            this.getView().setEnable(enable, index, "membername", "accmenstartdate", "accmemenddate", "operator", "percentfixval");
        }
    }

}
