/*
 * Runs a list page of social-insurance periods with a two-level tree beside it: countries at the
 * first level and enabled period types under each, limited by the user's country permissions. Tree
 * node ids carry their level as a suffix ("<countryId>_1", "<periodTypeId>_2", root "100000"), and
 * buildTreeListFilter turns the selected node into a period-type filter on the list. Tree toolbar
 * buttons add, edit or delete period types through a modal form after permission and node checks,
 * and each outcome is written to the operation log. Editing takes a mutex lock that closedCallBack
 * releases, and deletion parks the id in the page cache until the confirm dialog answers. List
 * data pages compute reference results into the shared checkResult field, which packageData reads
 * to fill the refstatus column.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.FrequencyEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.period.helper.SocInsurancePeriodHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * <p>带树的列表
 * <ul>
 *     <li>社保期间类型
 *     <li>社保期间
 * </ul>
 */
public class SocInsurancePeriodTreeListPlugin extends StandardTreeListPlugin {

    private static final Log LOGGER = LogFactory.getLog(SocInsurancePeriodTreeListPlugin.class);
    /**
     * Shared between the custom data provider and packageData: getData replaces it with the
     * reference check result for each fetched page, and packageData then marks rows whose id is a
     * key here. It stays null until a non-empty page has been loaded.
     */
    private Map<Object, BaseDataCheckRefrenceResult> checkResult = null;

    /**
     * Button keys of the tree toolbar; they are also the keys of PERMISSION_MAP,
     * PERMISSION_ERR_INFO_MAP and the switch in getOpNameBy, so a renamed button must change in
     * all of them.
     */
    private static final String BTN_ADD_PERIOD_TYPE = "btnnew";
    private static final String BTN_MODIFY_PERIOD_TYPE = "btnedit";
    private static final String BTN_DEL_PERIOD_TYPE = "btndel";
    /**
     * Country nodes end with this suffix and period-type nodes with SECOND_LEVEL_SUFFIX; for
     * example a country with id 7 becomes node "7_1" and a period type with id 88 becomes "88_2".
     * Code that strips the last two characters relies on both suffixes being two characters long.
     */
    private static final String FIRST_LEVEL_SUFFIX = "_1";
    private static final String SECOND_LEVEL_SUFFIX = "_2";
    /**
     * Splitting a node id on this gives the entity id first, e.g. "88_2" gives ["88", "2"].
     */
    private static final String SPLITTER = "_";

    /**
     * Permission item per toolbar button, checked in treeToolbarClick against entity
     * sitbs_sinsurperiodtype. A button whose key is absent here skips the permission check
     * entirely.
     */
    private static final HashMap<String, String> PERMISSION_MAP = new HashMap<>(4);
    static {
        // 新增-数据维护-社保期间类型
        PERMISSION_MAP.put(BTN_ADD_PERIOD_TYPE, "47156aff000000ac");
        // 修改-数据维护-社保期间类型
        PERMISSION_MAP.put(BTN_MODIFY_PERIOD_TYPE, "4715a0df000000ac");
        // 删除-数据维护-社保期间类型
        PERMISSION_MAP.put(BTN_DEL_PERIOD_TYPE, "4715e1f1000000ac");
    }

    /**
     * Message shown and logged when the permission check for the same button key fails; keys must
     * match PERMISSION_MAP.
     */
    private static final HashMap<String, String> PERMISSION_ERR_INFO_MAP = new HashMap<>(4);
    static {
        PERMISSION_ERR_INFO_MAP.put(BTN_ADD_PERIOD_TYPE, SocInsuranceErrInfoEnum.WITHOUT_NEW_PERMISSION.getErrInfo());
        PERMISSION_ERR_INFO_MAP.put(BTN_MODIFY_PERIOD_TYPE, SocInsuranceErrInfoEnum.WITHOUT_MODIFY_PERMISSION.getErrInfo());
        PERMISSION_ERR_INFO_MAP.put(BTN_DEL_PERIOD_TYPE, SocInsuranceErrInfoEnum.WITHOUT_DEL_PERMISSION.getErrInfo());
    }

    /**
     * 树节点面板
     */
    private static final String TREE_PANEL = "splitcontainerap";

    /**
     * Builds the tree once when the page initializes; whether any period types were found is
     * ignored here.
     */
    @Override
    public void initializeTree(EventObject ex) {
        this.initTree();
    }

    @Override
    public void beforeBindData(EventObject ex) {
        // The placeholder text is pushed as control metadata of the search box "searchap" before
        // data binding.
        super.beforeBindData(ex);
        // 初始化搜索框提示语
        Map<String, Object> searchApCtrl = Maps.newHashMapWithExpectedSize(1);
        searchApCtrl.put("emptytip", SocInsuranceErrInfoEnum.INPUT_SOC_INSURANCE_PERIOD_TYPE.getErrInfo());

        this.getView().updateControlMetadata("searchap", searchApCtrl);
    }

