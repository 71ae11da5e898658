/*
 * Builds a two-level tree of tax period types and keeps the list beside it in step with the
 * selected node. Under a hidden root "100000" sit country nodes with ids ending in "_1" and,
 * beneath them, period type nodes with ids ending in "_2", loaded from system-preset
 * "sitbs_taxperiodprg" rows limited to the countries the user may see. Clicking a node filters the
 * "sitbs_taxperiod" list by country or by period type, and the toolbar and operation handlers use
 * the same suffix to decide whether an action applies. Deletion is a chain: checks, a mutex lock,
 * a confirm dialog, then confirmCallBack, which deletes and releases the lock using the id left in
 * the page cache under "delid". The wrapped list data provider fills the checkResult field with
 * reference results for each page, and packageData reads that field to mark the "refstatus"
 * column.
 */
package kd.sit.sitbs.formplugin.web.period;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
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
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbs.business.multiview.GetAppInfoService;
import kd.sit.sitbs.business.taxperiod.TaxPeriodHelper;

/**
 * 个税期间类型树形列表插件
 */

public class TaxPeriodTreeListPlugin extends StandardTreeListPlugin {

    private static final Log LOGGER = LogFactory.getLog(TaxPeriodTreeListPlugin.class);

    /**
     * 引用关系值
     */
    private Map<Object, BaseDataCheckRefrenceResult> checkResult;

    /**
     * Keys of the tree toolbar buttons; each is a case in treeToolbarClick and
     * checkPermAndDoAction and a key into PERMISSIONMAP.
     */
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_MODIFY = "btnedit";
    private static final String BTN_DEL = "btndel";

    /**
     * Suffix of a country node id, e.g. country 1001 becomes "1001_1"; checkSecondNode, delAction,
     * editAction, addGroupNode and buildTreeListFilter all test node ids against the two suffixes.
     */
    private static final String FIRST_LEVEL_SUFFIX = "_1";

    /**
     * Suffix of a period type node id, e.g. period type 2001 becomes "2001_2"; only such nodes
     * pass checkSecondNode.
     */
    private static final String SECOND_LEVEL_SUFFIX = "_2";

    /**
     * Node ids are split on this separator, and the part before it is the record id, e.g. "2001_2"
     * gives "2001".
     */
    private static final String SPLITTER = "_";
    /**
     * 绑定权限项
     */
    private static final HashMap<String, String> PERMISSIONMAP = new HashMap<>(3);

    /**
     * 页面控件
     */
    private static final String TREE_PANEL = "splitcontainerap";

