/*
 * Drives the edit form of a social insurance calculation formula, where the choices cascade from
 * country to insurance type to result item. registerListener hooks both F7 pickers so each one is
 * blocked until the choice above it is made, and its list is narrowed by that choice. A change of
 * country or insurance type resets the fields below it. It also rebuilds the item tree and the
 * result item cache from the current selection, and clears the formula text, right away for a
 * country change and after a Yes in the confirm box for a type change. On create and bind, the
 * form copies fields from the current version when opened for history, and checks on a new record
 * that the user may use its country.
 */
package kd.sit.sitbs.formplugin.web.sinsurformula;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.formula.FormulaSettingEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sdk.sit.sitbp.entity.SInsurFormulaConditionDTO;
import kd.sdk.sit.sitbp.service.spi.SInsurCalItemUniCodeResolver;
import kd.sit.sitbp.business.formula.sinsurbuilder.SInsurBaseFormulaNodeItemBuilder;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.CalDataTypeEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * 計算公式維護-單據表单编辑插件
 *
 */
public class SinsurCalFormulaEdit extends FormulaSettingEdit implements BeforeF7SelectListener {

    /**
     * Field key of the result item, shared by the F7 hook, the reset on type change and the
     * history copy.
     */
    public static final String RESULT_ITEM="resultitem";

    /**
     * Control enabled after binding when the status is A or B.
     */
    public static final String BAR_DISABLE = "bar_disable";