    @Override
    public void afterBindData(EventObject ex) {
        super.afterBindData(ex);
        // Only list pages are handled; under another show parameter type the tree panel is left as
        // it is.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            String appNumber = listShowParameter.getCheckRightAppId();
            // Lookup lists return before the app check, so their tree panel stays open whichever
            // app opened them.
            if (listShowParameter.isLookUp()) {
                return;
            }
            // 若不是基础组织应用进入，则折叠树形面板
            if (!"sitbs".equals(appNumber)) {
                SplitContainer splitc = this.getControl(TREE_PANEL);
                splitc.hidePanel(SplitDirection.left, true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The cast relies on tree node ids being strings, which holds for every node this class
        // builds.
        String currentNodeIdStr = (String) getTreeModel().getCurrentNodeId();
        LOGGER.info("SocInsurancePeriodTreeListPlugin.beforeDoOperation: current node id is {}", currentNodeIdStr);
        boolean isNewOrBatchAdd = "batchgenerate".equals(operateKey) || "new".equals(operateKey);
        // 未选中节点时新增或批量新增：清空树节点并取消操作
        if (isNewOrBatchAdd && HRStringUtils.isEmpty(currentNodeIdStr)) {
            // With no node selected, the tree is cleared and the operation cancelled before any
            // further checks.
            TreeView treeView = this.getView().getControl("treeview");
            treeView.deleteAllNodes();
            args.setCancel(true);
            boolean baseService = this.isBaseService();
            Long countryId = SInsuranceCommonService.getCountryIdByAppId(getView().getFormShowParameter().getAppId());
            // 若以国家社保应用进入，但当前用户无当前国家的权限，则提示无权限
            if (!baseService && countryId != null) {
                String appNumber = AppHelper.getAppNumberById(getView().getFormShowParameter().getCheckRightAppId());
                Set<Long> permCountryIdSet = SITPermissionServiceHelper.getCountrySetByPermItem(appNumber,
                        "sitbs_sinsurperiod", "47150e89000000ac");
                if (permCountryIdSet != null && !permCountryIdSet.contains(countryId)) {
                    String countryName = new HRBaseServiceHelper("bd_country").loadSingle(countryId).getString("name");
                    this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION.getErrInfo(countryName));
                }
                // The country-app case ends here; in the base app the flow continues to the
                // switch, where checkSecondNode sees the empty id, shows its tip and cancels
                // again.
                return;
            }
        }
        // 若以国家社保应用进入，且当前所选节点不是第二层节点，手动选中默认节点为缺省的社保期间类型
        if (isNewOrBatchAdd && !this.isBaseService()
                && !HRStringUtils.isEmpty(currentNodeIdStr) && !currentNodeIdStr.endsWith(SECOND_LEVEL_SUFFIX)) {
            // A country-app user on the root or a country node gets the fixed node "1010_2"
            // instead, so the switch below sees a second-level id; for example selecting "5_1"
            // leads to "1010_2" becoming the tree model's current node.
            currentNodeIdStr = "1010_2";
            getTreeModel().setCurrentNodeId(currentNodeIdStr);
        }
        switch (operateKey) {
            case "batchgenerate":
                if (this.checkSecondNode(currentNodeIdStr)) {
                    // Drops the two-character "_2" suffix, e.g. "1010_2" gives period type 1010.
                    Long periodTypeId = Long.valueOf(currentNodeIdStr.substring(0, currentNodeIdStr.length() - 2));
                    DynamicObject periodTypeInfo = this.getPeriodType(periodTypeId);
                    if (HRObjectUtils.isEmpty(periodTypeInfo)) {
                        this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_NOT_EXISTS.getErrInfo());
                        args.setCancel(true);
                        return;
                    }
                    // Enum.valueOf throws IllegalArgumentException when the stored frequency type
                    // is not the name of a FrequencyEnum constant.
                    FrequencyEnum frequencyEnum = FrequencyEnum.valueOf(periodTypeInfo.getString("calfrequency.type"));
                    // Batch generation is refused for year, half-year and season frequencies; any
                    // other frequency opens the batch form for the period type's country.
                    if (FrequencyEnum.YEAR == frequencyEnum
                            || FrequencyEnum.HALF_YEAR == frequencyEnum
                            || FrequencyEnum.SEASON == frequencyEnum) {
                        args.setCancel(true);
                        this.getView().showTipNotification(SocInsuranceErrInfoEnum.CAN_NOT_ADD_PERIOD_TYPE_FOR_CURR_FREQUENCY.getErrInfo());
                    } else {
                        this.showBatchGenerateForm(periodTypeInfo.getLong("country.id"));
                    }
                } else {
                    args.setCancel(true);
                }
                break;
            case "new":
                if (checkSecondNode(currentNodeIdStr)) {
                    // The selected period-type node id is stored in the page cache under
                    // "currentNodeId" before the new form opens.
                    this.getView().getPageCache().put("currentNodeId", currentNodeIdStr);
                } else {
                    args.setCancel(true);
                }
                break;
            case "refresh":
                // The standard refresh is cancelled and replaced by reapplying data and field
                // permissions, then rebuilding the tree through refreshNode.
                args.setCancel(true);
                if (null == currentNodeIdStr) {
                    // refreshNode treats an empty id as "use the tree's focused node", so a
                    // missing selection becomes an empty string.
                    currentNodeIdStr = "";
                }
                this.updateCurrView();
                this.refreshNode(new RefreshNodeEvent(this, currentNodeIdStr));
                break;
            default:
                break;
        }
    }