    static {
        // Maps each toolbar button key to the permission item that checkPermAndDoAction passes to
        // SITPermissionServiceHelper.hasPerm; a key not put here would yield a null permission
        // item.
        PERMISSIONMAP.put(BTN_NEW, "47156aff000000ac");
        PERMISSIONMAP.put(BTN_MODIFY, "4715a0df000000ac");
        PERMISSIONMAP.put(BTN_DEL, "4715e1f1000000ac");
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Runs after the standard search handling, so the reselection below is applied on top of
        // whatever the framework did for the search.
        super.filterContainerAfterSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> fastFilters = filterValues.get("fastfilter");
        // Only when the search carries no fast filter is the tree moved back to the system-preset
        // period type.
        if (CollectionUtils.isEmpty(fastFilters)) {
            TreeView treeView = getView().getControl("treeview");
            if (Objects.nonNull(treeView)) {
                DynamicObject presetPeriodPrg =
                        new HRBaseServiceHelper("sitbs_taxperiodprg")
                                .queryOne("id,name,country.id", new QFilter[]{
                                        new QFilter("issyspreset", "=", '1')
                                });

                // Node ids are rebuilt in the same format the tree builders use, e.g. preset type
                // 2001 in country 1001 gives parent "1001_1" and node "2001_2", so they name an
                // existing node.
                String parentNodeId = presetPeriodPrg.getLong("country.id") + FIRST_LEVEL_SUFFIX;
                String nodeId = presetPeriodPrg.getString("id") + SECOND_LEVEL_SUFFIX;
                TreeNode treeNode = new TreeNode(parentNodeId, nodeId, presetPeriodPrg.getString("name"));
                // 选中
                treeView.focusNode(treeNode);
                // The node is clicked as well as focused, so the selection acts as a click on that
                // node and not just a highlight.
                treeView.treeNodeClick(parentNodeId, nodeId);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 检索框提示
        LocaleString localeString = ResManager.getLocaleString("请输入个税期间类型", "TaxPeriodTreeListPlugin_15", "sit-sitbs-formplugin");
        // The search box's empty tip is set through a metadata update before binding, so the
        // localized text is in place when the control first shows.
        Map<String, Object> searchApCtrl = Maps.newHashMapWithExpectedSize(1);
        searchApCtrl.put("emptytip", localeString);
        this.getView().updateControlMetadata("searchap", searchApCtrl);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Only a list show parameter carries the permission app id and the lookup flag read here;
        // other show parameters leave the panel alone.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            String appNumber = listShowParameter.getCheckRightAppId();
            // In lookup mode the layout is left untouched even for the "itc" app.
            if (listShowParameter.isLookUp()) {
                return;
            }
            // For the "itc" app the left tree panel is hidden, leaving only the list.
            if ("itc".equals(appNumber)) {
                SplitContainer splitc = this.getControl(TREE_PANEL);
                // 隐藏左侧面板
                splitc.hidePanel(SplitDirection.left, true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The tree model keeps string node ids such as "2001_2"; an empty or null id means no node
        // is current.
        String currentNodeIdStr = (String) this.getTreeModel().getCurrentNodeId();
        switch (operateKey) {
            // Batch generation needs a period type node: no node clears the tree and cancels; a
            // period type node opens the generate form and lets the operation continue; a country
            // node falls through to the cancel below after checkSecondNode has shown its tip.
            case "batchgenerate":
                if (Strings.isNullOrEmpty(currentNodeIdStr)) {
                    nullCurNodeAction(args);
                    return;
                } else if (checkSecondNode(currentNodeIdStr)) {
                    this.showBatchGenerateForm();
                    return;
                }
                args.setCancel(true);
                break;
            // Adding follows the same node rules as batch generation; on a period type node the
            // node id is left in the page cache under "currentNodeId" and the operation goes
            // ahead.
            case "new":
                if (Strings.isNullOrEmpty(currentNodeIdStr)) {
                    nullCurNodeAction(args);
                    return;
                } else if (checkSecondNode(currentNodeIdStr)) {
                    this.getView().getPageCache().put("currentNodeId", currentNodeIdStr);
                    return;
                }
                args.setCancel(true);
                break;
            case "refresh":
                if (!Strings.isNullOrEmpty(currentNodeIdStr)) {
                    // The standard refresh is replaced by this class's refreshNode, which rebuilds
                    // the whole tree and refocuses the current node.
                    args.setCancel(true);
                    refreshNode(new RefreshNodeEvent(this, currentNodeIdStr));
                    return;
                }
                // With no current node the refresh is cancelled and nothing is rebuilt.
                args.setCancel(true);
            default:
                break;
        }
    }

    /**
     * 当前节点为空时调用，清空节点树，并提示。
     *
     * @param args
     */
    private void nullCurNodeAction(BeforeDoOperationEventArgs args) {
        // The operation is cancelled in every case, and the tree view is emptied before the tip
        // about no operable data in the permitted countries is shown.
        TreeView treeView = getView().getControl("treeview");
        treeView.deleteAllNodes();
        args.setCancel(true);
        this.getView().showTipNotification(
                ResManager.loadKDString("用户权限范围内的国家/地区下无可操作数据。",
                        "TaxPeriodTreeListPlugin_16",
                        "sit-sitbs-formplugin"));
    }

    /**
     * 校验当前期间类型只能对二级进行操作，如果不是二级节点，提示。
     */
    private boolean checkSecondNode(String currentNodeIdStr) {
        // Only ids ending in "_2" pass; a country id such as "1001_1" or the root id "100000"
        // shows the tip and returns false.
        if (!currentNodeIdStr.endsWith(SECOND_LEVEL_SUFFIX)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一个期间类型。",
                            "TaxPeriodTreeListPlugin_11",
                            "sit-sitbs-formplugin")
            );
            return false;
        }
        return true;
    }

    @Override
    public void initializeTree(EventObject event) {
        // The standard tree setup is replaced, so the tree holds only what loadChildNode builds.
        this.initTree();
    }

    @Override
    public void initTreeToolbar(EventObject event) {
        super.initTreeToolbar(event);
        // After the standard toolbar setup the new and delete buttons are hidden; the edit button
        // is not touched here.
        this.getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_DEL);
    }

    /**
     * 初始化树
     */
    private void initTree() {
        // The root goes into the model before loadChildNode runs, because buildFirstLevelTreeNodes
        // attaches country nodes to the model root's id.
        TreeNode root = initTreeNode();
        this.getTreeModel().setRoot(root);
        // 根节点不展示
        this.getTreeModel().setRootVisable(false);
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addNode(root);
        this.loadChildNode();
    }

    /**
     * 创建根节点
     */
    protected TreeNode initTreeNode() {
        TreeNode root = new TreeNode();
        // "100000" is the root id other methods compare against: country nodes take it as parent,
        // treeToolbarClick refuses it and search uses it as its not-found marker.
        root.setId("100000");
        root.setText(ResManager.loadKDString("个税期间根节点", "TaxPeriodTreeListPlugin_0", "sit-sitbs-formplugin"));
        root.setData("");
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    /**
     * 加载子节点
     * 树表
     * 结构应该是：
     *      个税期间根节点
     *       1. 国家/地区（节点id：国家id_1）
     *          1. 期间类别（节点id：期间类别id_2）
     */
    protected void loadChildNode() {

        // The country set is resolved for the app taken from the show parameter and the given
        // permission item; a null set adds no country restriction, so every preset period type is
        // loaded.
        String appId = HRPermUtil.getAppIdFromShowParam(getView().getFormShowParameter());
        Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId,
                "sitbs_taxperiodprg", "47150e89000000ac");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxperiodprg");
        // Only system-preset period types (issyspreset = '1') become tree nodes.
        QFilter filter = new QFilter("issyspreset", "=", '1');
        if (Objects.nonNull(countryIds)) {
            filter.and("country.id", "in", countryIds);
        }
        // One query feeds both levels, so a country appears only if it has at least one preset
        // period type in the result.
        DynamicObject[] taxPeriodTypes =
                serviceHelper.query("id,number,name,country",
                        new QFilter[]{filter});
        // 构建一级节点 -> 国家/地区
        this.buildFirstLevelTreeNodes(taxPeriodTypes);
        // 构建二级节点 -> 个税期间类型
        this.buildSecondLevelTreeNodes(taxPeriodTypes);
    }

    /**
     * 构建一级节点
     */
    private void buildFirstLevelTreeNodes(DynamicObject[] taxPeriodTypes) {
        // Countries go into a TreeMap keyed by country id, which drops duplicates (the merge keeps
        // the first name) and sorts by id; rows in countries 1002, 1001, 1002 give nodes "1001_1"
        // then "1002_1".
        TreeView treeView = this.getView().getControl("treeview");
        ITreeModel treeModel = this.getTreeModel();
        // 将taxPeriodTypes中的国家/地区放入到key中，排序
        TreeMap<Long, String> countries =
                Arrays.stream(taxPeriodTypes).collect(
                        Collectors.toMap(dy -> dy.getLong("country.id"),
                                dy -> dy.getString("country.name"),
                                (k1, k2) -> k1,
                                TreeMap::new)
                );

        List<TreeNode> treeNodes = new ArrayList<>(countries.size());
        // Each country node hangs under the root id "100000" and is opened so its period types
        // show.
        for (Map.Entry<Long, String> country : countries.entrySet()) {
            // 一级节点ID为国家/地区id_1
            TreeNode treeNode = new TreeNode("100000",
                    country.getKey() + FIRST_LEVEL_SUFFIX,
                    country.getValue()
            );
            treeNode.setIsOpened(true);
            treeNodes.add(treeNode);
        }

        // The nodes are added to the tree model, which later lookups such as getRoot().getTreeNode
        // search, and to the tree view that displays them.
        treeModel.addNodes(treeModel.getRoot().getId(), treeNodes);
        treeView.addNodes(treeNodes);
    }

    /**
     * 构建二级节点
     */
    private void buildSecondLevelTreeNodes(DynamicObject[] taxPeriodTypes) {
        TreeView treeView = this.getView().getControl("treeview");
        ITreeModel treeModel = this.getTreeModel();
        // These hold the first row's node id and node, which become the default selection when no
        // other rule applies.
        String nodeId = null;
        TreeNode focusNode = null;
        // Rows are attached in query order to their country node "countryId_1", which relies on
        // buildFirstLevelTreeNodes having added that node first.
        for (DynamicObject taxPeriodType : taxPeriodTypes) {
            // 父级节点ID为国家/地区ID_1
            long countryId = taxPeriodType.getLong("country.id");
            TreeNode treeNode =
                    new TreeNode(countryId + FIRST_LEVEL_SUFFIX,
                            taxPeriodType.getString("id") + SECOND_LEVEL_SUFFIX,
                            taxPeriodType.getString("name"));
            treeModel.addNode(countryId + FIRST_LEVEL_SUFFIX, treeNode);
            treeView.addNode(treeNode);
            // Both are set on the first row only and never changed afterwards.
            if (Strings.isNullOrEmpty(nodeId)) {
                nodeId = taxPeriodType.getString("id") + SECOND_LEVEL_SUFFIX;
            }
            if (Objects.isNull(focusNode)) {
                focusNode = treeNode;
            }
        }


        // If a node is already current and the app is "itc", the preset period type becomes
        // current, e.g. "2001_2"; otherwise the first row is made current and focused. With no
        // rows and no earlier node, nothing changes.
        String currentNodeIdStr = (String) treeModel.getCurrentNodeId();
        String appNumber = this.getView().getFormShowParameter().getCheckRightAppId();
        if (!Strings.isNullOrEmpty(currentNodeIdStr) && "itc".equals(appNumber)) {
            // 预置期间类型为默认当前节点
            String presetPrgId = queryPresetPrgId();
            this.getTreeModel().setCurrentNodeId(presetPrgId + SECOND_LEVEL_SUFFIX);
        } else if (!Strings.isNullOrEmpty(nodeId)) {
            this.getTreeModel().setCurrentNodeId(nodeId);
            treeView.focusNode(focusNode);
        }
    }

    /**
     * 查询预置期间类型
     */
    private String queryPresetPrgId() {
        // Uses the same issyspreset filter as loadChildNode and filterContainerAfterSearchClick,
        // and returns the id of the row queryOne yields.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxperiodprg");
        QFilter filter = new QFilter("issyspreset", "=", '1');
        DynamicObject taxPeriodPrg =
                serviceHelper.queryOne("id", new QFilter[]{filter});
        return taxPeriodPrg.getString("id");
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
        // 节点id切割，获取筛选条件
        TreeNode root = this.getTreeModel().getRoot();
        // The event node id is the tree id of the clicked node, e.g. "2001_2", "1001_1" or the
        // root "100000".
        String currNodeIdStr = (String) event.getNodeId();
        // The node id is split on "_" and its first part is the period type id ("1001_2" filters
        // taxperiodprg.id = 1001) or, on a country node, the country id. A part that is not
        // numeric makes Long.valueOf throw NumberFormatException.
        String[] currentNodeIds = currNodeIdStr.split(SPLITTER);
        // A country node such as "1001_1" filters taxperiodprg.country.id = 1001. The root id
        // "100000" parses as well, so the filter is built before the root check below.
        QFilter qFilter = new QFilter(currNodeIdStr.endsWith(FIRST_LEVEL_SUFFIX) ? "taxperiodprg.country.id" : "taxperiodprg.id", "=", Long.valueOf(currentNodeIds[0]));
        // 添加List列表的默认过滤条件
        // The hidden root adds no filter, so it shows every period.
        if (!root.getId().equals(currNodeIdStr)) {
            // Adding the filter only for non-root nodes leaves the full list when the hidden root
            // is the node.
            event.addQFilter(qFilter);
        }
        // The event is cancelled, so the standard tree list filter is not used and only the filter
        // added above limits the list.
        event.setCancel(true);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Every list query keeps only periods whose period type is enabled, and this applies on
        // top of the tree node filter.
        QFilter listFilter = new QFilter("taxperiodprg.enable", "=",
                YesOrNoEnum.YES.getCode());
        String appNumber = this.getView().getFormShowParameter().getCheckRightAppId();
        // When the app number maps to a country in "sitbs_appcountryrel", the list is also limited
        // to that country; an empty app number or an empty mapping adds nothing.
        if (StringUtils.isNotEmpty(appNumber)) {
            String countryId = GetAppInfoService.getInstance().getCountryId(appNumber, "sitbs_appcountryrel");
            if (StringUtils.isNotEmpty(countryId)) {
                listFilter.and("taxperiodprg.country.id", "=", Long.valueOf(countryId));
            }
        }
        event.addCustomQFilter(listFilter);
    }

    @Override
    public void treeToolbarClick(EventObject event) {
        // With no current node the click does nothing at all; on the root a tip asks the user to
        // pick a node first.
        ITreeModel treeModel = getTreeModel();
        String currentNodeIdStr = (String) treeModel.getCurrentNodeId();
        if (Strings.isNullOrEmpty(currentNodeIdStr)) {
            return;
        }
        if ("100000".equals(currentNodeIdStr)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择一个节点。",
                            "TaxPeriodTreeListPlugin_1",
                            "sit-sitbs-formplugin"));
            return;
        }
        // The clicked button's key picks the message shown if permission is missing, and the
        // action runs in checkPermAndDoAction.
        Control ctl = (Control) event.getSource();
        String opKey = ctl.getKey();
        switch (opKey) {
            // 新增期间类型
            case BTN_NEW:
                String msg = ResManager.loadKDString("无新增操作权限，请联系管理员。",
                        "TaxPeriodTreeListPlugin_2",
                        "sit-sitbs-formplugin");
                checkPermAndDoAction(event, opKey, msg, currentNodeIdStr);
                break;
            // 编辑期间类型
            case BTN_MODIFY:
                msg = ResManager.loadKDString("无修改操作权限，请联系管理员。",
                        "TaxPeriodTreeListPlugin_3",
                        "sit-sitbs-formplugin");
                checkPermAndDoAction(event, opKey, msg, currentNodeIdStr);
                break;
            // 删除期间类型
            case BTN_DEL:
                msg = ResManager.loadKDString("无删除操作权限，请联系管理员。",
                        "TaxPeriodTreeListPlugin_4", "sit-sitbs-formplugin");
                checkPermAndDoAction(event, opKey, msg, currentNodeIdStr);
                break;
            default:
                break;
        }
    }

    /**
     * 校验对应操作权限
     *
     * @param event 事件
     * @param opKey 操作
     * @param msg   消息
     */
    private void checkPermAndDoAction(EventObject event, String opKey, String msg, String currentNodeIdStr) {
        // The permission item comes from PERMISSIONMAP and is checked for the current user, whose
        // id is parsed from the request context, against app "sitbs" and entity
        // "sitbs_taxperiodprg".
        String permItemId = PERMISSIONMAP.get(opKey);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean permFlag = SITPermissionServiceHelper.hasPerm(userId, "sitbs", "sitbs_taxperiodprg", permItemId);
        // On denial the event is treated as a BeforeClickEvent and cancelled, so the click goes no
        // further.
        if (!permFlag) {
            this.getView().showErrorNotification(msg);
            ((BeforeClickEvent) event).setCancel(true);
        } else {
            // With permission the same button key routes to add, edit or delete, each of which
            // checks the node level itself.
            switch (opKey) {
                // 新增期间类型
                case BTN_NEW:
                    addGroupNode(currentNodeIdStr);
                    break;
                // 编辑期间类型
                case BTN_MODIFY:
                    editAction(currentNodeIdStr);
                    break;
                // 删除期间类型
                case BTN_DEL:
                    delAction(currentNodeIdStr);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 删除期间类型
     */
    private void delAction(String currentNodeIdStr) {
        // 如果是一级节点(国家/地区)，不允许删除
        if (currentNodeIdStr.endsWith(FIRST_LEVEL_SUFFIX)) {
            // Country nodes cannot be deleted; only period type nodes go on.
            this.getView().showTipNotification(
                    ResManager.loadKDString("不允许删除一级节点。",
                            "TaxPeriodTreeListPlugin_12",
                            "sit-sitbs-formplugin")
            );
            return;
        }
        // "2001_2" gives "2001", the id used for the record lookup, the lock and the page cache.
        String currentNodeId = currentNodeIdStr.split(SPLITTER)[0];

        // 获取期间类型DY，如果是预置数据，不允许删除
        DynamicObject taxPeriodTypeDy = getTaxPeriodType(Long.parseLong(currentNodeId));

        // A missing or preset record stops here before any lock is taken, so these exits need no
        // release.
        if (Objects.nonNull(taxPeriodTypeDy)) {
            boolean issyspreset = taxPeriodTypeDy.getBoolean("issyspreset");
            if (issyspreset) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("预置数据不允许删除。",
                                "TaxPeriodTreeListPlugin_7",
                                "sit-sitbs-formplugin"));
                return;
            }
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("期间类型不存在，请确认。",
                            "TaxPeriodTreeListPlugin_8",
                            "sit-sitbs-formplugin"));
            return;
        }

        // 获取排他锁
        BaseResult<MutexLockInfo> require = MutexServiceHelper.require("sitbs_taxperiodprg", currentNodeId,
                "modify");
        // The lock is keyed by entity, record id and "modify". After it is taken every exit must
        // release it: the reference check below does so at once, and otherwise it stays held
        // across the confirm dialog until confirmCallBack releases it.
        if (!require.isSuccess()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("其他用户正在编辑该记录，请稍后再试。",
                            "TaxItemTreeListPlugin_17",
                            "sit-sitbs-formplugin")
            );
            return;
        }

        // 查询期间类型是否被个税期间引用
        int taxPeriodCount = getTaxPeriodCount(Long.parseLong(currentNodeId));
        // Any "sitbs_taxperiod" row that points to this period type blocks deletion, and the name
        // is shown in the error.
        if (taxPeriodCount > 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("期间类型“{0}”被个税期间引用，不允许删除。",
                            "TaxPeriodTreeListPlugin_9",
                            "sit-sitbs-formplugin",
                            taxPeriodTypeDy.getString("name"))
            );
            MutexServiceHelper.release("sitbs_taxperiodprg", currentNodeId, "modify");
            return;
        }
        // 提示
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
        // The dialog reports back to confirmCallBack under the id "group_bar_del".
        String msg = ResManager.loadKDString(
                "删除选中的个税期间类型后将无法恢复，您确认删除个税期间类型“{0}”？",
                "TaxPeriodTreeListPlugin_10",
                "sit-sitbs-formplugin", taxPeriodTypeDy.getString("name"));
        // 将id放入页面缓存中
        getView().getPageCache().put("delid", currentNodeId);
        // The id is cached under "delid" before the dialog opens, because the answer comes back in
        // confirmCallBack, which reads it from the page cache.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * 获取期间引用个数
     *
     * @param taxPeriodTypeId 期间类型ID
     */
    private int getTaxPeriodCount(long taxPeriodTypeId) {
        // Counts periods whose taxperiodprg is the given type; delAction treats any count above
        // zero as referenced.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxperiod");
        QFilter filter = new QFilter("taxperiodprg.id", "=", taxPeriodTypeId);
        return helper.count(helper.getEntityName(), new QFilter[]{filter});
    }

    /**
     * 根据ID获取期间类型
     *
     * @param taxPeriodTypeId 期间类型ID
     */
    private DynamicObject getTaxPeriodType(long taxPeriodTypeId) {
        // Returns null when no record has this id, which delAction reports as a missing period
        // type.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxperiodprg");
        QFilter filter = new QFilter("id", "=", taxPeriodTypeId);
        return helper.queryOne("id,number,name,issyspreset", new QFilter[]{filter});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Reads "delid" and removes it at once so it is used only once; the record is deleted only
        // on Yes, and the lock from delAction is released on both branches.
        switch (event.getCallBackId()) {
            case "group_bar_del":
                String currentNodeId = getView().getPageCache().get("delid");
                getView().getPageCache().remove("delid");
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    doDel(Long.parseLong(currentNodeId));
                    MutexServiceHelper.release("sitbs_taxperiodprg", currentNodeId, "modify");
                } else {
                    MutexServiceHelper.release("sitbs_taxperiodprg", currentNodeId, "modify");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除
     *
     * @param taxPeriodTypeId 期间类型ID
     */
    private void doDel(long taxPeriodTypeId) {
        // Deletes a single "sitbs_taxperiodprg" record by id; the tree is not refreshed here.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxperiodprg");
        helper.deleteOne(taxPeriodTypeId);
    }

    /**
     * 编辑分组
     */
    private void editAction(String currentNodeIdStr) {
        // 如果是一级节点(国家/地区)，不允许编辑
        if (currentNodeIdStr.endsWith(FIRST_LEVEL_SUFFIX)) {
            // Country nodes cannot be edited, since they are not period type records.
            this.getView().showTipNotification(ResManager.loadKDString("不允许编辑一级节点。",
                    "TaxPeriodTreeListPlugin_5", "sit-sitbs-formplugin"));
            return;
        }
        // Opens the period type form in edit mode in a new main tab, with the record id taken from
        // the node id, e.g. "2001_2" gives pk "2001".
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("sitbs_taxperiodprg");
        baseShowParameter.setPkId(currentNodeIdStr.split(SPLITTER)[0]);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        // The "group_bar_edit" callback makes closedCallBack rebuild the tree and refocus the
        // edited node when the form returns a map.
        CloseCallBack callBack = new CloseCallBack(this, "group_bar_edit");
        baseShowParameter.setCloseCallBack(callBack);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setBillStatus(BillOperationStatus.SUBMIT);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 添加分组
     *
     * @param currentNodeIdStr
     */
    private void addGroupNode(String currentNodeIdStr) {
        // 如果是二级节点，不允许添加
        if (currentNodeIdStr.endsWith(SECOND_LEVEL_SUFFIX)) {
            // New period types can only be created under a country node, never under a period type
            // node.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不允许在期间类型下创建子类别。",
                            "TaxPeriodTreeListPlugin_13",
                            "sit-sitbs-formplugin")
            );
            return;
        }
        // For the checked country, a second enabled monthly period type is refused before the form
        // opens.
        if (checkPeriodPrgRepeat(currentNodeIdStr)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("已存在频度为“月”的期间类型，不允许再新增。",
                            "TaxPeriodTreeListPlugin_14",
                            "sit-sitbs-formplugin")
            );
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("sitbs_taxperiodprg");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        // 选中节点ID中的国家/地区id作为参数，带到新增界面
        baseShowParameter.setCustomParam("countryId", currentNodeIdStr.split(SPLITTER)[0]);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 校验国家/地区1000001下是否已存在启用的月度期间类型
     *
     * @return
     */
    private boolean checkPeriodPrgRepeat(String currentNodeIdStr) {
        // 去掉后缀"_1"
        Long countryId = (Long) BaseDataConverter.convert(currentNodeIdStr.substring(0, currentNodeIdStr.length() - 2), Long.class);
        // The country id comes from dropping the last two characters of the node id, e.g. "1001_1"
        // gives 1001. Only country id 1000001 is checked; every other id returns false.
        if (1000001L == countryId) {
            HRBaseServiceHelper prgHelper = new HRBaseServiceHelper("sitbs_taxperiodprg");
            QFilter filter = new QFilter("country.id", "=", countryId);
            filter.and("calfrequency.type", "=", "MONTH");
            filter.and("enable", "=", YesOrNoEnum.YES.getCode());
            // Any enabled period type with calculation frequency "MONTH" in that country makes the
            // check return true.
            DynamicObject periodPrg = prgHelper.queryOne("calfrequency.type,country.id", filter);
            return periodPrg != null;
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both the add and the edit close ids refresh the tree and then focus the node named in
        // the returned data.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "group_bar_add":
            case "group_bar_edit":
                Object data = closedCallBackEvent.getReturnData();
                // Returned data that is not a HashMap, including null when the form closes without
                // returning any, leaves the tree unchanged.
                if (!(data instanceof HashMap)) {
                    return;
                }
                // 刷新
                this.refreshTree();
                Map<String, Object> returnData = (HashMap<String, Object>) data;
                // 选中返回的节点
                focusNodeBySearchName((String) returnData.get("name"));
                break;
            default:
                break;
        }
    }

    /**
     * 刷新树
     */
    private void refreshTree() {
        // Refreshing the root in both the model and the view reloads every level of the tree.
        ITreeListView treeListView = ((IListView) this.getView()).getTreeListView();
        String rootId = treeListView.getTreeModel().getRoot().getId();
        treeListView.getTreeModel().refreshNode(rootId);
        treeListView.refreshTreeNode(rootId);
    }

    /**
     * 节点搜索
     *
     * @param name 节点文本
     */
    private void focusNodeBySearchName(String name) {
        // The "#s#" marker makes search take the exact-name path instead of the standard search,
        // e.g. name "Monthly" becomes "Monthly#s#".
        SearchEnterEvent searchEnterEvent = new SearchEnterEvent(this, name + "#s#");
        this.search(searchEnterEvent);
    }

    /**
     * 树节点搜索
     *
     * @param evt 搜索事件参数
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Text without the marker goes to the standard search; only marked text is handled here.
        String searchText = evt.getText();
        if (!searchText.endsWith("#s#")) {
            super.search(evt);
            return;
        }
        // Removes the three-character marker to get back the plain node name.
        searchText = searchText.substring(0, searchText.length() - 3);
        TreeNode rootNode = getTreeModel().getRoot();
        List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes,
                16);
        // A fresh root node is the not-found sentinel; only a node whose text equals the name
        // exactly replaces it, and if several match the last one wins.
        TreeNode targetNode = initTreeNode();
        for (TreeNode treeNode : treeNodes) {
            if (searchText.equals(treeNode.getText())) {
                targetNode = treeNode;
            }
        }
        // No exact match leaves the sentinel's id "100000", so nothing is focused.
        if (targetNode.getId().equals("100000")) {
            return;
        }

        TreeView treeView = getTreeListView().getTreeView();
        focusNode(treeView, rootNode, targetNode);
    }

    /**
     * 树节点搜索 聚焦
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // Parents are expanded first, then the parent is shown, and the node is focused and
        // clicked so the list follows the found node.
        expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);// 聚焦节点
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 逐级展开节点的所有父节点
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // The recursive call comes before expand, so ancestors open from the top down. For
        // "2001_2" under "1001_1" under the root, the root is expanded before "1001_1". A node
        // whose parent is the root, or whose parent is not found, is refreshed with updateNode.
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode pnode = rootNode.getTreeNode(parentid, 20);
            if (pnode != null) {
                expandParents(treeView, rootNode, pnode);
                treeView.expand(parentid);
                if (pnode == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            // 根节点
            treeView.updateNode(node);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent event) {
        // After the standard refresh the view is emptied and the tree rebuilt from a fresh query,
        // so the root below is the one just built.
        super.refreshNode(event);
        TreeView treeView = this.getView().getControl("treeview");
        // 清空节点
        treeView.deleteAllNodes();
        // 加载节点树
        this.initTree();
        TreeNode root = getTreeModel().getRoot();
        // 事件中的nodeId格式应该为 国家/地区ID_1 或者 期间类型ID_2，
        // 这边做一下容错处理
        String currNodeId = (String) event.getNodeId();
        // The event's node is looked up in the rebuilt tree, and its children, if any, are handed
        // back as the event's child nodes.
        TreeNode currNode = root.getTreeNode(currNodeId, 10);
        if (currNode != null && currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            event.setChildNodes(currNode.getChildren());
        }

        // 根节点不展示
        treeView.setRootVisible(false);
        // 设置当前聚焦节点
        this.getTreeModel().setCurrentNodeId(event.getNodeId());
        // initTree has already picked a default current node in buildSecondLevelTreeNodes; the
        // event's node id overrides it so the refresh keeps the user's node. The click only
        // happens when that node still exists.
        treeView.focusNode(currNode);
        if (Objects.nonNull(currNode)) {
            treeView.treeNodeClick(currNode.getParentid(), currNodeId);
        }
    }

    /**
     * 取列表数据时查询引用关系
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the list data provider so each fetched page also gets its reference check, stored
        // in checkResult for packageData.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startIndex, int endIndex) {
                DynamicObjectCollection collection = super.getData(startIndex, endIndex);
                List<String> pkIds = collection.stream()
                        .map(dy -> String.valueOf(dy.getPkValue()))
                        .collect(Collectors.toList());
                // An empty page runs no check and leaves checkResult as the previous page set it.
                if (!pkIds.isEmpty()) {
                    // The entity type is resolved from the first pk on the page, and every pk on
                    // the page is then checked against it.
                    BasedataEntityType basedataEntityType = TaxPeriodHelper.getBaseDataEntityType("sitbs_taxperiod", pkIds.get(0));
                    checkResult = TaxPeriodHelper.baseDataCheckReference(basedataEntityType,
                            pkIds.toArray());
                }
                return collection;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        DynamicObject rowData = event.getRowData();
        ColumnDesc columnDesc = (ColumnDesc) event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only the "refstatus" column changes: a row whose id is a key in checkResult is shown as
        // "1", and other rows keep the value set by the default packaging.
        if ("refstatus".equals(fieldKey)) {
            if (checkResult.containsKey(rowData.get("id"))) {
               event.setFormatValue("1");
            }
        }
    }

    /**
     * 打开期间批量生成
     */
    private void showBatchGenerateForm() {
        // The period type id comes from dropping the "_2" suffix, e.g. "2001_2" gives "2001";
        // beforeDoOperation calls this only after checkSecondNode has confirmed the suffix.
        String currentNodeIdStr = this.getTreeListView().getTreeModel().getCurrentNodeId().toString();
        // 期间类型id
        String periodPrgId = currentNodeIdStr.substring(0, currentNodeIdStr.length() - 2);
        // 期间覆盖提示内容
        List<Map<String, Date>> periodInfoList = this.getPeriodInfoList(periodPrgId);
        // The generate form opens as a modal with the period type id and the date maps of the
        // periods that already exist.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("sitbs_taxperiodgenerate");
        // 期间类型id
        parameters.setCustomParam("periodPrgId", periodPrgId);
        parameters.setCustomParam("taxPeriod", periodInfoList);
        this.getView().showForm(parameters);
    }

    /**
     * 根据期间类型ID获取期间Map集合
     *
     * @param periodPrgId 期间类型ID
     * @return 期间Map集合
     */
    private List<Map<String, Date>> getPeriodInfoList(String periodPrgId) {
        // Loads every period of the given type; with none, an empty list is passed on instead of
        // null.
        HRBaseServiceHelper periodHelper = new HRBaseServiceHelper("sitbs_taxperiod");
        QFilter filter = new QFilter("taxperiodprg.id", "=", Long.valueOf(periodPrgId));
        DynamicObject[] taxPeriods = periodHelper.query("id," +
                "startdate," +
                "enddate," +
                "perioddate," +
                "declarestartdate," +
                "declareenddate", new QFilter[]{filter});
        if (taxPeriods == null || taxPeriods.length == 0) {
            return Lists.newArrayList();
        }
        List<Map<String, Date>> result = new ArrayList<>(taxPeriods.length);
        List<String> dateFieldList = this.getDateFieldList();
        // Each period becomes one map holding only the fields from getDateFieldList, so a field
        // queried above but not listed there is not passed on.
        for (DynamicObject taxPeriod : taxPeriods) {
            Map<String, Date> map = new HashMap<>(16);
            dateFieldList.forEach(dateField -> {
                map.put(dateField, taxPeriod.getDate(dateField));
            });
            result.add(map);
        }
        return result;
    }

    /**
     * 获取日期类型的字段key集合
     *
     * @return 字段key集合
     */
    protected List<String> getDateFieldList() {
        // Subclasses can override this to change which date fields go into each period map.
        return Arrays.asList("startdate", "enddate", "declarestartdate", "declareenddate");
    }
}
