package kd.sit.sitbs.formplugin.web.sinsurstandard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.ZhInsurTypeEnum;
import kd.sit.sitbp.common.util.ReflectUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbs.business.socinsurance.dto.DetailStandardDimDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * 五险一金标准管理插件
 */
public class SInsuranceStandardEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, TreeNodeClickListener {
    /**
     * Used three ways: as a click key, as the operation key handled in beforeDoOperation, and as
     * the button key that updateBtnView shows or hides. DEL_INSUR_TYPE is used the same way.
     */
    private static final String ADD_INSUR_TYPE = "addinsurtype";
    private static final String DEL_INSUR_TYPE = "delinsurtype";
    /**
     * Page-cache flag, suffixed with the page id, set after new data is created or after an org
     * change on an unsaved record. beforeBindData reads it once to seed the default types and then
     * removes it.
     */
    private static final String IS_CREATE_DATA_FIRST = "is_create_data_first";
    /**
     * Suffixed with the page id. While its value is anything but the string false, beforeBindData
     * rebuilds the DTO from the saved entry rows. setFirstCache writes false after the first bind,
     * so later binds keep the cached edits.
     */
    private static final String IS_FIRST_LOAD_DATA_FROM_RESULT_TABLE = "is_first_load_data_from_result_table";
    /**
     * Page-cache key, prefixed with the page id, of a JSON object holding insurtype.id of the
     * focused node, the child page id and the kept-line count.
     */
    private static final String CURR_TREE_NODE_INFO_CACHE_KEY = "curr_tree_node_cache_key";
    /**
     * Key inside the node JSON for the page id of the embedded child form.
     * updateCurrTreeNodeInfoCache writes the same literal directly.
     */
    private static final String SUB_PAGE_KEY = "sub_page_key";
    /**
     * Container shown when the focused type has fields. AP_NULL_PAGE_IF_NOT_EXIST_DATA is always
     * given the opposite visibility.
     */
    private static final String AP_FULL_PAGE_IF_EXISTS_DATA = "fullpage";
    private static final String AP_NULL_PAGE_IF_NOT_EXIST_DATA = "nullpage";
    /**
     * Serves as the confirm callback id, as the page-cache key suffix that stores the operation to
     * re-run, and as the operation option variable that marks the re-run so the field comparison
     * is skipped.
     */
    private static final String CALLBACK_ID_BEFORE_SAVE_COMMON = "callback_id_before_save_common";
    /**
     * Key inside the node JSON for the number of split rows to keep. updateDetailCache passes it
     * to the service when the current type's fields are rebuilt.
     */
    private static final String CURR_STORE_LINES_CACHE_KEY = "storeLines";
    private static final String KEY_MOVE_UP = "moveup";
    private static final String KEY_MOVE_DOWN = "movedown";
    /**
     * Used in the app cache region name together with the page id, as the entry key inside that
     * region, and as an option name whose value is the page id for save-like operations.
     */
    private static final String INSUR_TYPE_CACHE_KEY = "insur_type_cache_key";
    /**
     * 默认展示在页面的险种
     */
    private static final Set<Long> DEFAULT_VIEW_ZH_INSUR_TYPE_NUMBER_SET = new HashSet<>(
            Arrays.asList(
                    ZhInsurTypeEnum.ENDOWMENT_INSURANCE.getId(),
                    ZhInsurTypeEnum.MEDICAL_INSURANCE.getId(),
                    ZhInsurTypeEnum.UNEMPLOYMENT_INSURANCE.getId(),
                    ZhInsurTypeEnum.EMPLOYMENT_INSURANCE.getId(),
                    ZhInsurTypeEnum.MATERNITY_INSURANCE.getId(),
                    ZhInsurTypeEnum.Housing_Provident_Fund.getId()
            ));

    /**
     * Wires F7 filtering for three fields, click handling for the buttons and move keys, and node
     * clicks on the type tree. updateInsurTypeTree re-adds the tree listener if it is found
     * missing after the nodes are rebuilt.
     */
    @Override
    public void registerListener(EventObject ex) {
        super.registerListener(ex);
        SInsuranceCommonService.createInstance().multiSetBeforeF7SelectListener(this,
                "country", "insurtype", "insurarea");
        this.addClickListeners(ADD_INSUR_TYPE, DEL_INSUR_TYPE, "addline", "delline", "adddata",
                "refresh_page", KEY_MOVE_UP, KEY_MOVE_DOWN);
        TreeView insurTypeTreeView = this.getView().getControl("insurtypetreeview");
        insurTypeTreeView.addTreeNodeClickListener(this);
    }