    /**
     * <p>构建树形过滤器, 将当前节点的社保期间类型带入单据列表的快速过滤条件隐藏事件
     * @param ex, buildTreeListFilter 过滤事件参数
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent ex) {
        this.getTreeModel().getRoot();
        // Node ids follow the suffix scheme built in buildFirstLevelTreeNodes and
        // buildSecondLevelTreeNodes.
        String currNodeIdStr = (String) ex.getNodeId();

        // With no node, no filter is added here and the event is left as it came.
        if (HRStringUtils.isEmpty(currNodeIdStr)) {
            return;
        }

        String[] currentNodeIds = currNodeIdStr.split(SPLITTER);

        // A period-type node filters the list to that type, e.g. "88_2" gives periodtype.id = 88.
        if (currNodeIdStr.contains(SECOND_LEVEL_SUFFIX)) {
            QFilter qFilter = new QFilter("periodtype.id", QCP.equals, Long.valueOf(currentNodeIds[0]));
            ex.addQFilter(qFilter);
            ex.setCancel(true);
        } else if (currNodeIdStr.contains(FIRST_LEVEL_SUFFIX)) {
            // A country node lists the periods of every period type of that country, found by a
            // fresh query with the country id as the only argument given.
            Long countryId = Long.valueOf(currentNodeIds[0]);
            List<DynamicObject> periodTypeDys = SocInsurancePeriodHelper.queryPeriodTypeDys("id", SocInsurancePeriodHelper.getPeriodTypeQFilter(countryId, null, null));
            Set<Long> periodTypeIdSet = periodTypeDys.stream().map(periodTypeDy -> periodTypeDy.getLong("id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("periodtype.id", QCP.in, periodTypeIdSet);
            ex.addQFilter(qFilter);
            ex.setCancel(true);
        }
    }

    @Override
    public void treeToolbarClick(EventObject ex) {
        ITreeModel treeModel = this.getTreeModel();
        String currentNodeIdStr = (String) treeModel.getCurrentNodeId();
        // The check only runs with no selection or the root selected; an empty permission set
        // blocks all three buttons, while a null set means no country restriction and passes.
        if (HRStringUtils.isEmpty(currentNodeIdStr) || "100000".equals(currentNodeIdStr)) {
            Set<Long> permCountryIdSet = SITPermissionServiceHelper.getCountrySetByPermItem(AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId()),
                    "sitbs_sinsurperiodtype", "47150e89000000ac");
            if (permCountryIdSet != null && permCountryIdSet.isEmpty()) {
                // 无任何国家的权限,不允许新增/编辑/删除
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION.getErrInfo(SocInsuranceErrInfoEnum.COMMON_FIELD_COUNTRY.getErrInfo()));
                return;
            }
        }
        // The clicked control's key is the button key used by every later lookup.
        String opKey = ((Control) ex.getSource()).getKey();
        String opDesc = this.getOpNameBy(opKey);
        // 数据维护-社保期间类型域 的 所属应用
        String appNumber = this.getView().getFormShowParameter().getCheckRightAppId();
        // 检查权限
        String permItemId = PERMISSION_MAP.get(opKey);
        // Only buttons listed in PERMISSION_MAP are checked; a failed check shows the mapped
        // message, cancels the click and logs the refusal.
        if (permItemId != null) {
            if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                    AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId()),
                    "sitbs_sinsurperiodtype", permItemId)) {
                this.getView().showErrorNotification(PERMISSION_ERR_INFO_MAP.get(opKey));
                ((BeforeClickEvent) ex).setCancel(true);
                // 校验不过，记录操作日志
                SITLogServiceHelper.addLog(appNumber, "sitbs_sinsurperiodtype", opDesc, PERMISSION_ERR_INFO_MAP.get(opKey));
                return;
            }
        }
        // 修改、删除须选中节点，校验不过，记录操作日志
        if (BTN_MODIFY_PERIOD_TYPE.equals(opKey)
                || BTN_DEL_PERIOD_TYPE.equals(opKey)) {
            // Add needs no selection, but edit and delete refuse an empty selection or the root
            // "100000" and log that.
            if (HRStringUtils.isEmpty(currentNodeIdStr) || "100000".equals(currentNodeIdStr)) {
                this.getView().showTipNotification(SocInsuranceErrInfoEnum.SELECT_ONE_NODE_AT_LEAST.getErrInfo());
                SITLogServiceHelper.addLog(appNumber, "sitbs_sinsurperiodtype", opDesc, SocInsuranceErrInfoEnum.SELECT_ONE_NODE_AT_LEAST.getErrInfo());
                return;
            }
        }

        switch (opKey) {
            case BTN_ADD_PERIOD_TYPE:
                this.addGroupNode(opDesc);
                break;
            case BTN_MODIFY_PERIOD_TYPE:
                this.editAction(currentNodeIdStr, opDesc);
                break;
            case BTN_DEL_PERIOD_TYPE:
                this.delAction(currentNodeIdStr, opDesc);
                break;
            default:
                break;
        }
    }

    private String getOpNameBy(String opKey) {
        // Gives the display name of the three toolbar operations used in log entries; any other
        // key gives null.
        switch (opKey) {
            case BTN_ADD_PERIOD_TYPE:
                return SocInsuranceErrInfoEnum.COMMON_OP_ADD.getErrInfo();
            case BTN_MODIFY_PERIOD_TYPE:
                return SocInsuranceErrInfoEnum.COMMON_OP_MODIFY.getErrInfo();
            case BTN_DEL_PERIOD_TYPE:
                return SocInsuranceErrInfoEnum.COMMON_OP_DEL.getErrInfo();
            default:
                return null;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles the delete confirmation raised in delAction.
        switch (event.getCallBackId()) {
            case "group_bar_del":
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    // The id parked by delAction under "delid" is removed from the cache before
                    // deleting, so a later confirm cannot reuse it; it is a bare period-type id
                    // such as "88".
                    String currentNodeId = this.getView().getPageCache().get("delid");
                    this.getView().getPageCache().remove("delid");
                    this.doDel(Long.parseLong(currentNodeId));
                    // Search state is dropped because the tree has changed after the delete.
                    this.clearSearchCache();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "group_bar_add":
            case "group_bar_edit": {
                // The lock key is the current node id, the same key editAction requires with. It is
                // released however the dialog closes; add dialogs also close under "group_bar_edit",
                // so this release runs after adds as well.
                MutexServiceHelper.release("sitbs_sinsurperiodtype", String.valueOf(this.getTreeModel().getCurrentNodeId()), "modify");
                // Only a HashMap return value triggers a reload and refocus; null or any other
                // type, such as when the dialog closes without saving, stops after the lock
                // release.
                Object map = closedCallBackEvent.getReturnData();
                if (!(map instanceof HashMap)) {
                    return;
                }
                this.refreshTree();
                Map<String, Object> returnData = (HashMap) map;
                // The saved period type is found again by its returned name, since a rebuilt tree
                // loses the previous selection.
                this.focusNodeBySearchName((String) returnData.get("name"));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent ex) {
        super.refreshNode(ex);
        TreeView treeView = this.getView().getControl("treeview");
        treeView.deleteAllNodes();
        boolean isPeriodTypeEmpty = this.initTree();
        String currNodeId = (String) ex.getNodeId();
        // With no period types left, the selection is cleared rather than pointing at a node that
        // no longer exists.
        if (isPeriodTypeEmpty) {
            currNodeId = "";
        } else {
            if (HRStringUtils.isEmpty(currNodeId)) {
                // Without a requested node, the node the tree view reports as focused is used
                // instead.
                currNodeId = treeView.getTreeState().getFocusNodeId();
            }
        }
        TreeNode root = this.getTreeModel().getRoot();
        // The node is searched for at most 10 levels deep from the root.
        TreeNode currNode = root.getTreeNode(currNodeId, 10);
        if (currNode != null) {
            // Child nodes are handed back to the event only when the node has some.
            if (currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
                ex.setChildNodes(currNode.getChildren());
            }
        }

        treeView.setRootVisible(false);
        this.getTreeModel().setCurrentNodeId(currNodeId);
        treeView.focusNode(currNode);
        // A simulated click on the restored node makes the list reload with that node's filter.
        if (Objects.nonNull(currNode)) {
            treeView.treeNodeClick(currNode.getParentid(), currNodeId);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int size) {
                DynamicObjectCollection collection = super.getData(start, size);
                // Primary keys of the current page as strings, which both the entity-type lookup
                // and the reference check receive.
                List<String> pkIds = collection.stream().map(dy -> String.valueOf(dy.getPkValue())).collect(Collectors.toList());
                // 获取当前页数据的主键ID，调用获取引用结果方法
                if (!pkIds.isEmpty()) {
                    // 获取基础资料类型
                    BasedataEntityType basedataEntityType = SocInsurancePeriodHelper.getBaseDataEntityType("sitbs_sinsurperiod", pkIds.get(0));
                    // 存储引用结果
                    checkResult = SocInsurancePeriodHelper.baseDataCheckReference(basedataEntityType, pkIds.toArray());
                }
                return collection;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent ex) {
        super.packageData(ex);
        DynamicObject rowData = ex.getRowData();
        ColumnDesc columnDesc = (ColumnDesc) ex.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // 引用状态
        if ("refstatus".equals(fieldKey) && !CollectionUtils.isEmpty(checkResult)) {
            if (checkResult.containsKey(rowData.get("id"))) {
                ex.setFormatValue("1");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent ex) {
        super.setFilter(ex);
        // Sort order: country name ascending, then period type name, period date and period name
        // descending.
        ex.setOrderBy("periodtype.country.name asc,periodtype.name desc,perioddate desc,name desc");
    }

    private boolean checkSecondNode(String currentNodeIdStr) {
        // True only for a non-empty id ending in "_2"; otherwise a tip is shown and false
        // returned, and callers cancel the operation.
        if (!HRStringUtils.isEmpty(currentNodeIdStr) && currentNodeIdStr.endsWith(SECOND_LEVEL_SUFFIX)) {
            return true;
        }
        this.getView().showTipNotification(SocInsuranceErrInfoEnum.SELECT_ONE_PERIOD_TYPE_AT_LEAST.getErrInfo());
        return false;
    }

    /**
     * <p>生成或刷新树节点
     * @return 社保期间类型是否为空
     */
    private boolean initTree() {
        // Order matters: a new root replaces the tree model's root before the country nodes and
        // then the period-type nodes are attached beneath it.
        List<DynamicObject> periodTypeDys = getCurrentPermPeriodTypes();
        TreeNode root = this.initTreeNode();
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setRootVisable(false);

        TreeView treeView = this.getView().getControl("treeview");
        treeView.addNode(root);

        this.loadChildNode(periodTypeDys);
        // True when the query returned no period types, which refreshNode uses to clear the
        // selection.
        return CollectionUtils.isEmpty(periodTypeDys);
    }

