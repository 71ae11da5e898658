/*
 * Runs the edit form of a social insurance standard configuration and keeps two entry grids
 * consistent: a dimension grid (dentryentity) and a rule grid (rentryentity) whose rows each
 * reference an insurance item. Cell locking goes through lockCellIfNeeded, lockCell and
 * needLockRows. It is reapplied when either grid binds, after an item selection and after a
 * parameter type change, while afterDoOperation sets the enable state of datasrc cells row by row
 * after moves and deletes. When country.id is "1000001" the dimension grid gets two default rows
 * and is made read-only; for any other country it is opened for editing. Changing insurtype first
 * rejects a type already configured for the same country, then asks before clearing the rule rows,
 * and puts the previous type back if the user declines. The add-item operation opens a
 * multi-select item list, and its close callback rebuilds the rule grid from that selection.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandardcfg;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.kingscript.util.Tuple;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITGridUtils;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.standardcfg.helper.SocInsuranceStandardCfgHelper;
import kd.sit.sitbs.business.socinsurance.standardcfg.service.SocInsuranceStandardCfgService;

/**
 * 社保标准配置编辑界面
 *
 */
public class SInsuranceStandardCfgEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {

    // 按钮Key
    /**
     * 添加社保险种
     */
    private static final String ADD_SOC_INSURE_ITEM = "addsinsuritem";
    /**
     * 删除社保险种
     */
    private static final String DEL_SOC_INSURE_ITEM = "delsinsuritem";
    /**
     * 添加统筹、计帐标准维度明细
     */
    private static final String ADD_STD_DIM = "addstddim";
    /**
     * 移出统筹、计帐标准维度明细
     */
    private static final String DEL_STD_DIM_BTN = "delstddim";
    /**
     * 上移
     */
    private static final String MOVE_ENTRY_UP = "moveentryup";
    /**
     * 下移
     */
    private static final String MOVE_ENTRY_DOWN = "moveentrydown";
    /**
     * 参保社保在多统筹地区缴纳提示
     */
    private static final String PAY_IN_MULTIPLE_AREA_FLEX = "payinmultipleareatipsflex";

    /**
     * Grids that get this plugin as data-bind listener in registerListener; needLockRows computes
     * rows only for these two and returns an empty array for any other grid.
     */
    private static final Set<String> NEED_LOCK_ENTRY_ENTITY_SET = new HashSet<>(Arrays.asList("dentryentity", "rentryentity"));
    /**
     * Field keys lockCellIfNeeded acts on: "basetype" locks the basetype column of dentryentity,
     * and "datasrc" locks the calrule column of rentryentity (see lockCell).
     */
    private static final Set<String> NEED_LOCK_ENTITY_FIELD = new HashSet<>(Arrays.asList("basetype", "datasrc"));

