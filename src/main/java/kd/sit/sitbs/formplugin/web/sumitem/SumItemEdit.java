/*
 * Edit-form plugin for a sum item whose entry rows each reference an insurance item. Clicking
 * "additem" first checks that an area is chosen. It then opens an insurance item list filtered by
 * org data scope, items already in the entry, enable "1", status "C", the amount data type and
 * country. The picked rows return through closedCallBack and are appended to the entry in one
 * batch. Save, submit and change operations are cancelled while the entry is empty.
 */
package kd.sit.sitbs.formplugin.web.sumitem;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.sit.sitbp.common.enums.CalDataTypeEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 合计项目编辑
 */
public class SumItemEdit extends AbstractBasePlugIn {

    /**
     * Toolbar registered in registerListener, so its item clicks reach itemClick.
     */
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    /**
     * 区域类型：指定国家/地区
     */
    private static final String FIELD_AREATYPE_ASSIGN = "2";

    // 地区类型，1-普通地区，2-国家
    private static final String FIELD_AREATYPE_GENERAL = "1";

    /**
     * Entry whose rows hold the "insuranceitem" reference; both the duplicate exclusion and the
     * batch insert work on it.
     */
    private static final String KEY_ITEM_ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 添加点击事件
        this.addItemClickListeners(ADVCONTOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only "additem" is handled; other toolbar items fall through to the no-op default.
        switch (key) {
            // 弹出保险项目选择列表
            case "additem":
                openInsuranceItemF7();
                break;
            default:break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "save":
            case "submit":
            case "auditconfirmchange":
            case "changesave":
                // 保存时，校验是否已添加合计项目
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryEntity");
                // A null or zero-size entry cancels the operation, so a sum item can't be saved or
                // submitted without at least one member.
                if (entryEntity == null || entryEntity.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护“合计成员”。",
                            "SumItemEdit_0", "sit-sitbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            default:break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callStr = event.getActionId();
        Object returnData = event.getReturnData();
        // The action id matches the CloseCallBack set in openInsuranceItemF7, so only returns from
        // that list are turned into entry rows.
        switch (callStr) {
            // 添加子项
            case "sitbs_insuranceitem":
                ListSelectedRowCollection dataColl = (ListSelectedRowCollection) returnData;
                this.addItemsToEntity(dataColl);
                break;
            default:break;
        }
    }

    /**
     * 将选中的保险项目添加到分录
     * 
     * @param dataColl
     */
    private void addItemsToEntity(ListSelectedRowCollection dataColl) {
        // Closing the list without a selection yields null or an empty collection, and nothing is
        // added.
        if (dataColl == null || dataColl.size() == 0) {
            return;
        }
        IDataModel dataModel = this.getModel();
        List<Long> billIds = new ArrayList<>(dataColl.size());
        for (ListSelectedRow listSelectedRow : dataColl) {
            // Primary keys are parsed through their string form, so any numeric key type ends up
            // as a Long.
            Long pkId = Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString());
            billIds.add(pkId);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // Rows are created as one batch between beginInit and endInit, one row per selected id in
        // selection order, and the entry grid is then redrawn with updateView so the new rows
        // appear.
        model.beginInit();

        TableValueSetter vs = new TableValueSetter();

        vs.addField("insuranceitem");
        for (Long itemId : billIds) {
            vs.addRow(new Object[] {itemId});
        }
        model.batchCreateNewEntryRow(KEY_ITEM_ENTRY, vs);
        model.endInit();

        // 刷新界面
        this.getView().updateView(KEY_ITEM_ENTRY);
    }

    /**
     * 打开保险项目选择列表
     */
    private void openInsuranceItemF7() {
        // 必录项校验
        if (!this.checkAreaAndCountry()) {
            return;
        }
        // The list opens only after the area check passes; its close callback carries the action
        // id that closedCallBack dispatches on, and the built filters become the list's filter.
        ListShowParameter showParameter =
            ShowFormHelper.createShowListForm("sitbs_insuranceitem", true);
        showParameter.setHasRight(true);

        showParameter.setCloseCallBack(new CloseCallBack(this, "sitbs_insuranceitem"));
        // 子项
        showParameter.setListFilterParameter(new ListFilterParameter(this.getInsuranceItemFilter(), null));
        this.getView().showForm(showParameter);
    }

    /**
     * 构造保险项目列表的过滤条件
     * 
     * @return
     */
    private List<QFilter> getInsuranceItemFilter() {
        // The org data-scope filter is added only when the entity declares a main org property and
        // that property holds a value, so without an org no scope restriction is applied.
        List<QFilter> qFilters = new ArrayList<>(5);
        MainEntityType billEntityType = getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();
        // 数据范围，通过承载组织过滤
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject) getModel().getValue(mainOrgProp);
            // 承载组织不为空，过滤承载组织对应范围内保险项目
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                long orgID = (Long) mainOrgObj.getPkValue();

                IBaseDataService baseDataService = getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("sitbs_insuranceitem", orgID);
                qFilters.add(qFilter);
            }
        }

