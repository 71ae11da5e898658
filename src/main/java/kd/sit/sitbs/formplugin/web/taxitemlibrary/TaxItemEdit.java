/*
 * Drives the edit form for a tax item record: it fills organization fields on a new record,
 * narrows the lookup lists of four base-data fields to match the form's current state, shows,
 * hides, requires and defaults fields by data type and country, and blocks save or submit when
 * business rules fail. registerListener hooks the F7 listener, beforeF7Select routes each lookup
 * to a filter builder, and propertyChanged reacts to edits of country type, country and data type.
 * afterBindData restores control state when a record is shown, and beforeDoOperation runs the save
 * checks. All state lives in the form's data model and view, since the class keeps no instance
 * fields beyond its logger.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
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
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.DataPrecisionEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbs.business.multiview.GetAppInfoService;
import kd.sit.sitbs.business.taxitemlibrary.TaxItemHelper;
import kd.sit.sitbs.business.taxitemlibrary.TaxLibraryHelper;
import kd.sit.sitbs.common.enums.TaxItemTypeEnums;
import kd.sit.sitbs.common.taxitemlibrary.TaxItemLibraryConstants;

/**
 * TaxItemEdit
 * 个税项目-编辑界面插件
 * 
 */
public class TaxItemEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * LOGGER 日志
     */
    private static final Log LOGGER = LogFactory.getLog(TaxItemEdit.class);

    /**
     * Key of the data type base-data field; its selected id picks which of the length, precision
     * and rounding controls are shown and required.
     */
    private static final String FIELD_DATATYPE = "datatype";// 数据类型

    private static final String FIELD_DATALENGTH = "datalength";// 数据长度

    private static final String FIELD_DATAPRECISION = "dataprecision";// 数据精度

    private static final String FIELD_DATAROUND = "dataround";// 数据舍入

    private static final String FIELD_COUNTRY = "country";// 国家

    /**
     * FIELD_COUNTRYTYPE
     */
    private static final String FIELD_COUNTRYTYPE = "countrytype";// 国家类型

    /**
     * Stored code of the country type field for records that apply to every country; compared as a
     * string against the model value.
     */
    private static final String FIELD_COUNTRYTYPE_GENERAL = "0";// 国家类型：通用

    /**
     * Stored code of the country type field for records bound to one chosen country; with this
     * code the country field must be filled before dependent lookups open.
     */
    private static final String FIELD_COUNTRYTYPE_ASSIGN = "1";// 国家类型：指定国家/地区

    private static final String FIELD_TAXITEMTYPE = "taxitemtype";// 税项类型

    private static final String FIELD_TAXCATEGORIES = "taxcategories"; // 个税种类

    /**
     * 注册页面事件监听器
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        // The parent registration runs first so the base form's own listeners stay in place before
        // these four are added.
        super.registerListener(event);

        // 注册税项类型、国家地区、个税种类、数据类型F7字段的操作事件监听器
        BasedataEdit taxItemTypeBE = this.getControl(FIELD_TAXITEMTYPE);
        BasedataEdit countryBE = this.getControl(FIELD_COUNTRY);
        BasedataEdit taxcategoriesBE = this.getControl(FIELD_TAXCATEGORIES);
        BasedataEdit datatypeBE = this.getControl(FIELD_DATATYPE);
        // Each of the four controls reports back to this object, so beforeF7Select must handle
        // every one of these keys.
        taxItemTypeBE.addBeforeF7SelectListener(this);
        countryBE.addBeforeF7SelectListener(this);
        taxcategoriesBE.addBeforeF7SelectListener(this);
        datatypeBE.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // Both org ids start as null and stay so when a parent view exists but its page cache
        // lacks the key, in which case the matching field is left untouched below.
        String createOrg = null;
        String useorg = null;
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // When the form is opened from another view, that view's page cache supplies the
            // creating and using organization ids as decimal strings.
            IPageCache pageCache = parentView.getService(IPageCache.class);
            createOrg = pageCache.get("createOrg");
            useorg = pageCache.get("useOrg");
        } else {
            // With no parent view, the current request's org id fills both fields, so the same id
            // is used for creating and using organization.
            RequestContext rc = RequestContext.getOrCreate();
            long companyUserOrg = rc.getOrgId();
            useorg = createOrg = Long.toString(companyUserOrg);
        }
        // The entity type name is the key for looking up this entity's organization control
        // settings below.
        String entityName = this.getModel().getDataEntity().getDataEntityType().toString();
        if (useorg != null) {
            this.getModel().setValue("useOrg", useorg); // 使用组织
        }
        // An empty string is treated like null here, so no organization fields are set; a
        // non-empty value must be a decimal long for the parse to succeed.
        if (createOrg != null && createOrg.length() > 0) {
            long createOrgId = Long.parseLong(createOrg);
            this.getModel().setValue("createOrg", Long.valueOf(createOrgId));// 创建组织

            // 业务组织数据控制策略
            List<Long> ctrlOrgs = BaseDataServiceHelper.getBdCtrlOrgs(entityName);
            // When control organizations are configured, the owning org is the org unit derived
            // from the creating org; a result of 0 means none was found and the field is left as
            // it was.
            if (!CollectionUtils.isEmpty(ctrlOrgs)) {
                long org = OrgServiceHelper.getCuByOrgId(createOrgId);
                if (org != 0) {
                    this.getModel().setValue("org", Long.valueOf(org));// 归属组织
                }
            } else {
                // With no control organizations configured, the creating org itself becomes the
                // owning org.
                this.getModel().setValue("org", Long.valueOf(createOrgId));// 归属组织
            }
            // The owning organization is always locked once the creating org is known, so users
            // cannot change it by hand.
            this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
            String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, String.valueOf(createOrgId));
            if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
                // The control strategy is only written when the service returns a non-empty value,
                // so a null or empty strategy keeps the model default.
                this.getModel().setValue("ctrlstrategy", ctrlStrgy);
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The event source is the control whose lookup is about to open; its key decides which
        // filter builder runs.
        BasedataEdit bde = (BasedataEdit)evt.getSource();
        String key = bde.getKey();
        switch (key) {

            case FIELD_TAXITEMTYPE: // 税项类型
                this.showTaxItemTypeF7(evt);
                break;
            case FIELD_COUNTRY: // 国家地区
                this.showCountryF7(evt);
                break;
            case FIELD_TAXCATEGORIES: // 个税种类
                this.showTaxCategoryF7(evt);
                break;
            case FIELD_DATATYPE: // 数据类型
                this.showDataTypeF7(evt);
                break;
            // Keys other than the four registered ones open their lookup without any added filter.
            default:
                break;
        }

    }

    /**
     * showDataTypeF7，数据类型F7过滤，排除整数和布尔
     * @param evt：F7选择事件
     */
    private void showDataTypeF7(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // Two not-equal conditions joined by and remove exactly the integer and boolean types from
        // the list, leaving every other data type selectable.
        QFilter qFilter = new QFilter("id", "!=", SitDataTypeEnum.INTEGER.getId());
        qFilter.and("id", "!=", Long.valueOf(SitDataTypeEnum.BOOLEAN.getId()));
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * showTaxCategoryF7，个税种类F7列表和左侧树过滤
     * @param evt：F7选择事件
     */
    private void showTaxCategoryF7(BeforeF7SelectEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Country type and country are read from the saved entity values, so the filter reflects
        // what is in the model at the moment the lookup opens.
        String countryType = model.getDataEntity().getString(TaxItemEdit.FIELD_COUNTRYTYPE);
        DynamicObject country = model.getDataEntity().getDynamicObject(TaxItemEdit.FIELD_COUNTRY);
        // With the specific-country type chosen but no country yet, the lookup is cancelled and an
        // error is shown, because the list cannot be limited to a country that does not exist.
        if (null == country && TaxItemEdit.FIELD_COUNTRYTYPE_ASSIGN.equals(countryType)) {
            evt.setCancel(true);
            view.showErrorNotification(
                ResManager.loadKDString("请先选择指定国家/地区。", "TaxItemEdit_0", "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        // Base filter: only enabled rows in status C. For country type 0 a general-type condition
        // is added; for type 1 with, say, country id 42 the filter becomes enable = 1 and status =
        // C and country = 42. Any other type value keeps only the base filter.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        if (TaxItemEdit.FIELD_COUNTRYTYPE_GENERAL.equals(countryType)) {
            qFilter.and(new QFilter(TaxItemEdit.FIELD_COUNTRYTYPE, "=", TaxItemEdit.FIELD_COUNTRYTYPE_GENERAL));
        }
        if (null != country && TaxItemEdit.FIELD_COUNTRYTYPE_ASSIGN.equals(countryType)) {
            Long countryId = (Long)country.getLong("id");
            qFilter.and(new QFilter("country", "=", countryId));
        }
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        // The same filter is applied to the left-hand tree of the lookup, so tree nodes and list
        // rows show the same set of categories.
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        treeFilterParameter.setQFilters(qFilters);
    }

    /**
     * beforeDoOperation事件，处理控制：1.引用快照的税项目不能修改; 2.校验个税种类
     * @param args：beforeDoOperation事件实参
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent's operation handling runs before these checks, and a cancel set there is not
        // cleared by this method.
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 保存（含直接提交）时：1.引用快照的税项目不能修改; 2.校验个税种类
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {

            // Model的数据是否已修改
            if (this.getModel().getDataChanged()) {
                // 【1.引用快照的税项目不能修改】
                if (this.validateTaxTaskSnapShot(args)) {
                    // Once the snapshot check has cancelled the operation, the category checks are
                    // skipped so only one error is shown.
                    return;
                }
            }

            // 校验个税种类和所得项目的规则
            this.validateTaxCategoryAndIncomeitem(args);

            // 校验个税种类和专项附加扣除项目规则
            this.validateTaxCategoryAndDeductionitem(args);

        }

    }

    /**
     * validateTaxTaskSnapShot
     * 如果税项目被引用在个税任务快照里，则提示不允许修改
     * @param args ：beforeDoOperation事件实参
     * @return : 快照中存在返回true，否则false
     */
    private boolean validateTaxTaskSnapShot(BeforeDoOperationEventArgs args) {

        // 根据已选国家id获取应用信息
        long countryId = this.getModel().getDataEntity().getLong(FIELD_COUNTRY + ".id");
        // A country id of 0 means no country is set, as with general-type items; such items are
        // never checked against task snapshots.
        if (countryId == 0) {
            return false;
        }
        // The app that owns tax tasks for this country is looked up; with no app found there are
        // no snapshots to search and the check passes.
        DynamicObject appInfo = GetAppInfoService.getInstance().queryAppInfoByCountryId(countryId);
        if (appInfo == null) {
            return false;
        }
        String appId = appInfo.getString("app.number");

        // 获取所有引用的项目信息
        Set<Long> taxItemIdsInSnapShot = TaxItemHelper.getAllTaxItemsReferredInTaxTaskSnapShot(appId);

        long id = this.getModel().getDataEntity().getLong("id");
        if (taxItemIdsInSnapShot.contains(id)) {
            this.getView().showErrorNotification(ResManager.loadKDString("此个税项目已在以往的个税任务中使用，无法更改。",
                "TaxItemEdit_6", "sit-sitbs-formplugin", new Object[0]));
            // Cancelling stops the save or submit, and the true result tells beforeDoOperation to
            // skip the remaining checks.
            args.setCancel(true);
            return true;
        }

        return false;
    }

    /**
     * validateTaxCategoryAndDeductionitem:校验个税种类和专项附加扣除项目规则
     * @param args
     */
    private void validateTaxCategoryAndDeductionitem(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject taxItemType = dataEntity.getDynamicObject("taxitemtype");
        long taxItemTypeId = taxItemType == null ? 0L : taxItemType.getLong("id");
        // Only items whose type is the special additional deduction type are checked. Every other
        // type, or no type yet, saves with any categories.
        if (TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId() == taxItemTypeId) {

            // The helper decides whether the chosen categories are allowed for this item type; on
            // failure both a form-level error and a tip on the categories field are shown before
            // the operation is cancelled.
            DynamicObjectCollection taxCategories = dataEntity.getDynamicObjectCollection(FIELD_TAXCATEGORIES);
            // 专项附加扣除项目的个税种类只能是正常工资薪金所得
            if (!TaxLibraryHelper.validateTaxCategory(taxCategories)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("专项附加扣除项目的个税种类只能是“正常工资薪金所得”。", "TaxItemEdit_7", "sit-sitbs-formplugin", new Object[0]));
                this.getView().showFieldTip(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.scope,
                    FIELD_TAXCATEGORIES, ResManager.loadKDString("请选择“正常工资薪金所得”。", "TaxItemEdit_8",
                        "sit-sitbs-formplugin", new Object[0])));
                args.setCancel(true);
            }
        }
    }

    /**
     * validateTaxCategoryAndIncomeitem:个税种类必录注意事项
     * 所得项目关联到的个税种类只能是1个，否则提示不能保存
     * @param args
     */
    private void validateTaxCategoryAndIncomeitem(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // Only records flagged as income items are checked; for any other flag value the method
        // returns without touching the operation.
        String incomeItem = dataEntity.getString("incomeitem");
        if (YesOrNoEnum.isYes(incomeItem)) {
            DynamicObjectCollection taxCategories = dataEntity.getDynamicObjectCollection(FIELD_TAXCATEGORIES);
            // An income item must map to at most one category: with two or more selected, the save
            // is cancelled and a tip is placed on the categories field. With none selected nothing
            // is checked here.
            if (taxCategories.size() > 1) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("每个所得项目只能对应一个个税种类。", "TaxItemEdit_3", "sit-sitbs-formplugin", new Object[0]));
                this.getView().showFieldTip(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.scope,
                    FIELD_TAXCATEGORIES,
                    ResManager.loadKDString("请选择一个个税种类。", "TaxItemEdit_5", "sit-sitbs-formplugin", new Object[0])));
                args.setCancel(true);
                return;
            } else if (taxCategories.size() == 1) {
                // The multi-select field stores each chosen category in a row whose fbasedataid_id
                // holds the category id.
                Long taxCategoryId = taxCategories.get(0).getLong("fbasedataid_id");

                // 所得项目是一一对应关系
                HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxitem");
                // 个税种类和所得项目过滤条件
                QFilter qFilter = new QFilter("taxcategories.fbasedataid_id", "=", taxCategoryId);
                qFilter.and(new QFilter("incomeitem", "=", YesOrNoEnum.YES.getCode()))
                    .and(new QFilter("id", "!=", Long.valueOf(dataEntity.getLong("id"))));
                DynamicObject[] taxItemDys = helper
                    .query("id,number", new QFilter[]{qFilter});
                if (taxItemDys.length > 0) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("每个个税种类只能有一个所得项目。", "TaxItemEdit_4", "sit-sitbs-formplugin", new Object[0]));
                    args.setCancel(true);
                }

            }
        }

    }

    /**
     * validateFields：校验字段业务逻辑的合法性
     * @param args beforeDoOperation事件实参
     */
    private void validateFields(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        // 生效日期不能晚于或等于失效日期
        Date bred = dataEntity.getDate("bred");
        Date brled = dataEntity.getDate("brled");
        if (null != bred && null != brled && bred.compareTo(brled) >= 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("生效日期必须早于失效日期。", "TaxItemEdit_1", "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);

        }

        if (null == brled) {
            try {
                brled = HRDateTimeUtils.parseDate("2999-12-31");
            } catch (ParseException e) {
                TaxItemEdit.LOGGER.error("时间转换成日期失败：{}", e.getMessage());
            }
            this.getModel().setValue("brled", brled);
        }

    }

    /**
     * showCountryF7，获取国内主体和境外主体F7数据
     * @param evt
     */
    private void showCountryF7(BeforeF7SelectEvent evt) {
        // First the list is limited to the countries returned by the helper's full country map.
        Map<Long, String> allCountryData = TaxItemHelper.getAllCountryData(null);
        QFilter countryFilter = new QFilter("id", "in", allCountryData.keySet());

        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(countryFilter);

        // 获取权限控制范围内的国家
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The app id is read from the form's show parameters and used with this entity and the
        // permission item to find the countries the user may work with.
        String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId,
            "sitbs_taxitem", "47150e89000000ac");
        // When the permission set is non-empty, the list filter is set again, this time to the
        // permitted country ids; an empty or null set leaves the first filter in place.
        if (!CollectionUtils.isEmpty(countryIds)) {
            listShowParameter.getListFilterParameter()
                .setFilter(new QFilter("id", "in", countryIds));
            LOGGER.info("taxitem countryIds after F7 is {}", countryIds.toString());
        }

    }

    /**
     * 税项类型F7，启用且已审核的记录
     * @param evt
     */
    private void showTaxItemTypeF7(BeforeF7SelectEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Same rules as the category lookup: a missing country under the specific-country type
        // cancels the lookup, otherwise enable and status C apply plus a general-type or country
        // condition. No tree filter is set here.
        String countryType = model.getDataEntity().getString(TaxItemEdit.FIELD_COUNTRYTYPE);
        DynamicObject country = model.getDataEntity().getDynamicObject(TaxItemEdit.FIELD_COUNTRY);
        if (null == country && TaxItemEdit.FIELD_COUNTRYTYPE_ASSIGN.equals(countryType)) {
            evt.setCancel(true);
            view.showErrorNotification(
                ResManager.loadKDString("请先选择指定国家/地区。", "TaxItemEdit_0", "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        if (TaxItemEdit.FIELD_COUNTRYTYPE_GENERAL.equals(countryType)) {
            qFilter.and(new QFilter(TaxItemEdit.FIELD_COUNTRYTYPE, "=", TaxItemEdit.FIELD_COUNTRYTYPE_GENERAL));
        }
        if (null != country && TaxItemEdit.FIELD_COUNTRYTYPE_ASSIGN.equals(countryType)) {
            Long countryId = (Long)country.getLong("id");
            qFilter.and(new QFilter("country", "=", countryId));
        }
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void afterBindData(EventObject event) {
        // 设置税项库-税项目界面控件显隐性
        // 获取数据类型
        DynamicObject dataObj = this.getModel().getDataEntity().getDynamicObject(FIELD_DATATYPE);
        if (null != dataObj) {
            long dataTypeId = dataObj.getLong("id");
            // Passing false keeps the stored length, precision and rounding values, so showing a
            // saved record never overwrites them with defaults.
            this.setDataTypeCtlState(dataTypeId, false);
        }

        // 新增或修改状态，根据国家类型，设置国家/地区控件状态
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // Country visibility is only set while adding or editing; in view mode the form's own
        // defaults are kept.
        if (OperationStatus.ADDNEW.equals(viewStatus) || OperationStatus.EDIT.equals(viewStatus)) {
            this.setCountryVisible();
        }

        boolean isSysPreSet =this.getModel().getDataEntity().getBoolean("issyspreset");
        // 系统预置的不能修改
        if(isSysPreSet){
            // Preset records hide the modify button so they cannot be switched into edit mode from
            // this form.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
        }

    }

    /**
     * setCountryVisible
     * 设置国家控件的可见性、是否必填
     */
    private void setCountryVisible() {
        String countryType = this.getModel().getDataEntity().getString(FIELD_COUNTRYTYPE);
        // The country is read as a string only to test whether a value is present.
        String country = this.getModel().getDataEntity().getString(FIELD_COUNTRY);
        // General items hide the country field. Specific-country items show it and make it
        // required, but only when a country is already filled; with no country the visibility is
        // left as it is.
        if (FIELD_COUNTRYTYPE_GENERAL.equals(countryType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_COUNTRY});
        }
        if (FIELD_COUNTRYTYPE_ASSIGN.equals(countryType) && HRStringUtils.isNotEmpty(country)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{FIELD_COUNTRY});
            // 设置必填
            BasedataEdit control = this.getView().getControl(FIELD_COUNTRY);
            control.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        ChangeData[] changeData = args.getChangeSet();
        // Runs on every property change, before the per-field handling, so any error tip left on
        // the categories field by an earlier failed save is cleared as soon as the user edits
        // anything.
        this.setTaxCategoriesAndOtherFields();
        switch (propertyName) {
            case FIELD_COUNTRYTYPE: // 国家类型
                // Each handler reads the first entry of the change set, so it expects at least one
                // change in the event.
                this.setCountryTypeAndOtherFields(changeData);
                break;
            case FIELD_COUNTRY: // 国家地区
                this.setCountryAndOtherFields(changeData);// 带出币别，清空税项类型和个税种类
                break;
            case FIELD_DATATYPE: // 数据类型
                this.setDataTypeAndOtherFields(changeData);
                break;
            case FIELD_TAXCATEGORIES: // 个税种类
                this.setTaxCategoriesAndOtherFields();
                break;
            default:
                break;
        }

    }

    /**
     * setTaxCategoriesAndOtherFields:清除个税种类字段的错误提示
     */
    private void setTaxCategoriesAndOtherFields() {
        IFormView view = this.getView();
        // 清空错误信息
        FieldTip tip = new FieldTip();
        tip.setFieldKey(TaxItemEdit.FIELD_TAXCATEGORIES);
        tip.setSuccess(true);
        view.showFieldTip(tip);
    }

    /**
     * setCountryAndOtherFields
     * 国家改变后触发
     * 生成币别字段并赋值
     * 设置计税类型、是否所得项目、拆分规则字段显隐性
     * @param changeData
     */
    private void setCountryAndOtherFields(ChangeData[] changeData) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // 清空税项类型和个税种类
        dataModel.setValue(FIELD_TAXITEMTYPE, null);
        dataModel.setValue(FIELD_TAXCATEGORIES, null);
        // 设置税项目界面的币别
        DynamicObject dataObj = (DynamicObject)changeData[0].getNewValue();
        if (null != dataObj) {
            String countryId = dataObj.getString("id");
            // The country's currency is looked up and written to the model, then passed with the
            // data type id to the helper that sets field visibility.
            String currencyId = TaxLibraryHelper.queryCurrencyByCountryId(countryId);
            dataModel.setValue("currency", currencyId);

            // 设置控件显隐性
            long dataTypeId = dataModel.getDataEntity().getLong(FIELD_DATATYPE + ".id");
            TaxLibraryHelper.ctrlFieldVisible(view, dataTypeId, currencyId);

            // 如果是中国，显示“计税类型”、“拆分规则”
            if ("1000001".equals(countryId)) {
                view.setVisible(Boolean.TRUE, new String[]{"caltaxtype"});
                dataModel.setValue("caltaxtype", null);
                // 计税类型必填
                BasedataEdit control = this.getView().getControl("caltaxtype");
                control.setMustInput(true);

                // 显示拆分规则
                view.setVisible(Boolean.TRUE, new String[]{"splitalgo"});
                dataModel.setValue("splitalgo", TaxItemLibraryConstants.NONESPLIT_ID);

                BasedataEdit splitAlgoCtl = this.getView().getControl("splitalgo");
                splitAlgoCtl.setMustInput(true);

            } else {
                // Every other country hides tax type, income item and split rule and clears their
                // values, so no hidden value is saved with the record.
                view.setVisible(Boolean.FALSE, new String[]{"caltaxtype"});
                view.setVisible(Boolean.FALSE, new String[]{"incomeitem"});
                view.setVisible(Boolean.FALSE, new String[]{"splitalgo"});

                dataModel.setValue("caltaxtype", null);
                dataModel.setValue("incomeitem", null);
                dataModel.setValue("splitalgo", null);
            }

        }
    }

    /**
     * setCountryTypeAndOtherFields
     * 国家类型改变后触发
     * 修改币别字段可见性
     * 清空税项类型和个税种类
     * 修改国家字段可见性
     * @param changeData
     */
    private void setCountryTypeAndOtherFields(ChangeData[] changeData) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // 设置国家字段可见性
        TaxLibraryHelper.setCountryVisible(this.getView());
        // 清空税项类型和个税种类
        dataModel.setValue(FIELD_TAXITEMTYPE, null);
        // Changing country type empties item type and categories, since both lookups filter on
        // country type.
        dataModel.setValue(FIELD_TAXCATEGORIES, null);
        // 改变币别字段可见性
        String newValue = (String)changeData[0].getNewValue();
        if (TaxItemEdit.FIELD_COUNTRYTYPE_GENERAL.equals(newValue)) {
            // For general items, currency, tax type, income item and split rule are hidden and
            // emptied. Switching to the specific-country type leaves them as they are until a
            // country is chosen.
            view.setVisible(Boolean.FALSE, new String[]{"currency"});
            // 改变计税类型可见性
            view.setVisible(Boolean.FALSE, new String[]{"caltaxtype"});
            // 改变是否所得项目可见性
            view.setVisible(Boolean.FALSE, new String[]{"incomeitem"});
            // 拆分规则
            view.setVisible(Boolean.FALSE, new String[]{"splitalgo"});

            dataModel.setValue("currency", null);
            dataModel.setValue("caltaxtype", null);
            dataModel.setValue("incomeitem", null);
            dataModel.setValue("splitalgo", null);
        }
    }

    /**
     * setDataTypeAndOtherFields:设置数据类型和其它字段
     * @param changeData
     */
    private void setDataTypeAndOtherFields(ChangeData[] changeData) {
        DynamicObject dataObj = (DynamicObject)changeData[0].getNewValue();
        // A cleared data type leaves the id at 0, which falls through to the not-selected branch
        // and shows all three controls as required with empty values.
        long dataTypeId = 0;
        if (!HRObjectUtils.isEmpty(dataObj)) {
            dataTypeId = dataObj.getLong("id");
        }

        // 数据长度，数据精度，数据舍入状态
        this.setDataTypeCtlState(dataTypeId, true);

        // 设置币别
        TaxLibraryHelper.setCurrency(this.getView(), dataTypeId);

    }

    /**
     * 设置控件显示状态
     * @param dataTypeId
     * @param setDefaultData
     */
    private void setDataTypeCtlState(long dataTypeId, boolean setDefaultData) {
        // Maps each type to which of length, precision and rounding is shown and required: number
        // uses precision and rounding, amount uses rounding only, text uses length only, and
        // integer, date and boolean use none. Any other id, 0 included, shows all three.
        if (SitDataTypeEnum.NUMBER.getId() == dataTypeId) {// 数字
            this.setDataTypeCtlNum(setDefaultData);
        } else if (SitDataTypeEnum.AMOUNT.getId() == dataTypeId) {// 金额
            this.setDataTypeCtlAmount(setDefaultData);
        } else if (SitDataTypeEnum.TEXT.getId() == dataTypeId) {// 文本
            this.setDataTypeCtlText(setDefaultData);
        } else if (SitDataTypeEnum.INTEGER.getId() == dataTypeId) {// 整数
            this.setDataTypeCtlInt(setDefaultData);
        } else if (SitDataTypeEnum.DATE.getId() == dataTypeId) {// 日期
            this.setDataTypeCtlOther(setDefaultData);
        } else if (SitDataTypeEnum.BOOLEAN.getId() == dataTypeId) {// 布尔
            this.setDataTypeCtlOther(setDefaultData);
        } else {// 未选择
            this.setDataTypeCtlNull(setDefaultData);
        }
    }

    /**
     * 数据类型：未选择
     * 
     * @param setDefaultData
     */
    private void setDataTypeCtlNull(boolean setDefaultData) {
        // With no type chosen, all three controls are shown and required, and their values are
        // emptied when defaults are applied.
        this.setDataTypeCtlDefaultState(true, true, true);
        if (setDefaultData) {
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATALENGTH, null);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAPRECISION, null);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAROUND, null);
        }
    }

    /**
     * 数据类型：日期，布尔
     * 
     * @param setDefaultData
     */
    private void setDataTypeCtlOther(boolean setDefaultData) {
        // Date and boolean types need no length, precision or rounding, so all three are hidden
        // and emptied.
        setDataTypeCtlDefaultState(false, false, false);
        if (setDefaultData) {
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATALENGTH, null);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAPRECISION, null);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAROUND, null);
        }
    }

    /**
     * 数据类型：文本
     * 
     * @param setDefaultData
     */
    private void setDataTypeCtlText(boolean setDefaultData) {
        setDataTypeCtlDefaultState(true, false, false);
        // The length field is shown, required and enabled for text, and a user change defaults it
        // to 200 while precision and rounding are emptied.
        this.getView().setEnable(Boolean.TRUE, new String[]{TaxItemEdit.FIELD_DATALENGTH});
        if (setDefaultData) {
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATALENGTH, 200);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAPRECISION, null);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAROUND, null);
        }
    }

    /**
     * 数据类型：整数
     * 
     * @param setDefaultData
     */
    private void setDataTypeCtlInt(boolean setDefaultData) {
        setDataTypeCtlDefaultState(false, false, false);
        // For integers all three controls are hidden and length is disabled, yet a user change
        // still writes a length of 13 into the model.
        this.getView().setEnable(Boolean.FALSE, new String[]{TaxItemEdit.FIELD_DATALENGTH});
        if (setDefaultData) {
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATALENGTH, 13);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAPRECISION, null);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAROUND, null);
        }
    }

    /**
     * 数据类型：金额
     * 
     * @param setDefaultData
     */
    private void setDataTypeCtlAmount(boolean setDefaultData) {
        this.setDataTypeCtlDefaultState(false, false, true);
        if (setDefaultData) {
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATALENGTH, null);
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAPRECISION, null);
            // Rounding is defaulted only when it is empty, so a rounding value the user already
            // chose survives a switch to amount; length and precision are emptied.
            if (this.getView().getModel().getValue(TaxItemEdit.FIELD_DATAROUND) == null) {
                this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAROUND,
                    Long.valueOf(DataRoundEnum.ROUNDING.getId()));// 默认值是四舍五入
            }
        }
    }

    /**
     * 数据类型：数字
     * 
     * @param setDefaultData
     */
    private void setDataTypeCtlNum(boolean setDefaultData) {
        this.setDataTypeCtlDefaultState(false, true, true);
        // Number hides and disables length and shows precision and rounding as required; each gets
        // its default only when empty, so existing choices are kept.
        this.getView().setEnable(Boolean.FALSE, new String[]{TaxItemEdit.FIELD_DATALENGTH});
        if (setDefaultData) {
            this.getView().getModel().setValue(TaxItemEdit.FIELD_DATALENGTH, null);
            if (this.getView().getModel().getValue(TaxItemEdit.FIELD_DATAPRECISION) == null) {
                this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAPRECISION,
                    Long.valueOf(DataPrecisionEnum.SAVE_TWO_PRECISION.getId())); // 默认值是保留两位小数
            }
            if (this.getView().getModel().getValue(TaxItemEdit.FIELD_DATAROUND) == null) {
                this.getView().getModel().setValue(TaxItemEdit.FIELD_DATAROUND,
                    Long.valueOf(DataRoundEnum.ROUNDING.getId())); // 默认值是四舍五入
            }
        }
    }

    /**
     * 设置控件显隐性
     * 
     * @param datalengthCtlState
     * @param dataprecisionCtlState
     * @param dataroundCtlState
     */
    private void setDataTypeCtlDefaultState(boolean datalengthCtlState, boolean dataprecisionCtlState,
        boolean dataroundCtlState) {

        DecimalEdit datalengthCtl = this.getView().getControl(TaxItemEdit.FIELD_DATALENGTH);
        BasedataEdit dataprecisionCtl = this.getView().getControl(TaxItemEdit.FIELD_DATAPRECISION);
        BasedataEdit dataroundCtl = this.getView().getControl(TaxItemEdit.FIELD_DATAROUND);
        // Each flag sets both required and visible for its control, so a control is never required
        // while hidden, nor shown without being required.
        datalengthCtl.setMustInput(datalengthCtlState);
        datalengthCtl.setVisible("", datalengthCtlState);
        dataprecisionCtl.setMustInput(dataprecisionCtlState);
        dataprecisionCtl.setVisible("", dataprecisionCtlState);
        dataroundCtl.setMustInput(dataroundCtlState);
        dataroundCtl.setVisible("", dataroundCtlState);
    }

}