    /**
     * Registers F7 listeners for country and insurtype, click listeners for the button keys, and a
     * data-bind listener on each grid in NEED_LOCK_ENTRY_ENTITY_SET so that entryGridBindData
     * reapplies the locks whenever those grids bind.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        SInsuranceCommonService.createInstance().multiSetBeforeF7SelectListener(this, new String[]{"country", "insurtype"});
        this.addClickListeners(new String[]{ADD_SOC_INSURE_ITEM, DEL_SOC_INSURE_ITEM, ADD_STD_DIM, MOVE_ENTRY_UP, MOVE_ENTRY_DOWN});
        for (String lockEntryEntity : NEED_LOCK_ENTRY_ENTITY_SET) {
            EntryGrid entryGrid = this.getView().getControl(lockEntryEntity);
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Seeds or opens the dimension grid for the current country and hides the multi-area tip, then
     * clears the changed flag so the seeded rows are not reported as unsaved edits.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        this.updateDimEntryEntity();
        // 初始化参保社保在多统筹地区缴纳提示是隐藏状态
        this.setPayInMultipleFlexVisible(false);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 锁定保险类别
        if (!Long.valueOf(0L).equals(this.getModel().getDataEntity().getPkValue())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"insurtype"});
        }
        // 设置锁定单元格
        this.lockCellIfNeeded(null);
        // Hides the dimension buttons and disables the dimension grid on every bind;
        // updateDimEntryEntity, which runs from entryGridBindData, re-enables the grid for
        // countries other than "1000001".
        this.switchDimEntryEntity(Boolean.FALSE);

        String firstKey = "firstKey";
        // 参保社保在多统筹地区缴纳提示
        if (!Boolean.TRUE.toString().equals(this.getPageCache().get(firstKey))) {
            this.setPayInMultipleFlexVisible(false);
            this.getPageCache().put(firstKey, Boolean.TRUE.toString());
        }
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // On pages BaseDataHisHelper treats as history pages, number and insurtype are read-only.
        if (formView != null && BaseDataHisHelper.isHisPage(formView)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "insurtype"});
        }
    }

    /**
     * Fires when either locked grid binds; it refreshes the dimension grid state and reapplies
     * both lock rules to the freshly bound rows.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        updateDimEntryEntity();
        this.lockCellIfNeeded(null);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSets;
        // Only the first ChangeData is read in each case below; an empty change set ends handling
        // at once.
        if (HRArrayUtils.isEmpty(changeSets = args.getChangeSet())) {
            return;
        }
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            // 保险类别变更,清空规则明细数据
            case "insurtype":
                // 先检测同一个国家下创建的保险类别是否存在
                if (checkInsurTypeForSameCountry(changeSets[0])) {
                    break;
                }
                // 数据未改变直接跳出
                if (checkDataUnChanged(changeSets)) {
                    break;
                }
                // With no rule rows there is nothing to clear, so the new type is accepted without
                // asking.
                if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("rentryentity"))) {
                    break;
                }
                // The old type id travels as the confirm's custom value so confirmCallBack can put
                // it back on cancel; it is "" when there was no previous type, and then nothing is
                // restored.
                String insurTypeId = changeSets[0].getOldValue() == null ? "" : ((DynamicObject) changeSets[0].getOldValue()).getString("id");
                this.getView().showConfirm(SocInsuranceErrInfoEnum.INSUR_TYPE_CHANGED.getErrInfo(), null,
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("insurance_type_changed"), null, insurTypeId);
                break;
            // 参数类型变更时清空基础类型并重新锁定单元格
            case "paramtype":
                this.updateMultiDimEntryViewList(changeSets[0]);
                break;
            case "ispayinmultiplearea":
                ChangeData changeSet = changeSets[0];
                // The tip shows only for a true-to-false change; for example true→false shows it,
                // while false→true or null→false hides it.
                boolean visible = Boolean.TRUE.equals(changeSet.getOldValue()) && Boolean.FALSE.equals(changeSet.getNewValue());
                this.setPayInMultipleFlexVisible(visible);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "insurtype":
                // The insurtype picker is narrowed by the common filter built from the current
                // record for "sitbs_welfaretype"; country gets no extra filter here.
                QFilter filter = SocInsuranceStandardCfgService.createInstance().getCommonQFilter(this.getModel().getDataEntity(), "sitbs_welfaretype");
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case ADD_SOC_INSURE_ITEM:
                // 校验保险类别是否为空
                if (this.checkFieldInValid(Collections.singletonList("insurtype"))) {
                    args.setCancel(true);
                    break;
                }
                this.openSocInsuranceItemBaseView();
                break;
            case "confirmchange":
            case "auditconfirmchange":
            case "save":
            case "submit":
            case "changesave":
            case "audit":
                // 标识当前为详情页
                OperateOption option = formOperate.getOption();
                // Every saving or auditing operation carries the option "is_detail_view" = "true"
                // to the operation it runs.
                option.setVariableValue("is_detail_view", Boolean.TRUE.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 上移下移、删除到行改为案例数据时候，需要对“案例数据”的字段进行锁定
        if (MOVE_ENTRY_UP.equals(operateKey) || MOVE_ENTRY_DOWN.equals(operateKey) || DEL_SOC_INSURE_ITEM.equals(operateKey)) {
            DynamicObjectCollection resultEntryEntity = this.getModel().getEntryEntity("rentryentity");
            // Row index i follows the order of the rule collection; datasrc becomes editable only
            // in rows whose datasrc is "C". For example, rows with C, A give row 0 enabled and row
            // 1 disabled.
            for (int i = 0; i < resultEntryEntity.size(); i++) {
                DynamicObject resultEntity = resultEntryEntity.get(i);
                //非案例数据，需要进行锁定
                if ("C".equals(resultEntity.getString("datasrc"))) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"datasrc"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"datasrc"});
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // A Yes result deletes all rule rows; any other result restores the previous insurance
        // type.
        if ("insurance_type_changed".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("rentryentity");
                this.getView().updateView("rentryentity");
            } else {
                String insurTypeId = messageBoxClosedEvent.getCustomVaule();
                if (insurTypeId == null || insurTypeId.length() <= 0) {
                    return;
                }
                // Setting the value between beginInit and endInit keeps the restore from being
                // handled as a new insurtype change; if parsing or setting fails, the error is
                // ignored and the field keeps the user's choice.
                this.getModel().beginInit();
                try {
                    this.getModel().setValue("insurtype", Long.parseLong(insurTypeId));
                } catch (Exception e) {
                    // ignore
                }
                this.getModel().endInit();
                this.getView().updateView("insurtype");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the picker closed without a selection, and the rule grid is left
        // as it was.
        if (returnData == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            // 社保险种同步
            case "sitbs_insuranceitem":
                this.updateEntryEntity(returnData);
                break;
            default:
                break;
        }

    }

    /**
     * 校验字段是否不为空
     *
     * @param fields 字段key
     * @return true-存在未录入的字段
     */
    private boolean checkFieldInValid(List<String> fields) {
        // A null or empty field list counts as invalid. Otherwise a field is missing when it is
        // null or is a DynamicObject with id 0; checking stops at the first missing field and
        // shows its tip.
        if (CollectionUtils.isEmpty(fields)) {
            return true;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (String field : fields) {
            Object dyObj;
            if ((dyObj = dataEntity.get(field)) == null ||
                    (dyObj instanceof DynamicObject && ((DynamicObject) dyObj).getLong("id") == 0)) {
                this.showMustInputInfoForPointKey(field);
                return true;
            }
        }
        return false;
    }

    /**
     * 获取某个字段的必录提示信息
     * @param fieldKey 字段名
     */
    private void showMustInputInfoForPointKey(String fieldKey) {
        // The message is looked up by field key in the error-info map; no tip appears for an empty
        // key or a key that has no entry.
        if (HRStringUtils.isNotEmpty(fieldKey)) {
            String errMsg;
            if ((errMsg = SocInsuranceErrInfoEnum.getSocInsuranceErrInfoMap().get(fieldKey)) != null) {
                this.getView().showTipNotification(errMsg);
            }
        }
    }

    /**
     * 检查数据改变设置
     */
    private boolean checkDataUnChanged(ChangeData[] changeSets) {
        DynamicObject oldDyObj = (DynamicObject) changeSets[0].getOldValue();
        DynamicObject newDyObj = (DynamicObject) changeSets[0].getNewValue();
        // Reports unchanged only when both values are present and share an id; a null on either
        // side counts as a change.
        return oldDyObj != null && newDyObj != null && oldDyObj.getLong("id") == newDyObj.getLong("id");
    }

    /**
     * 打开社保险种基础资料界面
     */
    private void openSocInsuranceItemBaseView() {
        // Makes the client's focused rule row the model's current row, then opens a multi-select
        // item list whose callback id matches the case in closedCallBack.
        int currRowIndex = this.getView().getService(IClientViewProxy.class)
                .getEntryState("rentryentity").getFocusRow();
        this.getModel().setEntryCurrentRowIndex("rentryentity", currRowIndex);
        // 打开险种小页面，在进行添加
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("sitbs_insuranceitem", true);
        showParameter.setFormId("sitbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "sitbs_insuranceitem"));
        QFilter filter = SocInsuranceStandardCfgService.createInstance()
                .getCommonQFilter(this.getModel().getDataEntity(), "sitbs_insuranceitem");
        // The list uses the same common filter for "sitbs_insuranceitem" as the pre-selection
        // below, so the user sees only items that filter allows.
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        // 设置选中行
        Object[] selectedInsuranceItemArr = this.getSelectedInsuranceItemArr();
        if (!HRArrayUtils.isEmpty(selectedInsuranceItemArr)) {
            showParameter.setSelectedRows(selectedInsuranceItemArr);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取规则明细中当前已选中的险种明细数据
     */
    private Object[] getSelectedInsuranceItemArr() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rentryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new Object[0];
        }

        // Collects the item ids already in the rule rows, then intersects them with the common
        // filter. Only the ids the helper returns for that filter are pre-selected, so rows whose
        // item no longer passes it show up unselected.
        List<Long> insuranceItemIds = entryEntity.stream().map(dyObj -> dyObj.getLong("insuritem.id")).collect(Collectors.toList());
        // 按国家过滤
        QFilter filter = SocInsuranceStandardCfgService.createInstance()
                .getCommonQFilter(this.getModel().getDataEntity(), "sitbs_insuranceitem");
        filter.and("id", "in", insuranceItemIds);
        return SocInsuranceStandardCfgHelper.getValidInsuranceItemIdArr(filter);
    }

    /**
     * 更新险种规则明细
     *
     * @param returnData 列表中选中的险种
     */
    private void updateEntryEntity(Object returnData) {
        // 记录选中的新的险种数据
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        // 1.记录选中的全部的新险种
        Set<Long> newInsuranceItemIds = listSelectedRowCollection.stream()
                .map(obj -> (Long) obj.getPrimaryKeyValue())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // 2.开始构建（注意案例数据也保存在规则明细中）：
        // 2.1 保留本次仍选中的已有险种规则明细；
        // 2.2 其余新险种根据险种基础资料的属性进行批量添加。
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rentryentity");
        // 2.1 删除本次未选中的明细，并从新险种中排除已存在的险种
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        // Drops rows whose item is no longer selected and removes kept items from the new set. For
        // example, rows {1,2} with selection {2,3} remove row 1, keep row 2, and leave {3} to add.
        while (iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long insuranceItemId = entryDyObj.getLong("insuritem.id");
            if (!newInsuranceItemIds.contains(insuranceItemId)) {
                iterator.remove();
                continue;
            }
            newInsuranceItemIds.remove(insuranceItemId);
        }
        // 2.1.1 上述剩余的险种明细
        TableValueSetter vs = new TableValueSetter();
        // Kept rows are copied first, in their current order, to indices 0..k-1; only insuritem,
        // isuseroundtype, datasrc and calrule are carried over when the grid is recreated.
        int index = 0;
        for (DynamicObject lastInsuranceItemDyObj : entryEntity) {
            long insurItemId = lastInsuranceItemDyObj.getLong("insuritem.id");
            vs.set("insuritem", insurItemId, index);
            vs.set("isuseroundtype", lastInsuranceItemDyObj.getString("isuseroundtype"), index);
            vs.set("datasrc", lastInsuranceItemDyObj.getString("datasrc"), index);
            vs.set("calrule", lastInsuranceItemDyObj.getString("calrule"), index);
            index++;
        }

        //2.2 根据剩余的险种获取险种基础资料的信息进行添加
        // 2.2.1 获取剩余的新险种的取整类型、数据来源
        Map<Long, Tuple<String, String>> itemAndRefAttrMap = SocInsuranceStandardCfgHelper.queryInsuranceItemAttr(newInsuranceItemIds);
        for (Long insurItemId : newInsuranceItemIds) {
            Tuple<String, String> attrInfo = itemAndRefAttrMap.get(insurItemId);
            // New items with no attributes returned by the helper are skipped without advancing
            // index, so the created rows have no gaps.
            if (attrInfo == null) {
                continue;
            }
            vs.set("insuritem", insurItemId, index);
            vs.set("isuseroundtype", attrInfo.getKey(), index);
            vs.set("datasrc", attrInfo.getValue(), index);
            vs.set("calrule", null, index);
            index++;
        }
        // 先删除、在批量创建
        model.deleteEntryData("rentryentity");
        model.batchCreateNewEntryRow("rentryentity", vs);
        model.endInit();
        getView().updateView("rentryentity");

        // 锁定非案例数据行的计算规则
        lockCellIfNeeded("datasrc");
    }

    /**
     * 根据字段key锁定当前可能被锁的单元格
     *
     * @param fieldName 字段名
     */
    private void lockCellIfNeeded(String fieldName) {
        // A null name applies both lock rules; a name not in NEED_LOCK_ENTITY_FIELD does nothing.
        if (fieldName == null) {
            for (String lockField : NEED_LOCK_ENTITY_FIELD) {
                this.lockCell(lockField);
            }
        } else if (NEED_LOCK_ENTITY_FIELD.contains(fieldName)) {
            this.lockCell(fieldName);
        }
    }

    private void lockCell(String lockField) {
        // "basetype" locks that column in dentryentity; any other field locks calrule in
        // rentryentity. For example, rule rows with seq 1,2,3 and datasrc C,A,B lock calrule in
        // grid rows 1 and 2.
        String entryEntity = "basetype".equals(lockField) ? "dentryentity" : "rentryentity";
        int[] seqArr = needLockRows(entryEntity);
        // With no rows to lock, SITGridUtils is not called.
        if (seqArr == null || seqArr.length == 0) {
            return;
        }
        Map<String, int[]> cellMap = new HashMap<>(16);
        String currLockField = "basetype".equals(lockField) ? "basetype" : "calrule";
        cellMap.put(currLockField, seqArr);
        SITGridUtils.lockCell(this.getView().getService(IClientViewProxy.class), entryEntity, cellMap, true);
    }

    /**
     * 获取需要锁住的行
     *
     * @param entryEntityName 单据体名称
     * @return int[]
     */
    private int[] needLockRows(String entryEntityName) {
        this.getModel().getEntryEntity(entryEntityName);
        if (NEED_LOCK_ENTRY_ENTITY_SET.contains(entryEntityName)) {
            DynamicObjectCollection lockRows;
            if ((lockRows = this.getModel().getEntryEntity(entryEntityName)) == null || lockRows.isEmpty()) {
                return new int[0];
            }
            switch (entryEntityName) {
                case "dentryentity":
                    // seq is 1-based, so 1 is subtracted to get the 0-based grid row; dimension
                    // rows lock unless paramtype is "B", and rule rows lock unless datasrc is "C".
                    return lockRows.stream().filter(dyObj -> !"B".equals(dyObj.getString("paramtype")))
                            .mapToInt(dyObj -> dyObj.getInt("seq") - 1)
                            .toArray();
                case "rentryentity":
                    return lockRows.stream().filter(entry -> !"C".equals(entry.getString("datasrc")))
                            .mapToInt(dyObj -> dyObj.getInt("seq") - 1)
                            .toArray();
                default:
                    return new int[0];
            }
        }

        return new int[0];
    }

    /**
     * 更新计算标准维度单据体
     */
    private void updateDimEntryEntity() {
        // Country "1000001" gets the default read-only dimension rows; any other country gets an
        // editable grid with basetype locked where paramtype is not "B".
        if ("1000001".equals(this.getModel().getDataEntity().getString("country.id"))) {
            this.createDefaultDimEntryEntity();
        } else {
            this.switchDimEntryEntity(Boolean.TRUE);
            this.lockCellIfNeeded("basetype");
        }
    }

    /**
     * 创建计算标准维度明细单据体默认数据
     */
    private void createDefaultDimEntryEntity() {
        // Existing dimension rows are never overwritten, and this early return also skips
        // switchDimEntryEntity.
        if (!CollectionUtils.isEmpty(this.getModel().getEntryEntity("dentryentity"))) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if ("1000001".equals(dataEntity.getString("country.id"))) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.deleteEntryData("dentryentity");
            // 构造默认维度数据
            TableValueSetter vs = new TableValueSetter();
            String[][] defaultEntityValues = this.getDefaultDimEntityPro();
            // Row 0 of the default table supplies the field keys; rows 1 and 2 supply the values,
            // all written in one init block.
            for (int i = 0; i < defaultEntityValues[0].length; i++) {
                vs.addField(defaultEntityValues[0][i]);
            }
            for (int i = 1; i < 3; i++) {
                vs.addRow((Object[]) defaultEntityValues[i]);
            }
            model.batchCreateNewEntryRow("dentryentity", vs);
            model.endInit();
        }
        this.switchDimEntryEntity(Boolean.FALSE);
    }

    /**
     * 统筹、计帐标准维度开关
     *
     * @param isNeedOpen true-开启编辑
     */
    private void switchDimEntryEntity(Boolean isNeedOpen) {
        IFormView iFormView = this.getView();
        // Button visibility and grid editability always change together, and the grid is refreshed
        // so the client shows the new state.
        iFormView.setVisible(isNeedOpen, new String[]{ADD_STD_DIM, DEL_STD_DIM_BTN});
        iFormView.setEnable(isNeedOpen, new String[]{"dentryentity"});
        iFormView.updateView("dentryentity");
    }

    /**
     * 默认计算标准维度配置内容
     *
     * @return 默认值
     */
    private String[][] getDefaultDimEntityPro() {
        // Row 0 holds field keys and each later row holds values in the same column order;
        // createDefaultDimEntryEntity reads only rows 1 and 2, so another default row needs its
        // loop bound raised too.
        return new String[][]{
                {"paramtype", "basetype", "paramname", "dataprecision", "paramsrc"},
                {"B", "0", SocInsuranceErrInfoEnum.CENSUS_REGISTER_TYPE.getErrInfo(), null, "0"},
                {"B", "1", SocInsuranceErrInfoEnum.HOUSEHOLD_TYPE.getErrInfo(), null, "1"}
        };
    }

    /**
     * 是否可录入当前行的来源基础资料
     *
     * @param changeData 变化数据
     */
    private void updateMultiDimEntryViewList(ChangeData changeData) {
        DynamicObject dynamicObject = this.getModel()
                .getEntryEntity("dentryentity").get(changeData.getRowIndex());
        // Any parameter type other than "B" clears basetype in the changed row, and only that row
        // is refreshed before the basetype locks are reapplied.
        if (!"B".equals(changeData.getNewValue())) {
            dynamicObject.set("basetype", null);
        }
        this.getView().updateView("dentryentity", changeData.getRowIndex());
        // 设置锁定单元格
        this.lockCellIfNeeded("basetype");
    }

    /**
     * 校验同一个国家同一个保险类别的配置是否已经存在
     *
     * @return true-已经存在、不关闭
     */
    private boolean checkInsurTypeForSameCountry(ChangeData changeSet) {
        DynamicObject insurTypeDy = (DynamicObject) changeSet.getNewValue();
        // A null or unsaved (pk 0) type needs no check and counts as not existing.
        if (insurTypeDy == null || Long.valueOf(0L).equals(insurTypeDy.getPkValue())) {
            return false;
        }
        // 进行校验
        IDataModel iDataModel = this.getModel();
        DynamicObject dataEntity = iDataModel.getDataEntity();
        // 1.保险类别的id、国家id、不等于当前id
        String insurTypeCfgName = SocInsuranceStandardCfgHelper.
                queryInsurTypeCfgInfo(insurTypeDy.getLong("id"),
                        dataEntity.getLong("country.id"), dataEntity.getLong("boid"));
        // 2.如果存在，则进行清空并提示
        if (!HRStringUtils.isEmpty(insurTypeCfgName)) {
            String errInfo = MessageFormat.format(SocInsuranceErrInfoEnum.INSUR_TYPE_EXISTS_FOR_SAME_COUNTRY_AND_STD_CFG.getErrInfo()
                    , insurTypeDy.getString("name"), insurTypeCfgName);
            this.getView().showTipNotification(errInfo);
            iDataModel.beginInit();
            iDataModel.setValue("insurtype", null);
            iDataModel.endInit();
            return true;
        }
        return false;
    }

    private void setPayInMultipleFlexVisible(boolean visible) {
        this.getView().setVisible(visible, new String[]{PAY_IN_MULTIPLE_AREA_FLEX});
    }

}