        // 先判断已经添加的合计项目
        // 1.排除已经被选择的合计成员
        List<Long> billIds = this.getEntryItemIds();
        // Items already in the entry are excluded so the same item can't be added twice; an empty
        // entry adds no exclusion.
        if (billIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", billIds));
        }
        // 2.状态为可用
        qFilters.add(new QFilter("enable", "=", "1"));
        // 3.状态为已审核
        qFilters.add(new QFilter("status", "=", "C"));
        // 4.金额
        qFilters.add(new QFilter("datatype.id", "=", CalDataTypeEnum.AMOUNT.getId()));
        // 5.区域
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        // Always called with the assigned-area type, so the result is a country filter; e.g.
        // country id 42 yields country.id in {42, 0}, which also lets items whose country id is 0
        // through.
        QFilter areaFilter = this.addAreaFilter(countryId, FIELD_AREATYPE_ASSIGN);
        if (null != areaFilter) {
            qFilters.add(areaFilter);
        }
        return qFilters;
    }

    /**
     * Returns null for an empty type. Type "1" filters on areatype alone, and any other type
     * filters on the given country id or 0. The set drops the duplicate when countryId is itself
     * 0, leaving just {0}.
     */
    private QFilter addAreaFilter(long countryId, String areaType) {
        if (SITStringUtils.isEmpty(areaType)) {
            return null;
        }
        if (areaType.equals(FIELD_AREATYPE_GENERAL)) {
            return new QFilter("areatype", "=", FIELD_AREATYPE_GENERAL);
        } else {
            Set<Long> set = new HashSet<>(2);
            set.add(countryId);
            set.add(0L);
            return new QFilter("country.id", "in", set);
        }
    }

    /**
     * Returns the distinct ids of the insurance items in the entry in row order; rows without an
     * item are skipped.
     */
    private List<Long> getEntryItemIds() {
        // 收集分录中已选的保险项目ID
        DynamicObjectCollection coll = this.getModel().getEntryEntity(KEY_ITEM_ENTRY);
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject dynamicObject : coll) {
            DynamicObject itemObj = (DynamicObject) dynamicObject.get("insuranceitem");
            if (itemObj != null) {
                long itemId = itemObj.getLong("id");
                if (!billIds.contains(itemId)) {
                    billIds.add(itemId);
                }
            }
        }
        return billIds;
    }

    /**
     * 校验必录项
     * @return boolean
     */
    private boolean checkAreaAndCountry() {
        // Shows an error and returns false when checkArea rejects the header, which keeps the list
        // from opening.
        if (!this.checkArea(this.getModel().getDataEntity())) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString(
                    "请先选择国家/地区后，再选择“薪酬项目构成及计算公式”和“总薪资与净薪资”。", "CalRuleEdit_26", "swc-hsas-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断区域
     *
     * @param dataEntity
     * @return
     */
    private boolean checkArea(DynamicObject dataEntity) {
        String areaType = dataEntity.getString("areatype");
        long countryId = dataEntity.getLong("country.id");
        // False when the area type is empty, or when it is the assigned type "2" with country id
        // 0; e.g. type "1" with country 0 passes, and type "2" with country 42 passes.
        return SITStringUtils.isEmpty(areaType) || ((SITStringUtils.equals(FIELD_AREATYPE_ASSIGN, areaType)) && (0L == countryId)) ? Boolean.FALSE : Boolean.TRUE;
    }

}
