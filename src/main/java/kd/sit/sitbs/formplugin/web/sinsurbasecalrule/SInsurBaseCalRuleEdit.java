/*
 * Edit form for a social-insurance base calculation rule, whose entry grid pairs base items with
 * calculation formulas. The rule service filters both pickers, and picking a formula needs the
 * effective date "bsed" to be set. Two operations open filtered list pickers, and their close
 * callbacks (keyed by entity number) merge the chosen items or formulas into the grid by
 * rebuilding every row. Changing an item clears that row's formula, and moving "bsed" earlier
 * clears all formulas. "fseq" is renumbered on binding and after row deletes or moves, and new
 * records get the country checked and locked.
 */
package kd.sit.sitbs.formplugin.web.sinsurbasecalrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.socinsurance.basecalrule.service.SInsurBaseCalRuleService;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * 社保计算基数规则-编辑
 *
 */
public class SInsurBaseCalRuleEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Serves as the control key registered for clicks and as the operate key matched in
     * beforeDoOperation.
     */
    private static final String ADD_SOC_INSURE_ITEM = "addsinsuritem";

    /**
     * Like the item key, used both for the click listener and as the operate key that opens the
     * formula picker.
     */
    private static final String ADD_SOC_CAL_FORMULA = "addcalformula";

    @Override
    public void initialize() {
        super.initialize();
        // 禁用BOS.setRowDataByNumber
        getView().getPageCache().put("BOS.setRowDataByNumberDisable", Boolean.TRUE.toString());
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 新增社保基数科目、新增社保公式需要按钮点击事件
        addClickListeners(ADD_SOC_INSURE_ITEM, ADD_SOC_CAL_FORMULA);
        // 设置过滤条件
        SInsuranceCommonService.createInstance().multiSetBeforeF7SelectListener(this, "insuritem", "calformula");
    }

    @Override
    public void afterCreateNewData(EventObject ex) {
        super.afterCreateNewData(ex);
        // 设置国别只读+默认中国
        setCountryEnable();
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 更新明细序号
        updateEntryEntityFSeq();
        // 设置国别只读+默认中国
        setCountryEnable();
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // 历史页面禁用字段
        if (formView != null){
            // setView can be given null, so the history check runs only on a real view.
            if(BaseDataHisHelper.isHisPage(formView)){
                getView().setEnable(Boolean.FALSE,"createorg", "ctrlstrategy");
            }
        }
    }

    /**
     * 更新明细序号
     */
    private void updateEntryEntityFSeq() {
        // Selected rows are read before the refresh so they can be restored afterwards.
        EntryGrid entryGrid = getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // beginInit/endInit keep the fseq writes from firing property-change handling such as
        // propertyChanged.
        getModel().beginInit();
        int index = 0;
        for (DynamicObject entry : entryEntity) {
            index++;
            // fseq starts at 1 and follows the collection order, so after a move it matches the
            // new row positions.
            entry.set("fseq", index);
        }
        getModel().endInit();
        getView().updateView("entryentity");
        // Rows past the new size are dropped; for example, after a delete leaves 3 rows, selection
        // [1,4] becomes keptRows [1].
        if (selectRows != null && selectRows.length > 0) {
            // 刷新后重新选中原先选中的行
            int[] keptRows = Arrays.stream(selectRows).filter(row -> row >= 0 && row < entryEntity.size()).toArray();
            // Each valid row is passed in turn as the focus row with the same kept set, so the
            // last valid one stays focused.
            for (int selectRow : selectRows) {
                if (selectRow >= 0 && selectRow < entryEntity.size()) {
                    entryGrid.selectRows(keptRows,selectRow);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        // Each filter is built from the whole header (getDataEntity(true)) plus the base entity ID
        // of the picked property.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        QFilter filter = null;
        switch (property.getName()) {
            case "insuritem":
                filter = SInsurBaseCalRuleService.createInstance().getCommonQFilter(dataEntity, ((BasedataProp) beforeF7SelectEvent.getProperty()).getBaseEntityId());
                beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(filter));
                break;
            case "calformula":
                // A missing effective date cancels the picker; checkBsedInvalid has already shown
                // the tip.
                if (checkBsedInvalid()) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                filter = SInsurBaseCalRuleService.createInstance().getCommonQFilter(dataEntity, ((BasedataProp) beforeF7SelectEvent.getProperty()).getBaseEntityId());
                // The row of the clicked cell decides which base item limits the formulas.
                int row = beforeF7SelectEvent.getRow();
                DynamicObject entity = getModel().getEntryRowEntity("entryentity", row);
                long insurItemId = entity.getLong("insuritem.id");
                // An ID of 0 means the row has no item yet, so every formula the common filter
                // allows is offered.
                if (insurItemId != 0L) {
                    // 如果基数科目有值，根据科目字段过滤
                    filter.and("resultitem", "=", insurItemId);
                }
                beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(filter));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        // Only the first change in the set is handled, so a multi-row change clears the formula on
        // its first row only.
        ChangeData[] changeSet = args.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        IDataEntityProperty property = args.getProperty();
        switch (property.getName()) {
            case "insuritem":
                // 当该列的值变化后，清空公式列的内容
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", changeSet[0].getRowIndex());
                // The formula is cleared only if the row has one, which avoids an extra refresh.
                if (entryRowEntity != null && entryRowEntity.getLong("calformula.id") != 0L) {
                    getModel().beginInit();
                    getModel().setValue("calformula", null, changeSet[0].getRowIndex());
                    getModel().endInit();
                    getView().updateView("calformula", changeSet[0].getRowIndex());
                }
                break;
            case "bsed":
                Date oldBsed = (Date) changeSet[0].getOldValue();
                Date newBsed = (Date) changeSet[0].getNewValue();
                // Formulas are kept only when both dates exist and the new one is not earlier; a
                // date that is cleared or first set, or one moved earlier, clears every formula.
                if (oldBsed != null && newBsed != null && newBsed.compareTo(oldBsed) >= 0) {
                    // 生效日期未提前，无需清空公式
                    break;
                }
                // Every row's formula is cleared without regard to its item, and the grid is
                // refreshed once after the loop.
                IDataModel model = getModel();
                DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
                for (DynamicObject entity : entryEntity) {
                    long calFormulaId = entity.getLong("calformula.id");
                    if (calFormulaId != 0L) {
                        model.beginInit();
                        // Assumes seq is 1-based and matches row order, so seq 3 writes row index
                        // 2.
                        int index = entity.getInt("seq") - 1;
                        model.setValue("calformula", null, index);
                        model.endInit();
                    }
                }
                getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key picks the base entity list to open; each entity number later comes back
        // as the callback action ID.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case ADD_SOC_INSURE_ITEM:
                // 新增社保基数科目
                openSocInsuranceBaseView("sitbs_insuranceitem");
                break;
            case ADD_SOC_CAL_FORMULA:
                // 新增社保计算公式录入面板
                // 校验生效日期
                if (checkBsedInvalid()) {
                    // Returns before the picker opens, leaving the tip from checkBsedInvalid as
                    // the only feedback.
                    return;
                }
                openSocInsuranceBaseView("sitbs_sinsurformula");
                break;
            default:
                break;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // These operations change row order or count, so fseq is renumbered to stay contiguous.
        if ("deleteentry".equals(operateKey) || "moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            this.updateEntryEntityFSeq();
        }
    }

    /**
     * 新增社保公式录入时校验生效日期
     */
    private boolean checkBsedInvalid() {
        // Returns true, after showing a tip, when the header has no effective date; callers then
        // stop.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        if (dataEntity.getDate("bsed") == null) {
            getView().showTipNotification(SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_BSED_IS_NULL.getErrInfo());
            return true;
        }
        return false;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Null return data, such as a picker closed without a selection, leaves the grid
        // unchanged.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // The action ID is the entity number given to CloseCallBack in openSocInsuranceBaseView.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "sitbs_insuranceitem":
                updateEntryEntity(returnData, "sitbs_insuranceitem");
                break;
            case "sitbs_sinsurformula":
                updateEntryEntity(returnData, "sitbs_sinsurformula");
                break;
            default:
                break;
        }
    }

    /**
     * 社保基础实体列表弹窗-创建
     */
    public void openSocInsuranceBaseView(String entityNumber) {
        // The client-side focused row is made the model's current row before the picker opens.
        IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
        int currRowIndex = viewProxy.getEntryState("entryentity").getFocusRow();
        getModel().setEntryCurrentRowIndex("entryentity", currRowIndex);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, true);
        // The entity number doubles as the callback ID, which is how closedCallBack tells items
        // from formulas.
        showParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
        QFilter filter = SInsurBaseCalRuleService.createInstance().getCommonQFilter(getModel().getDataEntity(true), entityNumber);
        // The same common rule filter used by the grid pickers is split into a filter array for
        // the list.
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        getView().showForm(showParameter);
    }

    /**
     * 更新分录内容
     */
    private void updateEntryEntity(Object returnData, String entityNumber) {
        // Rebuilds the whole grid rather than appending: existing rows are rewritten in order, new
        // rows follow, and then all rows are deleted and recreated in one batch.
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
            return;
        }
        // 更新列表
        // 获取选中的科目/公式ID
        Set<Long> newItemIds = listSelectedRowCollection.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toCollection(LinkedHashSet::new));
        // A LinkedHashSet keeps the picker's selection order and drops duplicate IDs.
        boolean isFormula = "sitbs_sinsurformula".equals(entityNumber);
        // 公式及其关联的科目关系
        Map<Long, Long> formulaAndRefItemMap = new LinkedHashMap<>(0);
        // 科目及其引用的公式关系
        Map<Long,Long> itemRefFormulaMap = new LinkedHashMap<>(16);

        // For formulas, the inverted map gives item→formula; if two selected formulas refer to one
        // item, the later one wins.
        if ("sitbs_sinsurformula".equals(entityNumber)) {
            // 获取公式及其关联的科目关系
            formulaAndRefItemMap = SInsurBaseCalRuleService.createInstance().getFormulaAndRefItemMap(newItemIds);
            // insuritemId:formulaId
            formulaAndRefItemMap.forEach((key, val) -> itemRefFormulaMap.put(val,key));
        }

        // Already-present IDs are found through the field key the service returns for this entity
        // and are removed from the set to add.
        String fieldKey = SInsurBaseCalRuleService.createInstance().getFieldKey(entityNumber);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Init mode stays on until the batch create ends, so no change events fire while rows are
        // rebuilt.
        model.beginInit();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        Set<Long> existedItemIds = entryEntity.stream().map(entryDyObj -> entryDyObj.getLong(fieldKey)).collect(Collectors.toSet());
        // 待新增项
        newItemIds.removeAll(existedItemIds);
        // 已录入的科目id集合
        Set<Long> existedInsuranceItemIds = new HashSet<>(16);
        // vs gathers every row's values by index and is applied after the old rows are deleted.
        TableValueSetter vs = new TableValueSetter();
        int index = 0;
        // 先保留分录中已存在的科目，新增公式时需要组合包含
        for (DynamicObject lastInsuranceItemDyObj : entryEntity) {
            // 获取科目id
            long sInsurItemId = lastInsuranceItemDyObj.getLong("insuritem.id");
            // 获取ID为SINSURITEMID的社保科目引用的社保公式ID
            Long formulaId = itemRefFormulaMap.get(sInsurItemId);
            // If a selected formula refers to this row's item, the row takes that formula, and the
            // pair is removed from the map so it is not added again as a new row.
            if (formulaId == null) {
                // 若没有则获取分录的公式
                formulaId = lastInsuranceItemDyObj.getLong("calformula.id");
            } else {
                // 若有则将其公式及其科目关系中删除
                formulaAndRefItemMap.values().remove(sInsurItemId);
            }

            // A stored formula ID of 0 is written as null so the row shows no formula.
            formulaId = Long.valueOf(0L).equals(formulaId) ? null : formulaId;
            vs.set("insuritem", sInsurItemId, index);
            vs.set("calformula", formulaId, index);
            vs.set("fseq", index + 1, index);
            // 放入已录入科目ID集合
            existedInsuranceItemIds.add(sInsurItemId);
            index++;
        }

        // Example: rows A (no formula) and B/F1, with F2→A and F3→C chosen, give A/F2, B/F1, C/F3
        // with fseq 1 to 3.
        for (Long itemId : newItemIds) {
            if (isFormula) {
                // 若是社保公式，则带入对应的科目
                Long sinsurItemId = formulaAndRefItemMap.get(itemId);
                // A formula is skipped when it refers to no item, when its pair was used above, or
                // when its item is already in the grid.
                if (sinsurItemId != null
                        && !Long.valueOf(0L).equals(sinsurItemId)
                        // 若科目已存在则不添加
                        && existedInsuranceItemIds.add(sinsurItemId)) {
                    vs.set("insuritem", sinsurItemId, index);
                    vs.set("calformula", itemId, index);
                    vs.set("fseq", index + 1, index);
                    index++;
                }
            } else {
                // Picked items are added with no formula.
                vs.set("insuritem", itemId, index);
                vs.set("fseq", index + 1, index);
                index++;
            }
        }

        // Old rows are deleted only after vs has captured their values.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 赋值默认国家
     */
    private void setCountryEnable() {
        // Called after new data is created and before binding, so it runs on both new and loaded
        // records.
        OperationStatus viewStatus = getView().getFormShowParameter().getStatus();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject countryDy = dataEntity.getDynamicObject("country");
        // With no country, an error naming the default country is shown and nothing else changes.
        if (countryDy == null) {
            getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION
                    .getErrInfo(SocInsuranceErrInfoEnum.COMMON_COUNTRY_CHINA.getErrInfo()));
            return;
        }


        // The permission check, default value and lock apply only when adding.
        if (OperationStatus.ADDNEW.equals(viewStatus) && !HRObjectUtils.isEmpty(countryDy)) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
            // Fetches the countries the app's user may use for this entity under the given
            // permission item; null means no list was returned and skips the check.
            Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId,"sitbs_basecalrule","47150e89000000ac");
            Long currCountryId = countryDy.getLong("id");
            // When the current country is not permitted, it is cleared and an error naming it is
            // shown.
            if (countryIds != null && !countryIds.contains(currCountryId)) {
                getModel().setValue("country",null);
                getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION
                        .getErrInfo(countryDy.getString("name")));
            } else {
                // Otherwise the country is set to the China constant, whatever value was there
                // before.
                getModel().setValue("country", SInsuranceConstants.COUNTRY_ID_CHINA);
            }
            // The country is locked in both branches, so users cannot change it on new records.
            getView().setEnable(Boolean.FALSE, "country");
        }
    }
}