    /**
     * <p>初始化 TreeNode
     * @return 根节点
     */
    protected TreeNode initTreeNode() {
        TreeNode root = new TreeNode();
        // The fixed root id "100000" is what other methods test for "root selected" and what
        // search uses as its no-match marker.
        root.setId("100000");
        root.setText(SocInsuranceErrInfoEnum.SOC_PERIOD_ROOT_NODE.getErrInfo());
        root.setData("");
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    /**
     * <p>生成二级树节点,第一级为国家，第二级为社保期间类型
     * @param periodTypes 依赖的父节点数据
     */
    private void loadChildNode(List<DynamicObject> periodTypes) {
        // Country nodes are built first because each period-type node is added under its country
        // node's id.
        this.buildFirstLevelTreeNodes(periodTypes);
        this.buildSecondLevelTreeNodes(periodTypes);
    }

    /**
     * <p>生成第一级树节点，即国家级，使用nodeId将其与社保期间类型区分
     * @param periodTypes 依赖的父节点数据
     */
    private void buildFirstLevelTreeNodes(List<DynamicObject> periodTypes) {
        TreeView treeView = this.getView().getControl("treeview");
        ITreeModel treeModel = this.getTreeModel();

        // Collecting into a TreeMap keeps one entry per country, keeping the first name seen, and
        // orders nodes by country id; period types in countries 7, 3 and 7 give nodes "3_1" then
        // "7_1".
        TreeMap<Long, String> countries = periodTypes.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("country.id"),
                        dy -> dy.getString("country.name"),
                        (k1, k2) -> k1,
                        TreeMap::new
                ));

