/*
 * Drives the edit form for a tax calculation formula, keeping the country, tax category and result
 * item fields consistent with one another and with the formula editor. Country setup runs on both
 * new and loaded forms. Lookups for tax category and result item are filtered by the current
 * selections, and the result item uses its own list form whose close callback writes the choice
 * back. A change of country or tax category clears the fields that depend on it, rebuilds the item
 * tree and the data grade tree from the model, and clears the formula or offers to. All the
 * derived data is read from the current data entity, so it reflects whatever country and category
 * are set at that moment.
 */
package kd.sit.sitbs.formplugin.web.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.formula.FormulaSettingEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.api.FormulaNodeItemBuilder;
import kd.sit.sitbp.business.formula.builder.BaseFormulaNodeItemBuilder;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.api.TaxItemService;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.enums.CalDataTypeEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbs.business.multiview.GetAppInfoService;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;

/**
 * @Description 个税计算公式设置编辑页面
 */
@SuppressWarnings("all")
public class TaxCalFormulaEdit extends FormulaSettingEdit implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(TaxCalFormulaEdit.class);

    public static final String DATA_GRADE_META = "sitbs_datagrade";
	public static final String RESULT_ITEM = "resultitem";
    public static final String TAX_CATEGORY = "taxcategory";
    public static final String COUNTRY_ID = "country.id";
    public static final String COUNTRY = "country";
    public static final String TAXCATEGORY_ID = "taxcategory.id";
    /**
     * Key of a view control that afterBindData enables when the formula status is A or B.
     */
    public static final String BAR_DISABLE = "bar_disable";
    /**
     * Looked up by name once per plugin instance; only getResultItemList uses it, to load the tax
     * items offered as result items.
     */
    private final TaxItemService taxItemService = (TaxItemService)BizServiceFactory.lookup("TaxItemService");

    @Override
    public void registerListener(EventObject event) {
        // Both lookup fields send their before-select events to beforeF7Select in this plugin.
        super.registerListener(event);
        BasedataEdit resultItem = this.getControl(RESULT_ITEM);
        resultItem.addBeforeF7SelectListener(this);
        BasedataEdit taxCategory = this.getControl(TAX_CATEGORY);
        taxCategory.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Country setup runs here for new records and again in beforeBindData, so it also applies
        // when an existing record is opened.
        super.afterCreateNewData(e);
        setCountryEnable();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setCountryEnable();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = this.getModel().getDataEntity().getString("status");

        // Only statuses A and B enable the bar; any other status leaves its enabled state as the
        // view already set it.
        switch (status) {
            case "A":
            case "B":
                this.getView().setEnable(Boolean.TRUE, BAR_DISABLE);
                break;
            default:
                break;
        }
    }

    /**
     * Two independent steps. When inserting or viewing a historic version, fields are copied from
     * the current version. On a new record, the country is fixed according to the user's country
     * permissions.
     */
    public void setCountryEnable() {
        IFormView view = getView();
        OperationStatus viewStatus = view.getFormShowParameter().getStatus();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String option = (String)customParams.get("option");
        Long boid = (Long)customParams.get("boid");
        // 插入或查看历史版本时，带出当前版本数据
        if (null != option && null != boid && (option.equals("insertdata_his") || option.equals("showhisversion"))) {
            // 获取当前版本dy
            DynamicObject dy = getCurrentVersionDy(boid);

            // Name, tax category and result item come from the current version of the same boid,
            // and the two lookups are then locked so the version keeps the same category and
            // result item.
            view.getModel().setValue("name", dy.getString("name"));
            view.getModel().setValue(TAX_CATEGORY, dy.getLong(TAXCATEGORY_ID));
            view.getModel().setValue(RESULT_ITEM, dy.getLong("resultitem.id"));
            view.setEnable(Boolean.FALSE, TAX_CATEGORY, RESULT_ITEM);
        }

        // The country is only defaulted and locked in ADDNEW status; records opened in other
        // statuses keep their stored country.
        if (viewStatus.equals(OperationStatus.ADDNEW)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
            Set<Long> countryIds =
                SITPermissionServiceHelper.getCountrySetByPermItem(appId, "sitbs_taxcalformula", "47150e89000000ac");
            // An empty permission set is treated the same as one that contains China, so both
            // default the country to China; any other set clears the country and shows an error.
            if (CollectionUtils.isEmpty(countryIds) || countryIds.contains(SInsuranceConstants.COUNTRY_ID_CHINA)) {
                view.getModel().setValue(COUNTRY, SInsuranceConstants.COUNTRY_ID_CHINA);
            } else {
                this.getModel().setValue(COUNTRY, null);
                this.getView().showErrorNotification(ResManager.loadKDString("无当前国家/地区业务数据权限，请联系管理员。", "TaxAppItemEdit_0", "sit-sitbs-formplugin"));
            }
            view.setEnable(Boolean.FALSE, COUNTRY);
        }
    }

    @Override
    protected Optional<List<TreeNodeItem>> getDataGradeItemList() {
        // Data grades are queried afresh on each call from the current country and tax category.
        return Optional.of(getDataGrade());
    }

    @Override
    protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
        List<TreeNodeItem> treeNodeItems = new LinkedList<>();
        // Until the model has data there is no country or category to build from, so an empty list
        // is returned.
        if (!this.getModel().isDataLoaded()) {
            return Optional.of(treeNodeItems);
        }
        treeNodeItems.addAll(getAllTreeNodeList());

        // The itemtreeview control is redrawn only when node loading yields a result; the flat
        // item list is returned either way.
        FormulaTreeNodeUtils.loadTreeNodeItemList(treeNodeItems)
            .ifPresent(treeNodes -> {
                TreeView treeView = getView().getControl("itemtreeview");
                treeView.deleteAllNodes();
                treeView.addNodes(treeNodes);
            });

        return Optional.of(treeNodeItems);
    }

    /**
     * 获取设置参照取值所有树节点信息
     */
    private List<TreeNodeItem> getAllTreeNodeList(){
        // Builds the reference tree from every registered node builder that matches the current
        // country, app and tax category. It returns an empty list when no country is set (id 0) or
        // when no app number is found for the country. The tax category id may still be 0 here and
        // is passed to the builders unchanged.
        List<TreeNodeItem> treeNodeItems = new LinkedList<>();
        long country = this.getModel().getDataEntity().getLong(COUNTRY_ID);
        if(country == 0) {
            return treeNodeItems;
        }
        long category = this.getModel().getDataEntity().getLong(TAXCATEGORY_ID);
        DynamicObject dy = GetAppInfoService.getInstance().queryAppInfoByCountryId(country);
        if(dy == null || StringUtils.isEmpty(dy.getString("app.number"))) {
            return treeNodeItems;
        }
        String appId = dy.getString("app.number");
        Map<String, Object> cond = new HashMap<>(0);
        // 获取节点构造器
        List<FormulaNodeItemBuilder> copyBuilders = Lists.newArrayList(BaseFormulaNodeItemBuilder.getInstances().values());
        long createorgId = this.getModel().getDataEntity().getLong("createorg.id");
        QFilter qFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_taxitem", createorgId);
        // The builders receive the data-permission filter for tax items of the create org in the
        // condition map under the key itemQfilter.
        cond.put("itemQfilter", qFilter);
        // Builders are ordered by the seq they report for these same arguments, so builders with a
        // lower seq contribute their nodes earlier in the tree.
        copyBuilders.sort(Comparator.comparingInt(os -> os.seq(country, appId, category, cond)));
        for (FormulaNodeItemBuilder builder : copyBuilders) {
            // Builders that do not match are skipped, as are those that return no nodes, so
            // nothing empty is added.
            if (!builder.match(country, appId, category, cond)) continue;
            List<TreeNodeItem> treeNodeItem = builder.rootWithAllNode(country, appId, category, cond);
            if (CollectionUtils.isEmpty(treeNodeItem)) continue;
            treeNodeItems.addAll(treeNodeItem);
        }
        return treeNodeItems;
    }

    /**
     * Loads data grades for the current country and tax category, excluding rows whose uniquecode
     * is "0". Every remaining row becomes a tree item. Rows that fail the display rules are kept
     * but hidden rather than dropped, so the returned size counts hidden items too.
     */
    private List<TreeNodeItem> getDataGrade() {
        List<TreeNodeItem> resultList = new ArrayList<>(16);
        long countryId = this.getModel().getDataEntity().getLong(COUNTRY_ID);
        long taxCategoryId = this.getModel().getDataEntity().getLong("taxcategory.id");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(DATA_GRADE_META);
        QFilter filter = new QFilter(COUNTRY_ID, "=", countryId);
        filter.and( "taxcategories.fbasedataid_id",  "=", taxCategoryId);
        filter.and("uniquecode", "!=", "0");
        DynamicObject[] objs =
            serviceHelper.query("id,boid,number,name,description,datagradeparam,uniquecode,status,enable,iscurrentversion,datastatus,uniquecode", new QFilter[] {filter}, "");
        if (ArrayUtils.isEmpty(objs)) {
            logger.info("getDataGrade size is 0");
            return resultList;
        }

        // If two rows share an id, the first one is kept; the map exists only to find each item's
        // source row again below.
        Map<Long, DynamicObject> idToObjMap = Arrays.stream(objs).collect(Collectors.toMap(obj->obj.getLong("id"), obj->obj, (k1, k2)->k1));
        for (DynamicObject obj : objs) {
            resultList.add(DataGradeItem.getDataGradeItem(obj));
        }

        for(TreeNodeItem item : resultList){
            // 仅显示已审核、可用、生效的当前版本数据
            String idStr = item.getId();
            // The item id is parsed back to a Long to find its row, which relies on DataGradeItem
            // using the row id as the item id.
            DynamicObject obj = idToObjMap.get(Long.valueOf(idStr));
            // A row stays visible only if status is C, enable is 1, datastatus is 1 and
            // iscurrentversion is not the NO code. For example, a row with status C, enable 1,
            // datastatus 1 and an empty iscurrentversion stays visible, because only an explicit
            // NO hides it.
            if(!("C".equals(obj.getString("status")) && "1".equals(obj.getString("enable")) && "1".equals(obj.getString("datastatus")) && !YesOrNoEnum.NO.getCode().equals(obj.getString("iscurrentversion")))){
                item.setShow(false);
            }
        }

        logger.info("getDataGrade size is{}:", resultList.size());
        return resultList;

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 获取属性
        IDataEntityProperty property = args.getProperty();
        // 属性名称
        String name = property.getName();
        // Only country and tax category react here; changes to other fields trigger nothing in
        // this plugin.
        switch (name) {
            case COUNTRY:
                countryChanged();
                break;
            case TAX_CATEGORY:
                taxCategoryChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        switch (fieldKey) {
            // A tax category cannot be chosen before a country: the lookup is cancelled with a
            // tip, and otherwise the list is limited to the chosen country.
            case TAX_CATEGORY:
                long countryId = this.getModel().getDataEntity().getLong(COUNTRY_ID);
                if (countryId == 0) {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护国际地区。", "TaxCalFormulaEdit_7", "sit-sitbs-formplugin"));
                    return;
                } else {
                    showParameter.getListFilterParameter().setFilter(new QFilter(COUNTRY_ID, "=", countryId));
                }
                break;
            // The standard result item lookup is always cancelled. When a tax category is set, a
            // list of sitbs_taxitem is opened instead, and the value arrives later through
            // closedCallBack under the action id RESULT_ITEM.
            case RESULT_ITEM:
				long taxCategoryId = this.getModel().getDataEntity().getLong(TAXCATEGORY_ID);
				long createorgId = this.getModel().getDataEntity().getLong("createorg.id");
				if (taxCategoryId == 0) {
					beforeF7SelectEvent.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先维护个税种类。", "TaxCalFormulaEdit_20", "sit-sitbs-formplugin"));
					return;
				} else {
					// 过滤条件：有效、退税税款项目
					beforeF7SelectEvent.setCancel(true);
					ListShowParameter showListForm = ShowFormHelper.createShowListForm("sitbs_taxitem",false);
					showListForm.setCaption(
							ResManager.loadKDString("个税项目", "TaxCalFormulaEdit_10", "sit-sitbs-formplugin"));
					// Offered items must belong to the chosen tax category, be enabled, be of the
					// RETURN calculation tax type and have status C. The data-permission filter
					// for the create org is added on top.
					QFilter filter = new QFilter("taxcategories.fbasedataid_id", "=", taxCategoryId);
					filter.and("enable", "=", "1");
					filter.and("caltaxtype.id", "=", CalTaxTypeEnum.RETURN.getId());
					filter.and("status", "=", "C");
					// 数据权限
					QFilter qFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_taxitem", createorgId);
					filter.and(qFilter);
					showListForm.getListFilterParameter().setFilter(filter);
					showListForm.setCloseCallBack(new CloseCallBack(this, RESULT_ITEM));
					this.getView().showForm(showListForm);
				}
				break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        // Only the result item list handled here; for any other action id, the superclass handling
        // above is all that runs.
        if (RESULT_ITEM.equals(actionId)) {
            ListSelectedRowCollection returnDataCollection = null;
            if (!HRObjectUtils.isEmpty(event)) {
                returnDataCollection = (ListSelectedRowCollection) event.getReturnData();
            }

            // If the user closes the list without selecting anything, the field keeps its current
            // value.
            if (null == returnDataCollection || returnDataCollection.size() == 0) {
                return;
            }
            // Only the first selected row is used, and its primary key becomes the result item id.
            this.getModel().setValue(RESULT_ITEM, returnDataCollection.get(0).getPrimaryKeyValue());
        }

    }

    /**
     * A new country invalidates the tax category and the result item. The formula is cleared
     * without asking, unlike when only the tax category changes.
     */
    private void countryChanged() {
        this.getModel().setValue(TAX_CATEGORY, null);
        this.getModel().setValue(RESULT_ITEM, null);
        refreshTree();
        clearFormula();
    }

    /**
     * Clears the result item and rebuilds both trees. Confirmation is asked only when the formula
     * text is not blank, and the actual clearing happens in confirmCallBack.
     */
    private void taxCategoryChanged() {
        this.getModel().setValue(RESULT_ITEM, null);
        refreshTree();

        String formula = (String)this.getModel().getValue("originalexp");
        if (StringUtils.isNotBlank(formula)) {
            String message = ResManager.loadKDString("是否清空公式编辑器的内容？", "TaxCalFormulaEdit_9", "sit-sitbs-formplugin");
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("isClearFormula", ""));
        }
        // The result item cache is rebuilt right away from the new category, without waiting for
        // the confirmation answer; an empty Optional becomes an empty list.
        Optional<List<ResultItem>> resultItemList = getResultItemList();
        initResultItemCache(resultItemList.orElseGet(() -> new ArrayList<>(0)), true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes answer to the isClearFormula prompt clears the editor; any other answer
        // leaves the formula as it is.
        if (event.getResult() == MessageBoxResult.Yes) {
            switch (event.getCallBackId()) {
                case "isClearFormula":
                    clearFormula();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Both trees are rebuilt from the current country and category, and their caches are updated.
     */
    private void refreshTree() {
        this.initItemTree(getAllTreeNodeList(), true);
        this.initDataGradeTree(getDataGrade(), true);
    }

    /**
     * Clears the formula by sending a setValue command with an empty value to the formulaeditor
     * custom control.
     */
    private void clearFormula() {
        CustomControl formulaEditor = this.getView().getControl("formulaeditor");
        Map<String, String> data = new HashMap<>(8);
        data.put("method", "setValue");
        data.put("value", "");
        // The current time in milliseconds makes every payload differ, so two clears in a row do
        // not send identical data.
        data.put("date", String.valueOf((new Date()).getTime()));
        formulaEditor.setData(data);
    }

    @Override
    protected void initItemTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        super.initItemTree(treeNodeCacheList, isUpdateCache);
    }

    @Override
    protected void initDataGradeTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        super.initDataGradeTree(treeNodeCacheList, isUpdateCache);
    }

    @Override
    protected Optional<List<ResultItem>> getResultItemList() {
        // An empty Optional is returned until data is loaded. Once it is loaded but country or
        // category is still 0, an empty list is returned instead.
        if (!this.getModel().isDataLoaded()) {
            return Optional.empty();
        }
        List<ResultItem> resultItems = new ArrayList<>(10);
        long countryId = this.getModel().getDataEntity().getLong(COUNTRY_ID);
        long taxCategoryId = this.getModel().getDataEntity().getLong(TAXCATEGORY_ID);

        if (countryId == 0 || taxCategoryId == 0) {
            return Optional.of(resultItems);
        }

        // The tax items for this country and tax category are loaded, and each one becomes a
        // result item placed under the TI parent.
        Map<Long, TaxItemEntity> taxItems = taxItemService.loadTaxItems(countryId, taxCategoryId, 0L, true,
                new QFilter[0]);

        for (Map.Entry<Long, TaxItemEntity> entry : taxItems.entrySet()) {

            TaxItemEntity item = entry.getValue();
            ResultItem resultItem = new ResultItem();
            // The id is the tax item id as a decimal string, and the TI resolver derives the
            // unique code from it.
            String id = item.getId() + "";
            String uniCode = TaxCalItemUniCodeResolver.getResolverBy("TI").uniCode(id);
            resultItem.setId(id);
            resultItem.setUniqueCode(uniCode);
            resultItem.setParentId("TI");
            resultItem.setItemCategory("TI");
            resultItem.setName(LocaleString.fromMap(item.getName()).getLocaleValue());
            resultItem.setDataType(CalDataTypeEnum.getEnumById(item.getDatatypeId()));
            resultItem.setCustomItem(false);
            resultItem.setGlobalEffect(true);
            resultItem.setCalProportionItem(false);
            resultItem.setScale(item.getDataPrecisionScale());
            int dataLength = item.getDataLength();
            // A data length of 0 means the item defines none, so the default length of its data
            // type from SitDataTypeEnum is used instead.
            if (0 == dataLength) {
                SitDataTypeEnum enumById = SitDataTypeEnum.getEnumById(item.getDatatypeId());
                resultItem.setDataLength(enumById.getDefLen());
            } else {
                resultItem.setDataLength(dataLength);
            }
            resultItems.add(resultItem);
        }
        return Optional.of(resultItems);
    }

    /**
     * 获取当前版本dy
     */
    private DynamicObject getCurrentVersionDy(long boid) {
        // Selects the row of the given boid that is marked as current version. The fields loaded
        // are the ones setCountryEnable reads back.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcalformula");
        QFilter qFilter = new QFilter("boid", "=", boid);
        qFilter.and("iscurrentversion", "=", YesOrNoEnum.YES.getCode());
        return helper.queryOne("id,name,taxcategory,resultitem", qFilter);
    }

    @Override
    protected TreeNodeItem getDataGradeRootItem() {
        // The root node has id and number DG and an empty parent. It is expanded so the data
        // grades under it show at once.
        TreeNodeItem rootItem = new TreeNodeItem("DG", "DG", "", ResManager.loadKDString("个税税率表", "TaxCalFormulaEdit_11", "sit-sitbs-formplugin"));
        rootItem.setExpand(true);
        return rootItem;
    }
}