    /**
     * Arms the new-data flag so the next beforeBindData seeds the default types, and resets the
     * changed flag so the blank record starts unchanged.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // 标记点击新增按钮
        this.getPageCache().put(IS_CREATE_DATA_FIRST + this.getView().getPageId(), Boolean.TRUE.toString());
        this.getModel().setDataChanged(false);
    }

    /**
     * Locks the common fields whenever the view is attached. On a history page it also disables
     * the insurarea edit.
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        SInsuranceCommonService.createInstance().lockCommonFields(this.getView());
        // 历史数据不可修改险种区域
        if (BaseDataHisHelper.isHisPage(getView())) {
            BasedataEdit basedataEdit = formView.getControl("insurarea");
            if (basedataEdit != null) {
                basedataEdit.setEnable(null, false, 0);
            }
        }
    }

    /**
     * Runs up to three one-shot branches keyed by page-cache flags: a first-bind reload from the
     * saved rows, new-data seeding of default types, and a first-bind or copy rebuild of the tree
     * and child form. setFirstCache at the end makes later binds skip the reload.
     */
    @Override
    public void beforeBindData(EventObject event) {
        // 已保存的数据编号不可修改
        if (!Long.valueOf(0L).equals(this.getModel().getDataEntity(true).getPkValue())) {
            TextEdit textEdit = this.getControl("number");
            textEdit.setEnable(null, false, 0);
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        // Hides and disables the add and remove type buttons on history pages and when status is B
        // or C.
        updateBtnView();
        // 默认显示标准数据区域
        showInsurStandardEntityView(Boolean.TRUE, Boolean.TRUE);
        IPageCache pageCache = this.getPageCache();
        // A missing flag counts as not false, so on the first bind the cached DTO is rebuilt from
        // stdentryentity. After setFirstCache stores false, this reload is skipped.
        if (!Boolean.FALSE.toString().equals(pageCache.get(IS_FIRST_LOAD_DATA_FROM_RESULT_TABLE +
                this.getView().getPageId()))) {
            // 把险种从数据库信息更新到缓存
            updateResultDataToCache();
        }
        // New-data path. Outside history it seeds the defaults and returns early. On a history
        // page it only runs showConfirm with no operation, then falls through to the copy and
        // first-load rebuild.
        if (Boolean.TRUE.toString().equals(pageCache.get(IS_CREATE_DATA_FIRST + this.getView().getPageId()))) {
            // 历史记录无需向缓存写默认险种拆分字段信息
            if (!BaseDataHisHelper.isHisPage(this.getView())) {
                // 默认关闭标准维度拆分
                setStdDimDyVisible(Boolean.FALSE);
                // Loads the enabled, audited default types. Their ids, in query order, seed the
                // DTO with the create flag on.
                List<DynamicObject> insurTypeInfoDys = getInsurTypeInfoDys(true, null);
                List<Long> insurTypeIds = insurTypeInfoDys.stream().map(insurTypeInfoDy -> insurTypeInfoDy.getLong("id")).collect(Collectors.toList());
                // 将险种信息初始化到缓存中
                updateInsurTypeInfoCache(insurTypeIds, true);
                // Passing the loaded list makes buildInsurTypeTree skip its own query and keep
                // this order. The first node is then focused, checked and clicked.
                buildInsurTypeTree(insurTypeInfoDys, true, null);
                // 加载行内容区视图
                buildEntityView(null);
                this.getModel().setDataChanged(false);
                setFirstCache();
                this.getPageCache().remove(IS_CREATE_DATA_FIRST + this.getView().getPageId());
                return;
            }
            // 提示保存数据
            showConfirm(null);
            this.getPageCache().remove(IS_CREATE_DATA_FIRST + this.getView().getPageId());
        }
        // This flag is stored with the page id as prefix, unlike the other flags, which use it as
        // suffix. It guards the copy refresh and the first-load rebuild below.
        String isFirstCopy = "isFirstCopy";
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")
                && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstCopy))) {
            // On a copied record, the type ids already in the DTO are sent through the service
            // again with the create flag off, so their field info is refreshed before the tree is
            // built.
            StandardDimDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId());
            updateInsurTypeInfoCache(standardDimDTOFromCache.getFieldMap().keySet(), false);
        }
        // 首次加载时需要刷新拆分维度和树模型
        if (!Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstCopy))) {
            // Tree order follows the iteration order of the cached field map keys.
            StandardDimDTO standardDimDTO = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId());
            Set<Long> insurTypeIdSet = standardDimDTO.getFieldMap().keySet();
            // 构建险种树模型
            this.buildInsurTypeTree(null, false, insurTypeIdSet);
            // 加载行内容区视图
            buildEntityView(null);
            // Stored as false so that later binds on this page skip this rebuild.
            pageCache.put(this.getView().getPageId() + isFirstCopy, Boolean.FALSE.toString());
        }
        setFirstCache();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only the type tree is handled. Its node ids are type ids written as strings.
        Control source = (Control) evt.getSource();
        // 如果节点事件来源为五险一金类型选择区树控件，则对树节点进行处理
        if (HRStringUtils.equals(source.getKey(), "insurtypetreeview")) {
            Object nodeId = evt.getNodeId();
            // 加载并显示当前节点id对应的标准表单
            showViewForCurrNode(nodeId);
        }
    }

    /**
     * Ignored in view status, or when the change set is empty or its first entry is null.
     * Otherwise it acts only when the new value is null or differs from the old one, and it ends
     * with updateDataChanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String key = event.getProperty().getName();
        ChangeData[] changes = event.getChangeSet();
        ChangeData changeData;
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())
                || ArrayUtils.isEmpty(changes) || (changeData = changes[0]) == null) {
            return;
        }
        // A null new value always enters the switch, even when the old value was also null.
        if (changeData.getNewValue() == null || !changeData.getNewValue().equals(changeData.getOldValue())) {
            switch (key) {
                // Turning the switch on shows and clears the dimension field and sets kept lines
                // to 1. It then rewrites the current type's fields without bt0_ or bt1_, because
                // stddimdy is now empty.
                case "isstddimdy":
                    // true：拆分为配置的标准维度
                    if (Boolean.TRUE.equals(changeData.getNewValue())) {
                        setStdDimDyVisible(Boolean.TRUE);
                        this.updateCurrTreeNodeInfoCache(null, null, 1);
                        updateDetailCache();
                    } else {
                        // Turning the switch off with more than one value row for the current type
                        // shows the STD_DIM_CHANGED confirmation. The rest then runs in
                        // confirmCallBack on Yes, or in updateStdDim otherwise. Kept lines are set
                        // to 1 before the prompt.
                        DetailStandardDimDTO detailStandardDimDTO = getDetailStandardDimDTO();
                        this.updateCurrTreeNodeInfoCache(null, null, 1);
                        // 关闭拆分时已有多条拆分数据，需要确认
                        if (detailStandardDimDTO != null && detailStandardDimDTO.getValueMaps().size() > 1) {
                            this.getView().showConfirm(SocInsuranceErrInfoEnum.STD_DIM_CHANGED.getErrInfo(),
                                    MessageBoxOptions.OKCancel,
                                    ConfirmTypes.Default,
                                    new ConfirmCallBackListener(SocInsuranceErrInfoEnum.STD_DIM_CHANGED.getErrCode()));
                            return;
                        }
                        // With at most one value row, the dimension field is hidden and cleared
                        // and bt0_ and bt1_ are dropped from the cached fields at once.
                        setStdDimDyVisible(Boolean.FALSE);
                        updateDetailCache();
                        // 切换行视图内容
                        if(this.getModel().getValue(("stddimdy")) != null){
                            buildEntityView(null);
                        }
                    }
                    break;
                case "stddimdy":
                    // Old and new values are each reduced to a two-character code. The first
                    // character is 1 when the value contains 0 (type split), and the second is 1
                    // when it contains 1 (place split). Example: old "0,1" gives 11, and new "1"
                    // gives 01.
                    String oldDyStdDim = (String) changeData.getOldValue();
                    String oldType = !HRStringUtils.isEmpty(oldDyStdDim) && oldDyStdDim.contains("0") ? "1" : "0";
                    String oldPro = !HRStringUtils.isEmpty(oldDyStdDim) && oldDyStdDim.contains("1") ? "1" : "0";
                    oldDyStdDim = oldType + oldPro;
                    String newDyStdDim = (String) changeData.getNewValue();
                    String newType = !HRStringUtils.isEmpty(newDyStdDim) && newDyStdDim.contains("0") ? "1" : "0";
                    String newPro = !HRStringUtils.isEmpty(newDyStdDim) && newDyStdDim.contains("1") ? "1" : "0";
                    newDyStdDim = newType + newPro;
                    DetailStandardDimDTO detailStandardDimDTO = getDetailStandardDimDTO();
                    // Kept lines is 1 when coming from 00, or when the new code is neither 11 nor
                    // equal to the old one. Otherwise the else branch always matches and keeps the
                    // current row count, or 0 without a DTO. Example: 10 to 11 keeps all rows, and
                    // 11 to 01 keeps one.
                    Integer storeLines = 0;
                    if ("00".equals(oldDyStdDim) || !("11".equals(newDyStdDim) || oldDyStdDim.equals(newDyStdDim))) {
                        storeLines = 1;
                    } else if ("11".equals(newDyStdDim) || oldDyStdDim.equals(newDyStdDim)) {
                        storeLines = detailStandardDimDTO == null ? 0 : detailStandardDimDTO.getValueMaps().size();
                    }
                    this.updateCurrTreeNodeInfoCache(null, null, storeLines);
                    // 拆分维度减少且已有多条拆分数据时，需要确认
                    if (detailStandardDimDTO != null && detailStandardDimDTO.getValueMaps().size() > 1 && !oldDyStdDim.equals(newDyStdDim)) {
                        if (!"00".equals(oldDyStdDim) && !"11".equals(newDyStdDim)) {
                            this.getView().showConfirm(
                                    SocInsuranceErrInfoEnum.STD_DIM_CHANGED.getErrInfo(),
                                    MessageBoxOptions.OKCancel,
                                    ConfirmTypes.Default,
                                    new ConfirmCallBackListener(SocInsuranceErrInfoEnum.STD_DIM_CHANGED.getErrCode()));
                            return;
                        }
                    }
                    // When no confirmation is needed, the new dimensions are written into the
                    // cached field order at once and the child form is reopened.
                    updateDetailCache();
                    // 切换行视图内容
                    buildEntityView(null);
                    break;
                // Only for unsaved records outside history. It drops the cached DTO, re-arms the
                // new-data flag and refreshes the view, so the next beforeBindData seeds the
                // default types again, then resets the changed flag.
                case "createorg":
                case "useorg":
                    // 新增数据切换创建组织、使用组织后，清空缓存并重新加载
                    if (!BaseDataHisHelper.isHisPage(this.getView()) && this.getModel().getDataEntity().getPkValue().equals(0L)) {
                        IHRAppCache appCache = HRAppCache.get(INSUR_TYPE_CACHE_KEY + this.getView().getPageId());
                        appCache.remove(INSUR_TYPE_CACHE_KEY);
                        this.getPageCache().put(IS_CREATE_DATA_FIRST + this.getView().getPageId(), Boolean.TRUE.toString());
                        this.getView().updateView();
                        this.getModel().setDataChanged(false);
                    }
                    break;
                default:
            }
            updateDataChanged();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // Opens the standard configuration list in a new main tab.
            case "adddata":
                openInsurTypePage();
                break;
            case "refresh_page":
                // Re-shows the focused type, reloading its cached fields and child form. Nothing
                // happens when no node has focus.
                TreeView insurTypeTreeView = this.getView().getControl("insurtypetreeview");
                TreeView.TreeState treeState = insurTypeTreeView.getTreeState();
                String lastFocusNodeId = treeState.getFocusNodeId();
                if (lastFocusNodeId != null) {
                    showViewForCurrNode(lastFocusNodeId);
                }
                break;
            case KEY_MOVE_UP:
            case KEY_MOVE_DOWN:
                moveTreeNode(key);
                break;
            default:
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            // Only insurarea gets a filter here, the common filter built for sitbs_placeofwelfare.
            // The other registered fields pass through this method without one.
            case "insurarea":
                QFilter filter = SocInsuranceStandardService.createInstance().getCommonQFilter(
                        this.getView(), "sitbs_placeofwelfare");
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            // Adding and removing types are handled here before the operation proceeds.
            case ADD_INSUR_TYPE:
                openSocInsurTypeView();
                break;
            case DEL_INSUR_TYPE:
                delInsurTypeTreeNode();
                break;
            // There is no break. When the split settings are valid, addline falls through to
            // delline and both are forwarded to the child form.
            case "addline":
                if (checkStdDimInvalid()) {
                    args.setCancel(true);
                    return;
                }
            case "delline":
                operateSubPage(formOperate.getOperateKey());
                break;
            // On the first attempt the CALLBACK_ID_BEFORE_SAVE_COMMON option is absent, so
            // showConfirm compares field info and may cancel the operation. The re-run from
            // confirmCallBack carries the option and skips the check. Afterwards the marker is
            // removed and is_detail_view plus the page id are set as options.
            case "changesave":
            case "save":
            case "submit":
            case "confirmchange":
            case "confirmchangenoaudit":
                OperateOption option = formOperate.getOption();
                // tryGetVariableValue returns true only when the variable is present in the
                // option.
                if (!option.tryGetVariableValue(CALLBACK_ID_BEFORE_SAVE_COMMON, new RefObject<>(Boolean.TRUE.toString()))) {
                    if (showConfirm(formOperate.getOperateKey())) {
                        args.setCancel(true);
                        return;
                    }
                }
                option.removeVariable(CALLBACK_ID_BEFORE_SAVE_COMMON);
                option.setVariableValue("is_detail_view", Boolean.TRUE.toString());
                option.setVariableValue("insur_type_cache_key", this.getView().getPageId());
                this.getPageCache().remove(this.getView().getPageId() + CALLBACK_ID_BEFORE_SAVE_COMMON);
                break;
            //点击翻页按钮把结果表头数据写入缓存
            case "first":
            case "previous":
            case "next":
            case "last":
                // Before the page moves, the cached DTO is rebuilt from the current entry rows and
                // the tree from its keys.
                updateResultDataToCache();
                Set<Long> insurTypeIdSet = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId()).getFieldMap().keySet();
                // 构建险种树模型
                this.buildInsurTypeTree(null, false, insurTypeIdSet);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // These operations can change status, which updateBtnView reads to show or hide the type
        // buttons.
        switch (args.getOperateKey()) {
            case "changesave":
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "donothing_confirmchange":
            case "auditconfirmchange":
                // 保存/提交/审核/反提交/反审核后，更新按钮视图
                updateBtnView();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the list closed without a selection, so nothing changes.
        if (returnData == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "sitbs_welfaretype":
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                StandardDimDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId());
                // The selected ids are appended after the ids already cached, so the existing tree
                // order is kept and the new types go last.
                List<Long> newInsurTypeIds = new ArrayList<>(standardDimDTOFromCache.getFieldMap().keySet());
                listSelectedRowCollection.forEach(pkDy -> newInsurTypeIds.add((Long) pkDy.getPrimaryKeyValue()));
                // 查询险种信息dys
                List<DynamicObject> insurTypeInfoDys = getInsurTypeInfoDys(false, newInsurTypeIds);
                // If no type rows are found, the cache and tree are left as they were.
                if (CollectionUtils.isEmpty(insurTypeInfoDys)) {
                    return;
                }
                // 新增险种信息到缓存
                updateInsurTypeInfoCache(newInsurTypeIds, false);
                // A single resulting type makes the standard panel visible again, since removing
                // the last type hides it.
                if (insurTypeInfoDys.size() == 1) {
                    // 设置险种区域和表单都可见
                    showInsurStandardEntityView(Boolean.TRUE, Boolean.FALSE);
                }
                // 构建险种树模型
                this.buildInsurTypeTree(insurTypeInfoDys, true, newInsurTypeIds);
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // The save confirmation has only OK. It rebuilds the tree from the refreshed cache, then
        // re-invokes the stored operation with the flag that bypasses the comparison. The stored
        // key is removed first, so a repeated callback re-runs nothing.
        if (CALLBACK_ID_BEFORE_SAVE_COMMON.equals(callBackId)) {
            Set<Long> insurTypeIdSet = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId()).getFieldMap().keySet();
            // 构建险种树模型
            this.buildInsurTypeTree(null, false, insurTypeIdSet);
            String opKey = this.getPageCache().get(this.getView().getPageId() + CALLBACK_ID_BEFORE_SAVE_COMMON);
            this.getPageCache().remove(this.getView().getPageId() + CALLBACK_ID_BEFORE_SAVE_COMMON);
            if (!HRStringUtils.isEmpty(opKey)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(CALLBACK_ID_BEFORE_SAVE_COMMON, Boolean.TRUE.toString());
                this.getView().invokeOperation(opKey, operateOption);
            }
        } else if (callBackId.equals(SocInsuranceErrInfoEnum.STD_DIM_CHANGED.getErrCode())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // Only when the switch is off: the dimension is hidden and cleared, the field is
                // redrawn, and kept lines become 1.
                if (Boolean.FALSE.equals(this.getModel().getValue("isstddimdy"))) {
                    // Runs between beginInit and endInit so that clearing stddimdy inside
                    // setStdDimDyVisible does not raise another property change and restart this
                    // flow.
                    this.getModel().beginInit();
                    setStdDimDyVisible(Boolean.FALSE);
                    this.getModel().endInit();
                    this.getView().updateView("stddimdy");
                    this.updateCurrTreeNodeInfoCache(null, null, 1);
                }
                // Rewrites the cached fields from the current switch and dimension using the
                // kept-line count set in propertyChanged, then reopens the child form.
                updateDetailCache();
                // 切换行视图内容
                buildEntityView(null);
            } else {
                //取消则切换到原来模式，并且把最后一次记录的信息更新到表单
                updateStdDim();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 关闭前删除业务数据一致性的字段
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Walks every stdentryentity row and each of its subentryentity rows, clearing the
        // biz-changed marks on the listed fields.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("stdentryentity");
        List<String> entityFields = Arrays.asList("insurtype", "isstddim", "stddim", "sinsurstdcfg");
        List<String> subEntityFields = Arrays.asList("registertype", "category",
                "insuritem", "itemvalue", "roundtype");
        for (DynamicObject entity : entryEntity) {
            BizChangedHelper.operateBizChangedSet(entity, entityFields, BizChangedHelper.OperateEnum.DELETE);
            DynamicObjectCollection subEntryEntity = entity.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntity : subEntryEntity) {
                BizChangedHelper.operateBizChangedSet(subEntity, subEntityFields, BizChangedHelper.OperateEnum.DELETE);
            }
        }
    }

    @Override
    public void pageRelease(EventObject event) {
        super.pageRelease(event);
        // 缓存清空
        ISITAppCache appCache = SITAppCache.get(INSUR_TYPE_CACHE_KEY + this.getView().getPageId());
        appCache.clear();
    }


    /**
     * 点击向上、向下后，险种拆分交换顺序刷新树控件
     *
     * @param key 点击的是 上移还是下移
     */
    private void moveTreeNode(String key) {
        StandardDimDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId());
        // The order comes from the cached field map keys. This list is reordered and then saved
        // back as the new type order.
        List<Long> existInsurTypeIds = new ArrayList<>(standardDimDTOFromCache.getFieldMap().keySet());
        TreeView treeView = this.getView().getControl("insurtypetreeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (SITStringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中险种节点再操作。",
                            "SInsuranceStandardEdit_0", "sit-sitbs-formplugin"));
            return;
        }
        // Node ids are type ids as strings, so parseLong gives back the id.
        Long curInsurTypeId = Long.parseLong(focusNodeId);
        int curIndex = existInsurTypeIds.indexOf(curInsurTypeId);
        // Example: ids [A, B, C] with B focused and moveup become [B, A, C].
        swapInsurTypeId(key, existInsurTypeIds, curIndex);
        // 查询险种信息dys
        List<DynamicObject> insurTypeInfoDys = getInsurTypeInfoDys(false, existInsurTypeIds);
        if (CollectionUtils.isEmpty(insurTypeInfoDys)) {
            return;
        }
        // Id-to-row map used to find the name of the moved type for its reselected node.
        Map<Long, DynamicObject> insurTypeInfoMap = insurTypeInfoDys.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity()));
        // 构建险种树模型
        this.buildInsurTypeTree(insurTypeInfoDys, true, existInsurTypeIds);

        // Rebuilding the tree focuses the first node. A node with the same id and name is
        // therefore checked and focused again so the moved type stays selected.
        TreeNode selectedNode = new TreeNode("", curInsurTypeId + "", insurTypeInfoMap.get(curInsurTypeId).getString("name"));
        treeView.checkNode(selectedNode);
        treeView.focusNode(selectedNode);
        //更新树缓存
        SocInsuranceStandardService.updateStandardDimDTO(existInsurTypeIds,
                standardDimDTOFromCache, this.getView().getPageId());
        showViewForCurrNode(curInsurTypeId);
    }

    /**
     * 交换险种集合id顺序
     *
     * @param key             点击的是 上移还是下移
     * @param existInsurTypeIds 现在拥有的全部险种id集合
     * @param curIndex        当前选中的险种id在集合中的下标
     */
    private void swapInsurTypeId(String key, List<Long> existInsurTypeIds, int curIndex) {
        // Boundary indexes are left alone. Moving up at index 0 or down at the last index does
        // nothing. Example: with size 3, moving down at index 2 leaves the list unchanged.
        if (SITStringUtils.equals(KEY_MOVE_UP, key) && curIndex != 0) {
            Collections.swap(existInsurTypeIds, curIndex, curIndex - 1);
        }
        if (SITStringUtils.equals(KEY_MOVE_DOWN, key) && curIndex != (existInsurTypeIds.size() - 1)) {
            Collections.swap(existInsurTypeIds, curIndex, curIndex + 1);
        }
    }

    /**
     * 险种拆分字段有变化时弹出确认框
     *
     * @param operateKey 确认后需要重新执行的操作
     * @return true代表弹出了确认框，false代表没有拦截
     */
    private boolean showConfirm(String operateKey) {
        // The DTO read before the refresh is compared with the one read after it, type by type. A
        // missing new set, different contents, or the same contents in a different order all count
        // as a change.
        StandardDimDTO oldStandardDimDTOFromCache = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId());
        // An empty field map means there is nothing to compare, so no prompt is shown and false is
        // returned.
        if (!CollectionUtils.isEmpty(oldStandardDimDTOFromCache.getFieldMap())) {
            // 更新缓存信息
            Set<Long> currAllInsurTypeIds = oldStandardDimDTOFromCache.getFieldMap().keySet();
            // Re-derives field info for all cached ids with the create flag off and writes it to
            // the cache, so after the prompt the cache already holds the new fields.
            updateInsurTypeInfoCache(oldStandardDimDTOFromCache.getFieldMap().keySet(), false);
            StandardDimDTO newStandardDimDTO = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId());
            List<Long> changedInsurIds = new ArrayList<>(currAllInsurTypeIds.size());
            for (Long insurTypeId : currAllInsurTypeIds) {
                LinkedHashSet<String> oldDetailFieldLinkedSet = oldStandardDimDTOFromCache.getFieldMap().get(insurTypeId);
                LinkedHashSet<String> newDetailFieldLinkedSet = newStandardDimDTO.getFieldMap().get(insurTypeId);
                //新集合为空或元素不一致时，代表有变化
                if (newDetailFieldLinkedSet == null || !(oldDetailFieldLinkedSet.containsAll(newDetailFieldLinkedSet)
                        && newDetailFieldLinkedSet.containsAll(oldDetailFieldLinkedSet))) {
                    changedInsurIds.add(insurTypeId);
                } else {
                    //集合一模一样，但是顺序可能不一样
                    Iterator<String> newFieldIter = newDetailFieldLinkedSet.iterator();
                    for (String oldDetailField : oldDetailFieldLinkedSet) {
                        if (!HRStringUtils.equals(oldDetailField, newFieldIter.next())) {
                            //顺序不同，代表有变化
                            changedInsurIds.add(insurTypeId);
                            break;
                        }
                    }
                }
            }
            if (!changedInsurIds.isEmpty()) {
                // Names of the changed types are joined with the multi-language comma into the
                // STD_DIM_TABLE_CHANGED message.
                List<DynamicObject> insurTypeInfoDyColl = SocInsuranceStandardHelper.queryDefaultInsurTypeInfo(
                        new QFilter("id", "in", changedInsurIds), false);
                StringJoiner changedNames = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
                insurTypeInfoDyColl.forEach(insurTypeInfoDy -> changedNames.add(insurTypeInfoDy.getString("name")));
                String errInfo = MessageFormat.format(SocInsuranceErrInfoEnum.STD_DIM_TABLE_CHANGED.getErrInfo(),
                        changedNames.toString());
                // The operation key, possibly null, is stored for confirmCallBack. Returning true
                // makes the caller cancel the current operation.
                this.getPageCache().put(this.getView().getPageId() + CALLBACK_ID_BEFORE_SAVE_COMMON, operateKey);
                this.getView().showConfirm(errInfo, MessageBoxOptions.OK, ConfirmTypes.Save, new ConfirmCallBackListener(CALLBACK_ID_BEFORE_SAVE_COMMON));
                return true;
            }
        }
        return false;
    }

    /**
     * 构建险种树模型
     *
     * @param insurTypeInfoDys     险种信息dys
     * @param isCreateNewData      此模型是否基于新数据创建而来
     * @param orderInsurTypeIdColl 险种id集合（有序集合）
     */
    private void buildInsurTypeTree(List<DynamicObject> insurTypeInfoDys, boolean isCreateNewData, Collection<Long> orderInsurTypeIdColl) {
        // Queries only when no list is given and either new data is being created or an id order
        // is supplied. With no list, not new and no ids, updateInsurTypeTree clears the tree.
        if (CollectionUtils.isEmpty(insurTypeInfoDys) && (isCreateNewData || !CollectionUtils.isEmpty(orderInsurTypeIdColl))) {
            // 查询险种信息dys
            insurTypeInfoDys = getInsurTypeInfoDys(isCreateNewData, orderInsurTypeIdColl);
            orderInsurTypeDys(insurTypeInfoDys, orderInsurTypeIdColl);
        }
        // 更新险种类型树
        updateInsurTypeTree(insurTypeInfoDys);
    }

    /**
     * 按险种id集合的顺序重排险种dys
     *
     * @param insurTypeInfoDys     险种信息dys
     * @param orderInsurTypeIdColl 险种id集合（有序集合）
     */
    private void orderInsurTypeDys(List<DynamicObject> insurTypeInfoDys, Collection<Long> orderInsurTypeIdColl) {
        // Rebuilds the list in place in the order of the id collection. Ids with no loaded row are
        // skipped, rows whose id is not listed are dropped, and for duplicate ids among the rows
        // the first row wins. Example: rows [C, A, B] with ids [A, B] give [A, B].
        if (!CollectionUtils.isEmpty(insurTypeInfoDys) && !CollectionUtils.isEmpty(orderInsurTypeIdColl)) {
            Map<Long, DynamicObject> insurTypeInfoDyMap = insurTypeInfoDys.stream().collect(
                    Collectors.toMap(insurTypeInfoDy -> insurTypeInfoDy.getLong("id"),
                            insurTypeInfoDy -> insurTypeInfoDy,
                            (oldVal, newVal) -> oldVal));
            insurTypeInfoDys.clear();
            orderInsurTypeIdColl.forEach(orderInsurTypeId -> {
                if (insurTypeInfoDyMap.get(orderInsurTypeId) != null) {
                    insurTypeInfoDys.add(insurTypeInfoDyMap.get(orderInsurTypeId));
                }
            });
        }
    }

    /**
     * 查询险种信息dys
     *
     * @param isCreateNewData      此模型是否基于新数据创建而来
     * @param orderInsurTypeIdColl 险种id集合（有序集合）
     * @return 查询险种信息dys
     */
    private List<DynamicObject> getInsurTypeInfoDys(boolean isCreateNewData, Collection<Long> orderInsurTypeIdColl) {
        List<DynamicObject> insurTypeInfoDys;
        // An explicit id collection replaces the default-type filter, but enable-and-audit stays
        // on when isCreateNewData is set. With neither, a null filter is passed to the helper.
        boolean enableAndAudit = false;
        QFilter filter = null;
        if (isCreateNewData) {
            filter = new QFilter("id", "in", DEFAULT_VIEW_ZH_INSUR_TYPE_NUMBER_SET);
            enableAndAudit = true;
        }
        if (!CollectionUtils.isEmpty(orderInsurTypeIdColl)) {
            filter = new QFilter("id", "in", orderInsurTypeIdColl);
        }
        insurTypeInfoDys = SocInsuranceStandardHelper.queryDefaultInsurTypeInfo(filter, enableAndAudit);
        // A null query result becomes an empty list, so callers can test emptiness without a null
        // check.
        if (insurTypeInfoDys == null) {
            return Collections.emptyList();
        }
        if (!CollectionUtils.isEmpty(orderInsurTypeIdColl)) {
            orderInsurTypeDys(insurTypeInfoDys, orderInsurTypeIdColl);
        }
        return insurTypeInfoDys;
    }

    /**
     * 在右侧行内容区构建并展示标准数据视图
     *
     * @param insurTypeIdStr 险种id字符串
     */
    private void buildEntityView(String insurTypeIdStr) {
        // Prefers the given id, otherwise the focused type from the node cache. With neither, no
        // form opens.
        String currInsurTypeIdStr = !HRStringUtils.isEmpty(insurTypeIdStr) ? insurTypeIdStr :
                this.getCurrTreeNodeCache().getString("insurtype.id");
        if (currInsurTypeIdStr == null) {
            return;
        }
        FormShowParameter formShow = new FormShowParameter();
        // 设置表单显示的状态
        formShow.setStatus(this.getView().getFormShowParameter().getStatus());
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey("contentpanel");// 指定了打开动态表单的容器为容器控件
        openStyle.setShowType(ShowType.InContainer);// 表单打开方式为嵌入式
        formShow.setFormId("sitbs_sinsurstandardent");
        // 设置父页面为当前单据详情页面
        formShow.setParentPageId(this.getView().getPageId());
        String pageId = this.getView().getPageId();
        // The previous child for the cached node is closed before the new one opens, so the panel
        // holds one child at a time.
        IFormView childView = this.getChildView();
        if (childView != null) {
            childView.close();
        }
        // 更新缓存
        this.updateCurrTreeNodeInfoCache(currInsurTypeIdStr, formShow.getPageId(), null);
        // The child receives the type id under a parameter named from this page's id plus
        // insurtype.id.
        formShow.setCustomParam(pageId + "insurtype.id", currInsurTypeIdStr);
        // 打开动态表单
        this.getView().showForm(formShow);
    }

    /**
     * 在新页签打开标准配置列表
     */
    private void openInsurTypePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("sitbs_sinsurstdcfg");
        this.getView().showForm(showParameter);
    }

    /**
     * 刷新子页面视图
     */
    private void updateSubPage() {
        IFormView childView = this.getChildView();
        this.getView().getView("");
        if (childView != null) {
            childView.updateView();
            childView.getModel();
        }
    }

    /**
     * 操作子页面，用于新增行、删除行
     *
     * @param opKey 子页面执行的操作标识
     */
    private void operateSubPage(String opKey) {
        IFormView childView = this.getChildView();
        // Does nothing without an operation key or an open child. Otherwise it runs the operation
        // inside the child and sends the child's form actions through this view.
        if (opKey == null || childView == null) {
            return;
        } else {
            childView.invokeOperation(opKey);
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * 获取子页面
     *
     * @return 如果子页面存在则返回视图，不存在返回null
     */
    private IFormView getChildView() {
        JSONObject currTreeNodeCache = getCurrTreeNodeCache();
        Long insurTypeId = currTreeNodeCache.getLong("insurtype.id");
        String subPageId = currTreeNodeCache.getString(SUB_PAGE_KEY);
        IFormView childView;
        // Needs a type id and a child page id in the node cache, and a live view for that page id.
        // Otherwise it returns null.
        if (insurTypeId != null && subPageId != null && (childView = this.getView().getView(subPageId)) != null) {
            return childView;
        }
        return null;
    }

    /**
     * 打开险种子面板
     */
    private void openSocInsurTypeView() {
        // Opens the welfare type list with multi-selection. The callback id matches the
        // sitbs_welfaretype case in closedCallBack.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("sitbs_welfaretype", true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "sitbs_welfaretype"));
        QFilter filter = SocInsuranceStandardService.createInstance().getCommonQFilter(this.getView(), "sitbs_welfaretype");
        // The common filter for sitbs_welfaretype limits which types can be picked.
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        this.getView().showForm(showParameter);
    }

    /**
     * 点击减号删除险种树中被选中的一个节点。
     */
    private void delInsurTypeTreeNode() {
        TreeView insurTypeTreeView = this.getView().getControl("insurtypetreeview");
        TreeView.TreeState treeState = insurTypeTreeView.getTreeState();
        // Without a focused node, a tip is shown and nothing is removed.
        if (treeState == null || HRStringUtils.isEmpty(treeState.getFocusNodeId())) {
            this.getView().showTipNotification(SocInsuranceErrInfoEnum.DEL_INSUR_TYPE_IN_STD.getErrInfo());
            return;
        }
        Long focusNodeId = Long.valueOf(treeState.getFocusNodeId());
        StandardDimDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId());
        // Removes the type from all three per-type maps of the cached DTO. It then saves the DTO
        // and rebuilds the tree from the remaining ids, which refocuses the first node.
        standardDimDTOFromCache.getFieldMap().remove(focusNodeId);
        standardDimDTOFromCache.getValueMap().remove(focusNodeId);
        standardDimDTOFromCache.getUseStdDimMap().remove(focusNodeId);
        ArrayList<Long> insurTypes = new ArrayList<>(standardDimDTOFromCache.getFieldMap().keySet());
        List<DynamicObject> insurTypeDys = getInsurTypeInfoDys(false, insurTypes);
        // 更新缓存
        updateStandardDimDTOToCache(standardDimDTOFromCache);
        // 加载并重新构建险种树
        this.updateInsurTypeTree(insurTypeDys);
        // After the last type is removed, the child is closed, the empty panel is shown without
        // image or tip, and the node JSON is reset to empty so later lookups find no type.
        if (standardDimDTOFromCache.getFieldMap().isEmpty()) {
            IFormView childView = this.getChildView();
            if (childView != null) {
                childView.close();
            }
            showInsurStandardEntityView(Boolean.FALSE, Boolean.FALSE);
            this.getPageCache().put(this.getView().getPageId() + CURR_TREE_NODE_INFO_CACHE_KEY, new JSONObject().toJSONString());
        }
    }

    /**
     * 加载险种信息并创建为树节点，然后更新到树模型，同时把第一个险种节点打开。
     *
     * @param insurTypeInfoDys 险种信息dys
     */
    private void updateInsurTypeTree(List<DynamicObject> insurTypeInfoDys) {
        // 构造险种类型树
        TreeView insurTypeTreeView = this.getView().getControl("insurtypetreeview");
        // An empty list clears all nodes and leaves focus and listeners untouched.
        if (CollectionUtils.isEmpty(insurTypeInfoDys)) {
            insurTypeTreeView.deleteAllNodes();
            return;
        }
        // 更新险种树
        List<TreeNode> insurTypeNodes = new ArrayList<>(insurTypeInfoDys.size());
        // Each node has an empty parent id and uses the type id as its id and the type name as its
        // text, so the tree is flat.
        for (DynamicObject insurTypeInfo : insurTypeInfoDys) {
            // 创建节点
            TreeNode levelOneNode = new TreeNode(
                    "",
                    insurTypeInfo.getString("id"),
                    insurTypeInfo.getString("name"));
            insurTypeNodes.add(levelOneNode);
        }
        TreeView.TreeState treeState = insurTypeTreeView.getTreeState();
        treeState.getFocusNodeId();
        insurTypeTreeView.deleteAllNodes();
        insurTypeTreeView.addNodes(insurTypeNodes);
        // 未注册树节点点击监听时重新注册
        List<TreeNodeClickListener> insurTypeTreeNodeClickListeners =
                (List<TreeNodeClickListener>) ReflectUtils.getFieldValue("treeNodeClickListeners", insurTypeTreeView);
        // The control's listener list is read by reflection, and this plugin is added again only
        // if it is absent.
        if (insurTypeTreeNodeClickListeners == null
                || insurTypeTreeNodeClickListeners.isEmpty() || !insurTypeTreeNodeClickListeners.contains(this)) {
            insurTypeTreeView.addTreeNodeClickListener(this);
        }
        // 打开险种树里第一个节点
        if (insurTypeNodes.size() > 0) {
            insurTypeTreeView.focusNode(insurTypeNodes.get(0));
            insurTypeTreeView.checkNode(insurTypeNodes.get(0));
            setStdDimByInsurTypeId(insurTypeInfoDys.get(0).getLong("id"));
            insurTypeTreeView.treeNodeClick("", insurTypeInfoDys.get(0).getString("id"));
        }
        // Single selection with no drag and drop, so order changes only through the move keys.
        insurTypeTreeView.setMulti(false);
        insurTypeTreeView.setDraggable(false);
        insurTypeTreeView.setDroppable(false);
        updateDataChanged();
    }

    /**
     * 根据是否有险种显示/隐藏视图区域
     *
     * @param isVisible  标识是否显示标准数据区域
     * @param closeImage 隐藏标准数据区域时，是否显示图片和提示
     */
    private void showInsurStandardEntityView(Boolean isVisible, Boolean closeImage) {
        // Example: (FALSE, FALSE) shows nullpage without image or tip, as after deleting the last
        // type, while (FALSE, TRUE) shows them, as for a type without fields.
        this.getView().setVisible(isVisible, AP_FULL_PAGE_IF_EXISTS_DATA);
        this.getView().setVisible(!isVisible, AP_NULL_PAGE_IF_NOT_EXIST_DATA);
        if (!isVisible) {
            this.getView().setVisible(closeImage, "imageap", "tipap");
        }
    }

    /**
     * 更新当前选中的树节点
     *
     * @param treeNodeId 节点id
     * @param subPageId  子页面id
     * @param storeLines 保留行数
     */
    private void updateCurrTreeNodeInfoCache(String treeNodeId, String subPageId, Integer storeLines) {
        // 获取树缓存
        JSONObject currTreeNodeJson = getCurrTreeNodeCache();
        // A null argument leaves its key unchanged, so callers can update one field at a time. The
        // whole JSON is written back on each call.
        if (treeNodeId != null) {
            currTreeNodeJson.put("insurtype.id", treeNodeId);
        }
        if (subPageId != null) {
            currTreeNodeJson.put("sub_page_key", subPageId);
        }
        if (storeLines != null) {
            currTreeNodeJson.put(CURR_STORE_LINES_CACHE_KEY, storeLines);
        }
        this.getPageCache().put(this.getView().getPageId() + CURR_TREE_NODE_INFO_CACHE_KEY, currTreeNodeJson.toJSONString());
    }

    /**
     * 获取树缓存
     *
     * @return 返回树缓存的json对象
     */
    private JSONObject getCurrTreeNodeCache() {
        // 获取树缓存
        String currTreeNodeJsonStr = this.getPageCache().get(this.getView().getPageId() + CURR_TREE_NODE_INFO_CACHE_KEY);
        JSONObject currTreeNodeJson;
        // A missing entry, or one that parses to null, gives a new ordered empty JSONObject, so
        // callers test isEmpty or a null id rather than a null object.
        if (currTreeNodeJsonStr == null || (currTreeNodeJson = JSON.parseObject(currTreeNodeJsonStr)) == null) {
            return new JSONObject(true);
        }
        return currTreeNodeJson;
    }

    /**
     * 数据更新/删除后，更新标准信息到缓存
     * 如果insurTypeIds为null或0长度，则将StandardDimDTO类实例中的所有属性值清空，并更新缓存
     *
     * @param insurTypeIds 险种id集合
     */
    private void updateInsurTypeInfoCache(Collection<Long> insurTypeIds, boolean isCreateNewData) {
        IHRAppCache appCache = HRAppCache.get(INSUR_TYPE_CACHE_KEY + this.getView().getPageId());
        StandardDimDTO standardDimDTO = appCache.get(INSUR_TYPE_CACHE_KEY, StandardDimDTO.class);
        // An empty id collection clears the cached DTO's data, if one exists, and writes it back.
        // With no cached DTO, null is written.
        if (CollectionUtils.isEmpty(insurTypeIds)) {
            if (standardDimDTO != null) {
                standardDimDTO.clearData();
            }
            appCache.put(INSUR_TYPE_CACHE_KEY, standardDimDTO);
            return;
        }
        // Otherwise the ids, the current DTO and the create flag go to the service, and its result
        // is stored.
        standardDimDTO = SocInsuranceStandardService.updateInsurTypeInfoCache(insurTypeIds, standardDimDTO, isCreateNewData);
        // 更新缓存
        appCache.put(INSUR_TYPE_CACHE_KEY, standardDimDTO);
    }

    /**
     * 更新表单数据到缓存
     */
    private void updateResultDataToCache() {
        // Replaces the cached DTO with one built from the stdentryentity rows. The second argument
        // tells the service whether the record is saved, submitted, audited or from history.
        DynamicObjectCollection stdEntryEntity = getModel().getEntryEntity("stdentryentity");
        StandardDimDTO standardDimDTO = SocInsuranceStandardService.createInstance()
                .getInsurTypeInfoInResultLinkedMap(stdEntryEntity, isSubmitOrAuditOrHis());
        IHRAppCache appCache = HRAppCache.get(INSUR_TYPE_CACHE_KEY + this.getView().getPageId());
        appCache.put(INSUR_TYPE_CACHE_KEY, standardDimDTO);
    }

    /**
     * 更新险种/字段信息到缓存
     */
    private void updateDetailCache() {
        JSONObject currTreeNodeJson = getCurrTreeNodeCache();
        if (currTreeNodeJson.isEmpty()) {
            return;
        }
        Long insurTypeId = currTreeNodeJson.getLong("insurtype.id");
        if (insurTypeId == null) {
            return;
        }
        // 从缓存中获取标准信息
        StandardDimDTO standardDimDTO = SocInsuranceStandardService.getStandardDimDTOFromCache(this.getView().getPageId());
        if (standardDimDTO.getFieldMap().isEmpty()) {
            return;
        }
        // The kept-line count set by the caller through updateCurrTreeNodeInfoCache, possibly
        // null.
        Integer currStoreLines = currTreeNodeJson.getInteger(CURR_STORE_LINES_CACHE_KEY);
        // A type with no field set gets an empty ordered set here, which is then edited in place.
        LinkedHashSet<String> fieldSet = standardDimDTO.getFieldMap().computeIfAbsent(insurTypeId, key -> new LinkedHashSet<>(16));
        Boolean isStdDimDy = (Boolean) this.getModel().getValue("isstddimdy");
        // The use-standard-dimension flag is stored per type as "1" or "0".
        standardDimDTO.getUseStdDimMap().put(insurTypeId, isStdDimDy ? "1" : "0");
        // 设置使用标准维度拆分
        if (isStdDimDy) {
            String dyStdDim = (String) this.getModel().getValue("stddimdy");
            boolean isContainType = !HRStringUtils.isEmpty(dyStdDim) && dyStdDim.contains("0");
            boolean isContainPro = !HRStringUtils.isEmpty(dyStdDim) && dyStdDim.contains("1");
            LinkedHashSet<String> newFieldSet = new LinkedHashSet<>(16);
            // 险种
            if (isContainType) {
                newFieldSet.add("bt0_");
            } else {
                fieldSet.remove("bt0_");
            }
            // 投保地
            if (isContainPro) {
                fieldSet.add("bt1_");
            } else {
                fieldSet.remove("bt1_");
            }

            if (fieldSet.contains("bt0_")) {
                newFieldSet.add("bt0_");
                fieldSet.remove("bt0_");
            }

            if (fieldSet.contains("bt1_")) {
                newFieldSet.add("bt1_");
                fieldSet.remove("bt1_");
            }

            newFieldSet.addAll(fieldSet);
            fieldSet.clear();
            fieldSet.addAll(newFieldSet);
            newFieldSet.clear();
        } else {
            // With the switch off, neither split field is kept.
            fieldSet.remove("bt0_");
            fieldSet.remove("bt1_");
        }
        // 更新险种信息到缓存
        standardDimDTO = SocInsuranceStandardService.updateInsurTypeInfoCache(
                Collections.singletonList(insurTypeId),
                standardDimDTO,
                false,
                false,
                currStoreLines);
        updateStandardDimDTOToCache(standardDimDTO);
    }

    /**
     * 通过缓存，获取当前选中的险种/字段信息
     *
     * @return 返回DetailStandardDimDTO
     */
    private DetailStandardDimDTO getDetailStandardDimDTO() {
        DetailStandardDimDTO detailStandardDimDTO;
        // Returns null when the node JSON is empty, has no type id, or the type has no cached
        // fields.
        JSONObject currTreeNodeJson = getCurrTreeNodeCache();
        if (currTreeNodeJson.isEmpty()) {
            return null;
        }
        Long insurTypeId = currTreeNodeJson.getLong("insurtype.id");
        if (insurTypeId == null) {
            return null;
        }
        if ((detailStandardDimDTO = getDetailStandardDimDTOByInsurId(insurTypeId)) != null) {
            return detailStandardDimDTO;
        }
        return null;
    }

    /**
     * 通过缓存，获取指定险种的字段信息
     *
     * @param insurTypeId 险种id
     * @return 返回DetailStandardDimDTO，无字段信息时返回null
     */
    private DetailStandardDimDTO getDetailStandardDimDTOByInsurId(Long insurTypeId) {
        DetailStandardDimDTO detailStandardDimDTO = SocInsuranceStandardService
                .getDetailStandardDimDTO(this.getView().getPageId(), insurTypeId);
        // An empty field set gives null, so callers treat "no fields" and "no entry" the same way.
        if (detailStandardDimDTO.getFieldSet().isEmpty()) {
            return null;
        }
        return detailStandardDimDTO;
    }

    /**
     * Restores the switch and dimension of the focused type from its cached fields. It is used
     * when the dimension-change confirmation is not accepted, and does nothing without a focused
     * type.
     */
    private void updateStdDim() {
        JSONObject currTreeNodeJson = getCurrTreeNodeCache();
        //如果没有树缓存
        if (currTreeNodeJson.isEmpty()) {
            return;
        }
        Long insurTypeId = currTreeNodeJson.getLong("insurtype.id");
        //如果树缓存里没有险种id
        if (insurTypeId == null) {
            return;
        }
        setStdDimByInsurTypeId(insurTypeId);
    }

    /**
     * 根据缓存信息反显拆分维度，并保持业务变更标记不变
     *
     * @param insurTypeId 险种id
     */
    private void setStdDimByInsurTypeId(long insurTypeId) {
        DetailStandardDimDTO detailStandardDimDTO = getDetailStandardDimDTOByInsurId(insurTypeId);
        if (detailStandardDimDTO != null) {
            // Records which properties are marked biz-changed before the restore, so the marks can
            // be put back afterwards.
            Set<Integer> bizChangedSet = new HashSet<>(16);
            getModel().getDataEntity(true).getDataEntityState().getBizChangedProperties()
                    .forEach(next -> bizChangedSet.add(next.getOrdinal()));
            // Inside beginInit and endInit, these setValue calls do not re-enter the split logic
            // in propertyChanged.
            getModel().beginInit();
            Boolean isStdDim = "1".equals(detailStandardDimDTO.getUseStdDim());
            LinkedHashSet<String> fieldSet = detailStandardDimDTO.getFieldSet();
            getModel().setValue("isstddimdy", isStdDim);
            // setStdDimDyVisible clears stddimdy, so the restored value must be set after it.
            setStdDimDyVisible(isStdDim);
            // Builds the multi-select value from the cached fields, where bt0_ gives 0 and bt1_
            // gives 1. Example: both give "0,1", only bt1_ gives "1", and neither gives null.
            String stdDimDyType = fieldSet.contains("bt0_") ? "0" : "";
            String stdDimDyPro = fieldSet.contains("bt1_") ? "1" : "";
            String stdDimDy = stdDimDyType.length() == 0 ? stdDimDyPro : stdDimDyType + "," + stdDimDyPro;
            getModel().setValue("stddimdy", stdDimDy.length() > 0 ? stdDimDy : null);
            getModel().endInit();
            this.getView().updateView("isstddimdy");
            this.getView().updateView("stddimdy");
            // 恢复赋值前的业务变更标记
            DataEntityState dataEntityState = getModel().getDataEntity(true).getDataEntityState();
            Iterable<IDataEntityProperty> bizChangedProperties = getModel().getDataEntity(true).getDataEntityState().getBizChangedProperties();
            for (IDataEntityProperty next : bizChangedProperties) {
                dataEntityState.setBizChanged(next.getOrdinal(), bizChangedSet.contains(next.getOrdinal()));
            }
        }
    }

    /**
     * 更新标准维度
     *
     * @param openSwitch 拆分行的开关是否打开
     */
    private void setStdDimDyVisible(Boolean openSwitch) {
        // Visibility, enablement and the required mark of the dimension field follow the switch.
        // The value is cleared in every case.
        this.getView().setVisible(openSwitch, "stddimdy");
        this.getView().setEnable(openSwitch, "stddimdy");
        MulComboEdit mulComboEdit = this.getControl("stddimdy");
        mulComboEdit.setMustInput(openSwitch);
        this.getModel().setValue("stddimdy", null);
        updateDataChanged();
    }

    /**
     * 将选中的险种信息更新到缓存中
     *
     * @param insurTypeId 险种的id
     */
    private void updateCacheOfCurrInsureType(Long insurTypeId) {
        // Skipped in view status. Loads field info for the type only when the cached DTO has none
        // for it and the type has insurance items. Otherwise the cache is left as it is.
        if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            IHRAppCache appCache = HRAppCache.get(INSUR_TYPE_CACHE_KEY + this.getView().getPageId());
            StandardDimDTO standardDimDTO = appCache.get(INSUR_TYPE_CACHE_KEY, StandardDimDTO.class);
            standardDimDTO = StandardDimDTO.updateInstance(standardDimDTO);
            List<Long> insurTypeIdSingletonList = Collections.singletonList(insurTypeId);
            // 判断险种字段信息是否为空，为空则添加，否则不做处理
            if (CollectionUtils.isEmpty(standardDimDTO.getFieldMap().get(insurTypeId))) {
                // 查询险种项目信息
                DynamicObject[] insurItemInfoDys = SocInsuranceStandardHelper.queryInsurItemInfo(insurTypeIdSingletonList, null);
                if (!ArrayUtils.isEmpty(insurItemInfoDys)) {
                    // 新增险种信息到缓存
                    SocInsuranceStandardService.updateInsurTypeInfoCache(
                            insurTypeIdSingletonList,
                            standardDimDTO, true);
                    // 更新缓存
                    updateStandardDimDTOToCache(standardDimDTO);
                }
            }
        }
    }

    /**
     * 更新标准信息到缓存中
     *
     * @param standardDimDTOFromCache StandardDimDTO
     */
    private void updateStandardDimDTOToCache(StandardDimDTO standardDimDTOFromCache) {
        // The DTO passes through StandardDimDTO.updateInstance before it is stored in this page's
        // cache region.
        IHRAppCache appCache = HRAppCache.get(INSUR_TYPE_CACHE_KEY + this.getView().getPageId());
        StandardDimDTO standardDimDTO = StandardDimDTO.updateInstance(standardDimDTOFromCache);
        appCache.put(INSUR_TYPE_CACHE_KEY, standardDimDTO);
    }

    /**
     * 检查拆分行表格是否有效
     * 拆分标准的开关打开但没有选择拆分维度，或开关关闭且已有一条数据时无效
     *
     * @return 是否拆分行表格无效
     */
    private boolean checkStdDimInvalid() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // With the switch on and no dimension chosen, addline is blocked. With the switch off and
        // exactly one existing value row, adding is blocked too.
        if (dataEntity.getBoolean("isstddimdy")) {
            if (HRStringUtils.isEmpty(dataEntity.getString("stddimdy"))) {
                this.getView().showTipNotification(SocInsuranceErrInfoEnum.MUST_SELECT_STD_DIM.getErrInfo());
                return true;
            }

        } else {
            DetailStandardDimDTO detailStandardDimDTO = getDetailStandardDimDTO();
            if (detailStandardDimDTO != null && detailStandardDimDTO.getValueMaps().size() == 1) {
                this.getView().showTipNotification(SocInsuranceErrInfoEnum.SELECT_ONLY_ONE_WITHOUT_STD_SWITCH_OFF.getErrInfo());
                return true;
            }
        }
        return false;
    }

    /**
     * 更新按钮视图，包括显示和权限控制
     */
    private void updateBtnView() {
        // 提交/审核/历史记录都是不可编辑
        Object status = this.getModel().getValue("status");
        // History pages and status values B or C hide and disable the type buttons, and all other
        // cases show and enable them.
        if (BaseDataHisHelper.isHisPage(this.getView()) || "B".equals(status) || "C".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, ADD_INSUR_TYPE, DEL_INSUR_TYPE);
            this.getView().setEnable(Boolean.FALSE, ADD_INSUR_TYPE, DEL_INSUR_TYPE);
        } else {
            this.getView().setVisible(Boolean.TRUE, ADD_INSUR_TYPE, DEL_INSUR_TYPE);
            this.getView().setEnable(Boolean.TRUE, ADD_INSUR_TYPE, DEL_INSUR_TYPE);
        }
    }

    /**
     * 控制单据数据变更
     */
    private void updateDataChanged() {
        // Acts only in view status. Other statuses keep the model's changed flag as it is.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 展示当前节点
     *
     * @param nodeId 树节点id
     */
    private void showViewForCurrNode(Object nodeId) {
        // Node ids are type id strings, so parsing gives back the type id.
        Long insurTypeId = Long.parseLong(String.valueOf(nodeId));
        // 将选中的险种信息更新到缓存中
        updateCacheOfCurrInsureType(insurTypeId);
        // 拿到险种信息，若不为空则直接构建标准数据视图
        DetailStandardDimDTO detailStandardDimDTO = SocInsuranceStandardService.getDetailStandardDimDTO(this.getView().getPageId(), insurTypeId);
        // With no fields or names for the type, the empty panel with image and tip is shown and
        // only the node id is cached. The previous child page id stays in the node JSON.
        if (detailStandardDimDTO.getFieldSet().isEmpty() || detailStandardDimDTO.getNameMap().isEmpty()) {
            // 没有字段信息时隐藏标准数据区域
            showInsurStandardEntityView(Boolean.FALSE, Boolean.TRUE);
            updateCurrTreeNodeInfoCache(String.valueOf(nodeId), null, null);
            return;
        }
        // With fields present, the panel is shown, the switch and dimension are restored for the
        // type, and its child form opens.
        showInsurStandardEntityView(Boolean.TRUE, Boolean.TRUE);
        setStdDimByInsurTypeId(insurTypeId);
        // 加载行内容区视图
        buildEntityView(String.valueOf(insurTypeId));
    }

    /**
     * 首次加载页面时标记已从结果表加载数据，并且不标记为数据已修改
     */
    private void setFirstCache() {
        IPageCache pageCache = this.getPageCache();
        // Runs its body only once per page. It stores false and resets the changed flag that the
        // first bind's cache work may have raised.
        if (!Boolean.FALSE.toString().equals(pageCache.get(IS_FIRST_LOAD_DATA_FROM_RESULT_TABLE + this.getView().getPageId()))) {
            this.getPageCache().put(IS_FIRST_LOAD_DATA_FROM_RESULT_TABLE + this.getView().getPageId(), Boolean.FALSE.toString());
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 是否为已保存、提交、审核或历史数据
     *
     * @return 已保存、提交、审核或历史页面时返回true
     */
    private boolean isSubmitOrAuditOrHis() {
        String status = this.getModel().getDataEntity(true).getString("status");
        // A saved record (primary key other than 0) counts, as do the status values submit or
        // audit and history pages.
        return !Long.valueOf(0L).equals(this.getModel().getDataEntity(true).getPkValue())
                || "submit".equals(status) || "audit".equals(status) || BaseDataHisHelper.isHisPage(this.getView());
    }

}