        List<TreeNode> treeNodes = new ArrayList<>(countries.size());
        for (Map.Entry<Long, String> country : countries.entrySet()) {
            // The parent id repeats the root id from initTreeNode.
            TreeNode treeNode = new TreeNode("100000", country.getKey() + FIRST_LEVEL_SUFFIX, country.getValue());
            treeNode.setIsOpened(true);
            treeNodes.add(treeNode);
        }

        // Each node is added both to the tree model, which search and lookups use, and to the tree
        // view shown to the user.
        treeModel.addNodes(treeModel.getRoot().getId(), treeNodes);
        treeView.addNodes(treeNodes);
    }

    /**
     * <p>生成第二级树节点
     * @param periodTypes 依赖的国家树节点信息
     */
    private void buildSecondLevelTreeNodes(List<DynamicObject> periodTypes) {
        TreeView treeView = this.getView().getControl("treeview");
        ITreeModel treeModel = this.getTreeModel();
        String nodeId = null;
        TreeNode focusNode = null;
        String presetPeriodTypeId = null;
        // Period-type nodes follow the query's order, and each is placed under the node of its own
        // country.
        for (DynamicObject periodType : periodTypes) {
            long countryId = periodType.getLong("country.id");
            String countryNodeId = countryId + FIRST_LEVEL_SUFFIX;
            String periodTypeNodeId = periodType.getString("id") + SECOND_LEVEL_SUFFIX;
            TreeNode periodTypeNode = new TreeNode(countryNodeId, periodTypeNodeId, periodType.getString("name"));
            treeModel.addNode(countryNodeId, periodTypeNode);
            treeView.addNode(periodTypeNode);
            // The first period type is kept as the fallback selection.
            if (Strings.isNullOrEmpty(nodeId)) {
                // 第一个期间类型的nodeId--兜底
                nodeId = periodTypeNodeId;
            }
            if (Objects.isNull(focusNode)) {
                // 第一个期间类型的推荐focus节点--兜底
                focusNode = periodTypeNode;
            }
            // A preset period type replaces the fallback focus; with several presets, the last one
            // in the list wins.
            if (periodType.getBoolean("issyspreset")) {
                // 若为预置期间类型，优先与该期间类型定位
                presetPeriodTypeId = periodType.getString("id");
                focusNode = periodTypeNode;
            }
        }
        // In a country app a preset type becomes the current node; in the base app, or with no
        // preset, the first period type does; with no period types the current node is left
        // unchanged.
        if (presetPeriodTypeId != null && !isBaseService()) {
            // 定位预置期间类型 || 基础组织应用&第一个期间类型
            this.getTreeModel().setCurrentNodeId(presetPeriodTypeId + SECOND_LEVEL_SUFFIX);
            treeView.focusNode(focusNode);
        } else if (!Strings.isNullOrEmpty(nodeId)) {
            // 相比于根节点，若存在二级节点则将currentNodeId设置为nodeId
            this.getTreeModel().setCurrentNodeId(nodeId);
            treeView.focusNode(focusNode);
        }
    }

    /**
     * <p>删除社保期间类型的行为方法
     * @param currentNodeIdStr 当前节点Id
     * @param opDesc 操作名称
     */
    private void delAction(String currentNodeIdStr, String opDesc) {
        // Empty and country-level nodes cannot be deleted; the root never arrives here because
        // treeToolbarClick rejects it earlier.
        if (HRStringUtils.isEmpty(currentNodeIdStr) || currentNodeIdStr.endsWith(FIRST_LEVEL_SUFFIX)) {
            this.getView().showTipNotification(SocInsuranceErrInfoEnum.CAN_NOT_DEL_FIRST_LEVEL.getErrInfo());
            // 记录日志
            SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                    "sitbs_sinsurperiodtype", opDesc, SocInsuranceErrInfoEnum.CAN_NOT_DEL_FIRST_LEVEL.getErrInfo());
            return;
        }
        // Strips the suffix, e.g. "88_2" gives "88".
        String currentNodeId = currentNodeIdStr.split(SPLITTER)[0];
        TreeNode root = getTreeModel().getRoot();
        root.getTreeNode(currentNodeId, 3);
        DynamicObject periodTypeDy = this.getPeriodType(Long.parseLong(currentNodeId));
        if (Objects.nonNull(periodTypeDy)) {
            // System preset period types are refused for deletion and the refusal is logged.
            boolean issyspreset = periodTypeDy.getBoolean("issyspreset");
            // 系统预制
            if (issyspreset) {
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.SYS_PRE_SET_DATA_CAN_NOT_DEL.getErrInfo());
                SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "sitbs_sinsurperiodtype",
                        opDesc, SocInsuranceErrInfoEnum.SYS_PRE_SET_DATA_CAN_NOT_DEL.getErrInfo());
                return;
            }
            // 已设置了社保期间
            int periodCount = SocInsurancePeriodHelper.queryPeriodDys("id", new QFilter("periodtype.id", QCP.equals, Long.parseLong(currentNodeId))).size();
            if (periodCount > 0) {
                String errMsg = MessageFormat.format(SocInsuranceErrInfoEnum.PERIOD_TYPE_IS_REF.getErrInfo(), periodTypeDy.getString("name"));
                this.getView().showErrorNotification(errMsg);
                SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "sitbs_sinsurperiodtype", opDesc, errMsg);
                return;
            }
            // The id waits in the page cache under "delid" until confirmCallBack handles the Yes
            // answer and calls doDel.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
            this.getView().getPageCache().put("delid", currentNodeId);
            this.getView().showConfirm(MessageFormat.format(SocInsuranceErrInfoEnum.MAKE_SURE_TO_DEL_PERIOD_TYPE.getErrInfo(), periodTypeDy.getString("name")), MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_NOT_EXISTS.getErrInfo());
            // 记录日志
            SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                    "sitbs_sinsurperiodtype", opDesc, SocInsuranceErrInfoEnum.PERIOD_TYPE_NOT_EXISTS.getErrInfo());
        }
    }

    /**
     * <p>根据社保期间类型id查询社保期间类型的动态对象（单条）
     * @param periodTypeId 社保期间类型id
     * @return DynamicObject 查询结果
     */
    private DynamicObject getPeriodType(long periodTypeId) {
        // Loads one period type by id; callers treat a null or empty result as the type no longer
        // existing.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurperiodtype");
        QFilter filter = new QFilter("id", QCP.equals, periodTypeId);
        return helper.loadDynamicObject(filter.toArray());
    }

    /**
     * <p>实际执行删除社保期间类型的方法
     * @param periodTypeId 社保期间类型Id
     */
    private void doDel(long periodTypeId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurperiodtype");
        // The record is reloaded at confirm time instead of reusing the one checked in delAction.
        DynamicObject periodTypeDy = helper.loadDynamicObject(new QFilter("id", QCP.equals, periodTypeId).toArray());
        if (!HRObjectUtils.isEmpty(periodTypeDy)) {
            OperateOption option = OperateOption.create();
            // The delete runs as the standard "delete" operation of the entity, so its validations
            // apply; all error and validation messages are joined with commas, shown, and stop the
            // method before the tree is touched.
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "sitbs_sinsurperiodtype",
                    new DynamicObject[]{periodTypeDy}, option);
            List<String> messages = operationResult.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(messages)) {
                String errMsg = String.join(",", messages);
                this.getView().showErrorNotification(errMsg);
                return;
            }
        }
        TreeView treeView = this.getView().getControl("treeview");
        // The node is removed from the view, and the "refresh" operation then goes through
        // beforeDoOperation, which reapplies permissions and rebuilds the tree.
        treeView.deleteNode(periodTypeId + SECOND_LEVEL_SUFFIX);
        this.getView().invokeOperation("refresh");

        this.getView().showSuccessNotification(SocInsuranceErrInfoEnum.COMMON_OP_DEL_SUCCESS.getErrInfo());
        // 记录日志
        SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "sitbs_sinsurperiodtype",
                getOpNameBy(BTN_DEL_PERIOD_TYPE), SocInsuranceErrInfoEnum.COMMON_OP_SUCCESS.getErrInfo());
    }

    /**
     * <p>弹出编辑社保期间类型窗口 && 记录成功-操作日志的行为方法
     * @param currentNodeIdStr 当前节点ID
     * @param opDesc 操作名称
     */
    private void editAction(String currentNodeIdStr, String opDesc) {
        // Editing needs a period-type node; empty and country-level ids are refused and logged.
        if (HRStringUtils.isEmpty(currentNodeIdStr) || currentNodeIdStr.endsWith(FIRST_LEVEL_SUFFIX)) {
            this.getView().showTipNotification(SocInsuranceErrInfoEnum.CAN_NOT_EDIT_FIRST_LEVEL.getErrInfo());
            // 记录日志
            SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                    "sitbs_sinsurperiodtype", opDesc, SocInsuranceErrInfoEnum.CAN_NOT_EDIT_FIRST_LEVEL.getErrInfo());
            return;
        }

        DynamicObject periodTypeDy = this.getPeriodType(Long.parseLong(currentNodeIdStr.split(SPLITTER)[0]));
        if (HRObjectUtils.isEmpty(periodTypeDy)) {
            this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_NOT_EXISTS.getErrInfo());
            // 记录日志
            SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                    "sitbs_sinsurperiodtype", opDesc, SocInsuranceErrInfoEnum.PERIOD_TYPE_NOT_EXISTS.getErrInfo());
            return;
        }

        BaseShowParameter formShowParameter = this.openInsurancePeriodTypeView();
        // The form opens on the bare period-type id, e.g. "88" for node "88_2".
        formShowParameter.setPkId(currentNodeIdStr.split(SPLITTER)[0]);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "group_bar_edit"));
        // 尝试获取互斥
        BaseResult<MutexLockInfo> require = MutexServiceHelper.require("sitbs_sinsurperiodtype", String.valueOf(this.getTreeModel().getCurrentNodeId()), "modify");
        if (require.isSuccess()) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setCustomParam("isMutexOpen", YesOrNoEnum.YES.getCode());
        }
        // 记录日志
        SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "sitbs_sinsurperiodtype",
                opDesc, SocInsuranceErrInfoEnum.COMMON_OP_SUCCESS.getErrInfo());
        this.getView().showForm(formShowParameter);
    }

    /**
     * <p>弹出添加社保期间类型窗口 && 记录成功-操作日志的行为方法
     * @param opDesc 操作名称
     */
    private void addGroupNode(String opDesc) {
        // 记录日志
        SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "sitbs_sinsurperiodtype",
                opDesc, SocInsuranceErrInfoEnum.COMMON_OP_SUCCESS.getErrInfo());
        FormShowParameter formShowParameter = this.openInsurancePeriodTypeView();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "group_bar_edit"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * <p>打开弹窗
     * @return BaseShowParameter，当前弹窗参数
     */
    private BaseShowParameter openInsurancePeriodTypeView() {
        // Builds the modal base-data form for sitbs_sinsurperiodtype; callers set its status,
        // close callback and, for edits, the key.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("sitbs_sinsurperiodtype");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * <p>刷新树节点，主要用于添加树节点，删除则不刷新整个树节点
     */
    private void refreshTree() {
        // Reloads the tree list view from its root, both in its model and in the displayed tree.
        ITreeListView treeListView = ((IListView) this.getView()).getTreeListView();
        String rootId = treeListView.getTreeModel().getRoot().getId();
        treeListView.getTreeModel().refreshNode(rootId);
        treeListView.refreshTreeNode(rootId);
    }

    private void focusNodeBySearchName(String name) {
        // The "#s#" marker sends the text down the exact-name path of search, e.g. "Monthly"
        // becomes "Monthly#s#".
        SearchEnterEvent searchEnterEvent = new SearchEnterEvent(this, name + "#s#");
        this.search(searchEnterEvent);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // 新增、编辑弹窗的搜索 #s#
        if (!searchText.endsWith("#s#")) {
            super.search(evt);
            return;
        }

        this.clearSearchCache();
        // Removes the three marker characters, e.g. "Monthly#s#" gives "Monthly".
        searchText = searchText.substring(0, searchText.length() - 3);
        TreeNode rootNode = getTreeModel().getRoot();
        // Candidate nodes are collected from the root to a depth of 16, loading children as it
        // goes; the loop then keeps only exact text matches, and the last one found wins.
        List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, node -> loadChildNodes(node), 16);
        TreeNode targetNode = this.initTreeNode();
        for (TreeNode treeNode : treeNodes) {
            if (searchText.equals(treeNode.getText())) {
                targetNode = treeNode;
            }
        }
        // If no node matched, target is still the placeholder root "100000" and nothing is
        // focused.
        if (targetNode.getId().equals("100000")) {
            return;
        }
        TreeView treeView = this.getTreeListView().getTreeView();
        focusNode(treeView, rootNode, targetNode);
    }

    private void clearSearchCache() {
        // Removes the four search entries held in the page cache under this page's id, so the next
        // search starts without earlier state.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String currPageId = this.getView().getPageId();
        pageCache.remove(currPageId + "_searchNodes");
        pageCache.remove(currPageId + "_matchNodes");
        pageCache.remove(currPageId + "_oldSearchText");
        pageCache.remove(currPageId + "_searchIndex");
    }

    /**
     * <p>定位树节点
     * @param treeView 树
     * @param rootNode 树根节点
     * @param treeNode 定位树节点
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // Parents are expanded before the node is shown, focused and clicked, so the node is
        // visible and the list is filtered to it.
        expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * <p>展开当前树节点
     * @param treeView 树
     * @param rootNode 树根节点
     * @param node 当前树节点
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Recurses up to the topmost ancestor first, so expand calls run from the outermost parent
        // down; each parent is looked up at most 20 levels deep.
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode pnode = rootNode.getTreeNode(parentid, 20);
            if (pnode != null) {
                this.expandParents(treeView, rootNode, pnode);
                treeView.expand(parentid);
                //如果父节点为根节点，不会加载根节点，需要下边更新
                if (pnode == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }
    }

    /**
     * <p>打开 批量生成社保期间 Form
     * @param countryId 国家ID
     */
    private void showBatchGenerateForm(long countryId) {
        // Strips "_2" from the current node id to get the period type, e.g. "88_2" gives "88".
        String currentNodeIdStr = treeListView.getTreeModel().getCurrentNodeId().toString();
        String periodTypeId = currentNodeIdStr.substring(0, currentNodeIdStr.length() - 2);
        List<Map<String, Date>> periodInfoList = this.getPeriodInfoList(periodTypeId);
        FormShowParameter parameters = new FormShowParameter();
        // 对话框形式打开
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("sitbs_sinsurperiodg");
        // 将当前选中的社保期间类型的ID带入到batch期间界面以便保存数据
        parameters.setCustomParam("periodtype.id", periodTypeId);
        parameters.setCustomParam("country.id", countryId);
        parameters.setCustomParam("periodInfo", periodInfoList);
        this.getView().showForm(parameters);
    }

    /**
     * <p>获取各个year的期间日期
     * @param periodTypeId 当前社保期间类型ID
     * @return List<Map>中，key:日期字段名 value:值
     */
    private List<Map<String, Date>> getPeriodInfoList(String periodTypeId) {
        // Returns one map per existing period of the type, holding only the fields named by
        // getDateFieldList; no periods gives an empty list.
        HRBaseServiceHelper periodHelper = new HRBaseServiceHelper("sitbs_sinsurperiod");
        QFilter filter = new QFilter("periodtype.id", QCP.equals, Long.valueOf(periodTypeId));
        // Field values are read from this query, so a date field added to getDateFieldList must
        // also be listed here or it cannot be read.
        DynamicObject[] periodDys = periodHelper.query("id,startdate,enddate,perioddate", new QFilter[]{filter});
        if (periodDys == null || periodDys.length == 0) {
            return Lists.newArrayList();
        }
        List<Map<String, Date>> result = new ArrayList<>(periodDys.length);
        // 获取社保期间中所有的日期字段的name
        List<String> dateFieldList = getDateFieldList();

        for (DynamicObject periodDy : periodDys) {
            Map<String, Date> map = new HashMap<>(16);
            dateFieldList.forEach(dateField -> map.put(dateField, periodDy.getDate(dateField)));
            result.add(map);
        }
        return result;
    }

    /**
     * <p>获取社保期间单据上所有日期属性字段的number
     * @return List<String>, 日期字段的number
     */
    private List<String> getDateFieldList() {
        // The keys of every period map passed to the batch form.
        return Arrays.asList("startdate", "enddate");
    }

    /**
     * 判断当前应用是否为 基础组织 应用
     * @return boolean,true：当前应用为基础组织应用，false：当前应用为国家社保应用
     */
    private boolean isBaseService() {
        // The cast assumes the page was opened as a list; the base app is recognised only by the
        // check-right app id "sitbs".
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String appNumber = listShowParameter.getCheckRightAppId();
        return "sitbs".equals(appNumber);
    }

    /**
     * Returns the enabled period types the tree may show, limited by the user's country
     * permissions for period-type data maintenance.
     */
    private List<DynamicObject> getCurrentPermPeriodTypes() {
        QFilter filter = new QFilter("enable", "=", "1");

        // 获取数据维护-社保期间类型的国家权限
        Set<Long> countryIds = SITPermissionServiceHelper
            .getCountrySetByPermItem(
                AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId()),
                "sitbs_sinsurperiodtype", "47150e89000000ac"
            );

        Long countryId;
        // In a country app with a known country, the set shrinks to that country alone if
        // permitted, or to nothing otherwise; with permitted {3, 7}, country 7 gives {7} and
        // country 9 gives an empty set.
        if (!isBaseService() && (countryId = SInsuranceCommonService.getCountryIdByAppId(this.getView().getFormShowParameter().getAppId())) != null) {
            // 若从国家社保应用进入，且存在当前应用的国家ID，则只保留该国家（需有该国家的权限）
            Set<Long> tmpCountryIds = new HashSet<>(1);
            if (countryIds == null || countryIds.contains(countryId)) {
                tmpCountryIds.add(countryId);
            }
            countryIds = tmpCountryIds;
        }

        // 若countryIds为null，则不按国家过滤，返回所有启用的社保期间类型
        if (countryIds != null) {
            filter.and("country.id", "in", countryIds);
        }
        // Only the fields that the tree builders read are queried.
        return SocInsurancePeriodHelper.queryPeriodTypeDys("id,number,name,country.id,country.name,issyspreset", filter);
    }

    /**
     * 刷新列表的数据权限及字段权限
     */
    public void updateCurrView() {
        BillList billList = this.getView().getControl("billlistap");
        // Without the list control "billlistap" nothing is applied.
        if (billList != null) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            AbstractListView list = (AbstractListView) this.getView();
            ITimeService timeService = this.getModel().getService(ITimeService.class);
            IUserService userService = this.getModel().getService(IUserService.class);
            // The user id from the request context is parsed as a long for the permission service
            // calls.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            String entityNumber = list.getListModel().getDataEntityType().getName();
            String bizAppId = ShowFormHelper.getBizAppId(list.getFormShowParameter());
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);

            // 特殊数据权限
            billList.setSpecialDataPermQFilter(PermissionFilterUtil.getSpecialDataPermissionFilter(bizAppId, entityNumber, "view", timeService, userService));
            HashMap<String, Object> customParams = new HashMap<>();
            // The lookup flag is passed to the data permission query as a custom parameter.
            customParams.put("isLookUp", listShowParameter.isLookUp());
            // 普通数据权限
            billList.setDataPermQFilters(Collections.singletonList(permissionService.getDataPermWithOrg(userId, bizAppId, entityNumber, customParams)));
            FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, bizAppId, entityNumber);
            // Field control rules are applied only when the permission service returns some.
            if (fieldControlRules != null) {
                billList.setFieldControlRules(fieldControlRules);
            }
        }
    }
}