    /**
     * 注册事件监听
     *
     * @param event 事件
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        BasedataEdit resultItem = this.getControl(RESULT_ITEM);
        // The same listener serves both pickers; beforeF7Select tells them apart by property name.
        resultItem.addBeforeF7SelectListener(this);

        BasedataEdit insurTypeEdit = this.getControl("insurtype");
        insurTypeEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 创建新数据后触发
     *
     * @param event 数据绑定完成事件参数
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // Runs on new records here and on loaded records in beforeBindData, so both paths get the
        // history copy and the country check.
        setPropDataEnable();
        setCountryEnable();
    }

    /**
     * 数据绑定前，可初始化控件数据或赋值
     *
     * @param event 数据绑定前事件参数
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        setPropDataEnable();
        setCountryEnable();
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        String status = this.getModel().getDataEntity().getString("status");
        // A and B fall through to default, which only breaks; any other status leaves the control
        // as the layout set it.
        switch(status){
            case "A":
            case "B":
                this.getView().setEnable(true,BAR_DISABLE);
            default:
                break;
        }
    }

    @Override
    protected Optional<List<TreeNodeItem>> getDataGradeItemList() {
        // The data grade tree never has items in this form.
        return Optional.of(new ArrayList<>(0));
    }

    @Override
    protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
        List<TreeNodeItem> treeNodeItems = new LinkedList<>();
        // Before the model has data, the tree stays as it is and an empty list is returned.
        if (!this.getModel().isDataLoaded()) {
            return Optional.of(treeNodeItems);
        } else {
            treeNodeItems.addAll(getAllTreeNodeList());
            // The tree view is cleared and refilled only when the node utility yields a result;
            // the flat list is returned either way.
            FormulaTreeNodeUtils.loadTreeNodeItemList(treeNodeItems).ifPresent((treeNodes) -> {
                TreeView treeView = this.getView().getControl("itemtreeview");
                treeView.deleteAllNodes();
                treeView.addNodes(treeNodes);
            });
            return Optional.of(treeNodeItems);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        switch(name){
            // Country and insurance type are the only fields whose change triggers a reset; other
            // properties are ignored here.
            case "country":
                countryChanged();
                break;
            case "insurtype":
                sinsurTypeChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        switch(fieldKey){
            case "insurtype":
                // A country id of 0 means none is chosen, so the type picker is cancelled with a
                // tip instead of opening unfiltered.
                long countryId = this.getModel().getDataEntity().getLong("country.id");
                //先选国家
                if(countryId==0L){
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showTipNotification(SocInsuranceErrInfoEnum.COUNTRY_NOT_EXISTS.getErrInfo());
                    return;
                }
                //设置基础资料类别筛选条件
                showParameter.getListFilterParameter().setFilter(new QFilter("country.id", "=", countryId));

                break;
            case "resultitem":

                // An insurance type id of 0 blocks the result item picker in the same way, since
                // the items are grouped by type.
                long sinsurTypeId = this.getModel().getDataEntity().getLong("insurtype.id");
                //先选社保类别
                if(sinsurTypeId==0L){
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showTipNotification(SocInsuranceErrInfoEnum.INSUR_TYPE_NOT_EXISTS.getErrInfo());
                    return;
                }

                //替换成树形结构
                beforeF7SelectEvent.getFormShowParameter().setFormId("bos_templatetreelistf7");
                //设置单据标识
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setBillFormId("sitbs_insuranceitem");

                // Only insurance items whose group is the chosen type are offered.
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("group", "=", sinsurTypeId));

                break;
            default:
                break;
        }
    }


    /**
     * 弹出框关闭后回调事件
     * @param closedCallBackEvent 事件
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 弹出框文本回调
     * @param event 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes result with callback id isClearFormula clears the formula; any other answer
        // keeps the text.
        if (event.getResult() == MessageBoxResult.Yes) {
            switch (event.getCallBackId()) {
                case "isClearFormula": {
                    clearFormula();
                }
                break;
            }
        }
    }

    /**
     * Initialize item tree node
     *
     * @param treeNodeCacheList 树节点缓存数据
     * @param isUpdateCache     true-更新树节点缓存数据
     */
    @Override
    protected void initItemTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        super.initItemTree(treeNodeCacheList,isUpdateCache);
    }

    @Override
    protected void initDataGradeTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        super.initDataGradeTree(treeNodeCacheList,isUpdateCache);
    }

    @Override
    protected Optional<List<ResultItem>> getResultItemList() {
        // An unloaded model yields an empty Optional, while a loaded model without both country
        // and type yields an Optional of an empty list.
        if (!this.getModel().isDataLoaded()) {
            return Optional.empty();
        } else {
            List<ResultItem> resultItems = new ArrayList<>(10);
            long countryId = this.getModel().getDataEntity().getLong("country.id");
            long insurTypeId = this.getModel().getDataEntity().getLong("insurtype.id");
            //如果公式國家和类型都选择了，就带出对应下的字段项目。
            if(countryId != 0L && insurTypeId != 0L){
                HRBaseServiceHelper helper = HRBaseServiceHelper.create("sitbs_insuranceitem");
                QFilter filter = new QFilter("group", "=", insurTypeId);
                // Narrows the query further with the common filter from SInsuranceCommonService on
                // top of the group match.
                filter.and(SInsuranceCommonService.getAuditAndEnableQFilter());

                DynamicObject[] insuranceItemDys = helper.loadDynamicObjectArray(filter.toArray());

                // No matching items gives an empty Optional rather than an empty list.
                if(insuranceItemDys == null || insuranceItemDys.length == 0){
                    return Optional.empty();
                }

                for (DynamicObject insuranceItemDy : insuranceItemDys) {
                    ResultItem resultItem = new ResultItem();

                    String id = insuranceItemDy.getString("id");
                    // The unique code comes from the resolver registered under "II", which is also
                    // set as parent id and category.
                    String uniCode = SInsurCalItemUniCodeResolver.getResolverBy("II").uniCode(id);

                    resultItem.setId(id);
                    resultItem.setUniqueCode(uniCode);
                    resultItem.setParentId("II");
                    resultItem.setItemCategory("II");
                    resultItem.setName(insuranceItemDy.getString("name"));

                    long dataTypeId = insuranceItemDy.getLong("datatype.id");
                    resultItem.setDataType(CalDataTypeEnum.getEnumById(dataTypeId));

                    resultItem.setCustomItem(false);
                    resultItem.setGlobalEffect(true);
                    resultItem.setCalProportionItem(false);


                    // Amount items take their scale from the currency precision of their group;
                    // e.g. a group currency with amtprecision 2 gives scale 2, whatever
                    // dataprecision holds. All other types use dataprecision.scale.
                    if (SitDataTypeEnum.AMOUNT.getId()==dataTypeId){
                        resultItem.setScale(insuranceItemDy.getInt("group.currency.amtprecision"));
                    }
                    else{
                        resultItem.setScale(insuranceItemDy.getInt("dataprecision.scale"));
                    }
                    SitDataTypeEnum enumById = SitDataTypeEnum.getEnumById(dataTypeId);
                    // Data length is the default length of the item's data type.
                    resultItem.setDataLength(enumById.getDefLen());
                    resultItems.add(resultItem);
                }
            }
            return Optional.of(resultItems);
        }
    }

    /**
     * 公式树节点
     * @return 公式树节点列表
     */
    private List<TreeNodeItem> getAllTreeNodeList(){
        List<TreeNodeItem> treeNodeItems = new LinkedList<>();

        long countryId = this.getModel().getDataEntity().getLong("country.id");
        // Without a country no tree nodes are built at all; a missing insurance type passes id 0
        // into the condition.
        if(countryId == 0L){
            return treeNodeItems;
        }

        long insurTypeId = this.getModel().getDataEntity(true).getLong("insurtype.id");
        String appId = this.getView().getFormShowParameter().getAppId();
        long createorgId = this.getModel().getDataEntity().getLong("createorg.id");
        List<SInsurFormulaConditionDTO> sInsurFormulaConditionDTOS = new ArrayList<>(10);

        sInsurFormulaConditionDTOS.add(new SInsurFormulaConditionDTO(insurTypeId,
                countryId,
                appId,
                createorgId,
                "$"));
        // One condition made of type, country, app, create org and "$" is handed to the builder,
        // which returns the whole node list.
        treeNodeItems = SInsurBaseFormulaNodeItemBuilder.getTreeNodeItem(sInsurFormulaConditionDTOS);
        return treeNodeItems;
    }

    /**
     * 清空公式
     */
    private void clearFormula(){
        //清空编辑公式
        CustomControl formulaEditor = this.getView().getControl("formulaeditor");
        // The editor control receives a setValue command with an empty value, plus the current
        // time in milliseconds under the key date.
        Map<String, String> data = new HashMap(8);
        data.put("method", "setValue");
        data.put("value", "");
        data.put("date", String.valueOf((new Date()).getTime()));
        formulaEditor.setData(data);
    }

    /**
     * 重新加载公式编辑树，清空算法编辑树
     */
    private void refreshTree(){
        // The item tree is rebuilt from the current selection and its cache updated, while the
        // data grade tree is reset to empty.
        initItemTree(getAllTreeNodeList(),true);
        initDataGradeTree(new ArrayList<TreeNodeItem>(0),true);
    }


    /**
     * 社保类型变化
     */
    private void sinsurTypeChanged(){
        // The old result item belongs to the previous type, so it is cleared before the tree is
        // rebuilt.
        this.getModel().setValue(RESULT_ITEM,null);
        refreshTree();
        String formula = (String) this.getModel().getValue("originalexp");
        if (StringUtils.isNotBlank(formula)) {
            // The confirm only asks; clearing happens later in confirmCallBack, while the result
            // item cache below is rebuilt at once whatever the answer.
            this.getView().showConfirm(
                    SocInsuranceErrInfoEnum.COMMON_MAKE_SURE_TO_CLEAR_FORMULA.getErrInfo(),
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("isClearFormula", "") );
        }
        Optional<List<ResultItem>> resultItemList = getResultItemList();
        // Both an empty Optional and a missing selection end up as an empty cache here.
        this.initResultItemCache(resultItemList.orElseGet(
                () -> new ArrayList<>(0)), true);
    }

    /**
     * 国家变化
     */
    private void countryChanged(){
        // A country change resets everything below it and clears the formula without asking.
        this.getModel().setValue("insurtype",null);
        this.getModel().setValue(RESULT_ITEM,null);
        refreshTree();
        clearFormula();
    }

    /**
     * 带出基本资料信息和是否锁定
     */
    private void setPropDataEnable(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String option = (String)customParams.get("option");
        Long boid = (Long)customParams.get("boid");

        // The copy runs only when a boid is passed and the option is insertdata_his or
        // showhisversion; otherwise the form keeps its own data.
        if (boid != null && ("insertdata_his".equals(option)
                || "showhisversion".equals(option) ) ) {

            DynamicObject formulaDy = getCurrentVersionDy(boid);

            IDataModel model = this.getView().getModel();
            model.setValue("number",formulaDy.getString("number"));
            model.setValue("insurtype",formulaDy.getLong("insurtype.id"));
            model.setValue("resultitem",formulaDy.getLong(SinsurCalFormulaEdit.RESULT_ITEM + ".id"));
            // The copied fields are locked so the history record stays tied to the same number,
            // type and result item.
            this.getView().setEnable(false,"insurtype", SinsurCalFormulaEdit.RESULT_ITEM,"number");
        }
    }

    /**
     * 国家:设置国家是否可编辑和默认值处理
     * 新增时才走这里，
     */
    private void setCountryEnable(){
        OperationStatus viewStatus = getView().getFormShowParameter().getStatus();

        DynamicObject countryDy = getModel().getDataEntity(true).getDynamicObject("country");

        //基础资料，没权限显示空，下方保存报错
        if (countryDy == null) {
            getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION
                    .getErrInfo(new Object[]{SocInsuranceErrInfoEnum.COMMON_COUNTRY_CHINA.getErrInfo()}));
            return;
        }
        //如果有国家有权限，再走下方逻辑
        if (OperationStatus.ADDNEW.equals(viewStatus) && !HRObjectUtils.isEmpty(countryDy)) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();

            String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);

            // Fetches the countries the user may use for this app, the formula entity and the
            // given permission item.
            Set<Long> countryIds = SITPermissionServiceHelper
                    .getCountrySetByPermItem(appId, "sitbs_sinsurformula", "47150e89000000ac");

            Long currCountryId = countryDy.getLong("id");
            // A null set is treated as no restriction, so the country is kept; a non-null set
            // without the current country clears it and shows an error naming it.
            if (countryIds != null && !countryIds.contains(currCountryId)) {
                getModel().setValue("country", null);
                getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION
                        .getErrInfo(new Object[]{countryDy.getString("name")}));
            }else{
                getModel().setValue("country", currCountryId);
            }

            // The country is locked whether it was kept or cleared.
            getView().setEnable(false,"country");
        }
    }


    /**
     * 通过历史基数获取当前最新版本内容
     * @param boid 变更源信息
     * @return 当前版本提取配置信息
     */
    private DynamicObject getCurrentVersionDy(long boid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurformula");

        // Among all versions that share the boid, only the one flagged current matches.
        QFilter qFilter = new QFilter("boid", "=",boid);
        qFilter.and("iscurrentversion", "=", Boolean.TRUE);

        return helper.queryOne("id,name,number,insurtype.id,resultitem",qFilter);
    }
}
