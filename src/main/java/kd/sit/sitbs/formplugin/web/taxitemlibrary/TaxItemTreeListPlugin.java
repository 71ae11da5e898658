/*
 * Drives the tree pane of the tax item list. It builds a hidden root holding a general node and
 * one node per country, places tax item categories beneath them, and filters the list to the
 * selected node's subtree. The toolbar's new, edit and delete buttons pass a permission check and
 * a country check before they open the category form modally or delete. A delete locks every
 * category in the subtree and asks for confirmation, after which confirmCallBack either deletes or
 * releases those locks. After a form closes or a delete finishes, the tree is rebuilt and a node
 * is found again by name through search with the #s# suffix. Apps ricc, hrdt and sitbs see every
 * country; other apps are limited to the country cached on the page.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbs.business.taxitemlibrary.TaxItemHelper;
import kd.sit.sitbs.business.taxitemlibrary.TaxLibraryHelper;
import kd.sit.sitbs.common.utils.TreeUtils;

/**
 * description: 个税项目类别树插件
 */
public class TaxItemTreeListPlugin extends StandardTreeListPlugin {
    /**
     * Depth passed to getTreeNode when looking a node up from the root. Nodes nested deeper than
     * this are not found by the lookups that use it.
     */
    private static final int CHILDREN_LEVEL = 10;
    /**
     * Callback id of the confirm box shown when the node to delete has sub-categories.
     * confirmCallBack handles it the same way as group_bar_del.
     */
    private static final String ISCONTINUEDEL = "isContinueDel";
    /**
     * Maps each toolbar button key to the permission item id that checkPermAndDoAction checks
     * against entity sitbs_taxitem. Its capacity of 3 matches the three buttons.
     */
    private static final HashMap<String, String> PERMISSIONMAP = new HashMap<>(3);
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_MODIFY = "btnedit";
    private static final String BTN_DEL = "btndel";

    /**
     * Fills PERMISSIONMAP once at class load. A button key with no entry here would pass null as
     * the permission item.
     */
    static
    {
        PERMISSIONMAP.put(BTN_NEW, "47156aff000000ac");
        PERMISSIONMAP.put(BTN_MODIFY, "4715a0df000000ac");
        PERMISSIONMAP.put(BTN_DEL, "4715e1f1000000ac");
    }

    @Override
    public void initializeTree(EventObject ex) {
        // The whole tree is built eagerly here; refreshNode calls initTree again instead of
        // loading a single level.
        initTree();
    }

    /**
     * description: 初始化树节点
     */
    private void initTree() {
        // Order matters: the root must be the model's root before the child loaders run, because
        // buildFirstLevelTreeNodes attaches country nodes under getRoot().getId(). The root stays
        // hidden, so the general and country nodes show as the top level.
        TreeNode root = initTreeNode();

        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        getTreeModel().setRootVisable(Boolean.FALSE);

        TreeView treeView = this.getView().getControl("treeview");
        treeView.addNode(root);

        loadChildNode();
    }

    private void loadChildNode() {
        // Country nodes and the general node 999 are created first because
        // buildSecondLevelTreeNodes attaches parentless categories to those ids.
        buildFirstLevelTreeNodes();

        buildSecondLevelTreeNodes();
    }

    private void buildSecondLevelTreeNodes() {
        TreeView treeView = this.getView().getControl("treeview");
        ITreeModel treeModel = this.getTreeModel();

        // The check-right app id decides scope: in ricc, hrdt or sitbs the filter stays null and
        // every category loads.
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        QFilter filter = null;
        // 云平台/人力云/个税总局维护环境不受当前应用国家影响
        if (!"ricc".equals(appId) &&
                !"hrdt".equals(appId)
                && !(HRStringUtils.equals("sitbs", appId))) {
            // Reads the country id that the page cached under countryid. The filter keeps
            // categories of that country or of country id 0.
            String currentAppRelCountryId = TaxLibraryHelper.getDataByPageCache(this.getView(), "countryid");
            if (!Strings.isNullOrEmpty(currentAppRelCountryId)) {
                filter = new QFilter("country.id", "in",
                        Arrays.asList(Long.parseLong(currentAppRelCountryId), 0));
            }
            else
            {
                // With no cached country, the filter 1 = 2 never matches, so no categories load
                // under the countries.
                filter = new QFilter("1", "=", 2);
            }
        }

        List<DynamicObject> secondLevelDatas = TaxItemHelper.getAllTaxItemTypes(filter);
        for (DynamicObject secondLevelData : secondLevelDatas) {
            // Placement rule: a category with a parent goes under that parent category; a
            // parentless one without a country goes under the general node 999; any other goes
            // under its country node. For example, a top-level category of country 1001 is added
            // with parent id 1001.
            String parentId = secondLevelData.getString("parent.id");
            // 个税项目类别
            if (null != parentId) {
                TreeNode treeNode = new TreeNode(parentId, secondLevelData.getString("id"),
                        secondLevelData.getString("name"));
                treeModel.addNode(parentId, treeNode);
                treeView.addNode(treeNode);
            } else {
                String countryId = secondLevelData.getString("country.id");
                if (null == countryId) {
                    TreeNode treeNode = new TreeNode("999", secondLevelData.getString("id"),
                            secondLevelData.getString("name"));
                    treeModel.addNode("999", treeNode);
                    treeView.addNode(treeNode);
                } else {
                    TreeNode treeNode = new TreeNode(countryId, secondLevelData.getString("id"),
                            secondLevelData.getString("name"));
                    treeModel.addNode(countryId, treeNode);
                    treeView.addNode(treeNode);
                }
            }
        }
    }

    private void buildFirstLevelTreeNodes() {
        TreeView treeView = this.getView().getControl("treeview");
        ITreeModel treeModel = this.getTreeModel();

        // Outside ricc, hrdt and sitbs, only countries whose app number is the current app or
        // sitbs are listed.
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        QFilter filter = null;
        // 云平台/人力云/个税总局维护环境不受当前应用国家影响
        if (!"ricc".equals(appId) &&
                !"hrdt".equals(appId)
                && !(HRStringUtils.equals("sitbs", appId))) {
            filter = new QFilter("app.number", "in",
                    Arrays.asList(appId, "sitbs"));
        }

        // Yields country id to country name. Each entry becomes a node whose id is the country id
        // as a string, so categories can be attached to it by country.id.
        Map<Long, String> firstLevelDatas = TaxItemHelper.getAllCountryData(filter);

        List<TreeNode> treeNodes = new ArrayList<>(firstLevelDatas.size());

        String countryName = ResManager.loadKDString("通用", "TaxItemTreeListPlugin_1",
                "sit-sitbs-formplugin");
        // The general node uses the fixed id 999 under root 100000. It is added before the country
        // nodes and holds categories that have neither a parent nor a country.
        TreeNode generalNode = new TreeNode("100000", "999", countryName);
        treeModel.addNode("100000", generalNode);
        treeView.addNode(generalNode);

        for (Map.Entry<Long, String> entry : firstLevelDatas.entrySet()) {
            TreeNode treeNode = new TreeNode("100000", String.valueOf(entry.getKey()),
                    entry.getValue());
            treeNodes.add(treeNode);
        }

        this.getTreeModel().addNodes(this.getTreeModel().getRoot().getId(), treeNodes);

        treeView.addNodes(treeNodes);
    }

    /**
     * Builds a detached node with the root id 100000 and empty data and parent id. search also
     * uses such a node as a "not found" marker, since its id is 100000.
     */
    private TreeNode initTreeNode() {
        TreeNode root = new TreeNode();
        root.setId("100000");
        root.setText(
                ResManager.loadKDString("个税项目根节点", "TaxItemTreeListPlugin_0", "sit-sitbs-formplugin"));
        root.setData("");
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    @Override
    public void refreshNode(RefreshNodeEvent ex) {
        // After the base handling, the tree is rebuilt from scratch rather than only the requested
        // node, so changes anywhere in the tree show up.
        super.refreshNode(ex);

        TreeView treeView = this.getView().getControl("treeview");
        treeView.deleteAllNodes();
        initTree();

        TreeNode root = this.getTreeModel().getRoot();
        String currNodeId = (String) ex.getNodeId();
        // Finds the requested node in the rebuilt tree. Its children are handed to the event only
        // when it has any.
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);

        if (currNode != null && currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            ex.setChildNodes(currNode.getChildren());
        }

        treeView.setRootVisible(false);

        // Resets the current node to the requested id so that toolbar actions and the list filter
        // keep working on the same node after the rebuild.
        getTreeModel().setCurrentNodeId(ex.getNodeId());
        treeView.focusNode(currNode);

        if (Objects.nonNull(currNode)) {
            // Simulates a click on the node, under its parent id, so the list is reloaded for it;
            // this happens only when the node still exists after the rebuild.
            treeView.treeNodeClick(currNode.getParentid(), currNodeId);
        }
    }

    /**
     * description: 构造树节点下的列表过滤条件
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent ex) {
        TreeNode root = getTreeModel().getRoot();

        String currNodeId = (String) ex.getNodeId();
        // Resolves the selected node, then limits the list to tax items whose category id is in
        // that node's subtree. For example, selecting a category with two sub-categories filters
        // on three ids.
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);

        // 获取当前节点及其所有子节点
        List<Long> childIds = TreeUtils.getSubNodes(currNode);

        QFilter qFilter = new QFilter("taxitemtype.id", "in", childIds);
        ex.addQFilter(qFilter);
        ex.setCancel(true);
    }

    @Override
    public void treeToolbarClick(EventObject ex) {
        ITreeModel treeModel = this.getTreeModel();

        // Without a current node the click is ignored. The hidden root 100000 is refused with a
        // tip because no action applies to it.
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        if (Strings.isNullOrEmpty(currentNodeId)) {
            return;
        }

        if ("100000".equals(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个节点。",
                    "TaxItemTreeListPlugin_16", "sit-sitbs-formplugin"));
            return;
        }

        // 获取操作标识
        Control ctl = (Control) ex.getSource();
        // The clicked control's key picks the button. Each branch only chooses the localized
        // no-permission message; the real dispatch happens in checkPermAndDoAction. Other keys are
        // ignored.
        String opKey = ctl.getKey();
        switch (opKey) {
            case BTN_NEW: {
                String msg = ResManager.loadKDString("无新增操作权限，请联系管理员。",
                        "TaxItemTreeListPlugin_13", "sit-sitbs-formplugin");
                checkPermAndDoAction(ex, opKey, msg, currentNodeId);
                break;
            }
            case BTN_MODIFY: {
                String msg = ResManager.loadKDString("无修改操作权限，请联系管理员。",
                        "TaxItemTreeListPlugin_14", "sit-sitbs-formplugin");
                checkPermAndDoAction(ex, opKey, msg, currentNodeId);
                break;
            }
            case BTN_DEL: {
                String msg = ResManager.loadKDString("无删除操作权限，请联系管理员。",
                        "TaxItemTreeListPlugin_15", "sit-sitbs-formplugin");
                checkPermAndDoAction(ex, opKey, msg, currentNodeId);
                break;
            }
            default:
                break;
        }
    }

    private void checkPermAndDoAction(EventObject ex, String opKey, String msg, String currentNodeId) {
        // Checks the current user's permission for the button's item within the current app and
        // entity sitbs_taxitem. On denial the click event is cancelled, so ex must be a
        // BeforeClickEvent in that case. On success the node must also pass validateNode before
        // new, edit or delete runs.
        String permItemId = PERMISSIONMAP.get(opKey);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        boolean permFlag = SITPermissionServiceHelper.hasPerm(userId, appId,
                "sitbs_taxitem", permItemId);
        if (!permFlag) {
            this.getView().showErrorNotification(msg);
            ((BeforeClickEvent) ex).setCancel(true);
        } else {
            if (validateNode(currentNodeId)) {
                switch (opKey) {
                    case BTN_NEW:
                        addGroupNode(currentNodeId);
                        break;
                    case BTN_MODIFY:
                        editAction(currentNodeId);
                        break;
                    case BTN_DEL:
                        delAction(currentNodeId);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean validateNode(String currentNodeId) {
        boolean valid = true;
        // Only apps other than ricc, hrdt and sitbs are limited; for those three every node
        // passes.
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // 云平台/人力云/个税总局维护环境不受当前应用国家影响
        if (!"ricc".equals(appId) &&
                !"hrdt".equals(appId) &&
                !(HRStringUtils.equals("sitbs", appId))) {
            // 获取当前操作节点项目类别所属的国家id
            String countryId;
            DynamicObject taxItemTypeDy =
                    TaxItemHelper.getTaxItemTypeDy(currentNodeId);
            // When no category record is found for the id, as with a country node, the id itself
            // is taken as the country id. Otherwise the category's country.id is used.
            if (null == taxItemTypeDy) {
                countryId = currentNodeId;
            } else {
                countryId = taxItemTypeDy.getString("country.id");
            }

            // 获取个税项目页面对应的国家Id
            String currentAppRelCountryId = TaxLibraryHelper.getDataByPageCache(this.getView(),
                    "countryid");

            // The node passes only if its country equals the page's cached country. Categories
            // under another country, or with no country, are refused with the "general category"
            // message.
            if (!HRStringUtils.equals(currentAppRelCountryId, countryId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("不允许新增、编辑或删除通用的个税项目类别。",
                        "TaxItemTreeListPlugin_11", "sit-sitbs-formplugin"));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * description: 删除树节点
     */
    private void delAction(String currentNodeId) {
        // Checks run in this order: blank id, preset record, first-level node, then tax items in
        // the subtree. The first failure shows a message and stops before any lock is taken.
        if (StringUtils.isBlank(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的节点。",
                    "TaxItemTreeListPlugin_3", "sit-sitbs-formplugin"));
            return;
        }

        // 判断预置标识
        if (isSysPreSetNode(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("预置数据无法删除。",
                    "TaxItemTreeListPlugin_9", "sit-sitbs-formplugin"));
            return;
        }

        // 若是一级节点提示
        if (isFirstLevelNode(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除一级节点。",
                    "TaxItemTreeListPlugin_4", "sit-sitbs-formplugin"));
            return;
        }

        // 判断当前节点及其子节点是否存在个税项目
        if (checkHasDatas(currentNodeId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该项目类别下存在个税项目，不允许删除。",
                    "TaxItemTreeListPlugin_7", "sit-sitbs-formplugin"));
            return;
        }

        TreeNode root = getTreeModel().getRoot();
        // The subtree ids include the node itself, per the note below. They are used for the locks
        // here and again in confirmCallBack and doDel, which recompute them from the current node
        // id.
        TreeNode currNode = root.getTreeNode(currentNodeId, CHILDREN_LEVEL);

        // 获取当前节点及其所有子节点
        List<Long> childIds = TreeUtils.getSubNodes(currNode);

        // 对当前节点及其所有子节点加锁
        List<Long> lockedNodes = Lists.newArrayListWithExpectedSize(childIds.size());
        // Takes a modify lock per category id under sitbs_taxitemtype. If any lock fails, the
        // conflicting node's name is shown, the locks already taken are released and nothing is
        // deleted. For example, if the third of four ids fails, the first two are released.
        for (Long childId : childIds) {
            BaseResult<MutexLockInfo> require = MutexServiceHelper.require("sitbs_taxitemtype",
                    String.valueOf(childId), "modify");
            if (!require.isSuccess()) {
                TreeNode currentNode = getTreeModel().getRoot().getTreeNode(String.valueOf(childId), CHILDREN_LEVEL);
                String text = currentNode.getText();
                this.getView().showTipNotification(ResManager.loadKDString("其他用户正在编辑{0}项目类别，请稍后再试。", "TaxItemTreeListPlugin_18", "sit-sitbs-formplugin", text));
                //如果加锁有异常，则释放已加锁的项目类别
                for (Long lockedNode : lockedNodes) {
                    MutexServiceHelper.release("sitbs_taxitemtype", String.valueOf(lockedNode), "modify");
                }
                return;
            }
            lockedNodes.add(childId);
        }

        // More than one id means the node has sub-categories, so the user is asked whether to
        // delete them too. A single id gets the plain "cannot be restored" confirmation with the
        // category name. The locks stay held until confirmCallBack runs.
        if (childIds.size() > 1) {
            // 提示是否将子项目类别一并删除
            String msg = ResManager.loadKDString("该项目类别下有子项目类别，是否将子项目类别一并删除？",
                    "TaxItemTreeListPlugin_8", "sit-sitbs-formplugin");

            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(ISCONTINUEDEL));
        } else {
            // 给用户确认提示信息
            String text = currNode.getText();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    "group_bar_del", this);
            String msg = MessageFormat.format(ResManager.loadKDString("删除选中的记录后将无法恢复，您确认删除个税项目类别{0}？",
                    "TaxItemTreeListPlugin_5", "sit-sitbs-formplugin"), text);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * description: 编辑树节点
     */
    private void editAction(String currentNodeId) {
        if (StringUtils.isBlank(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的节点。",
                    "TaxItemTreeListPlugin_3", "sit-sitbs-formplugin"));
            return;
        }

        // 判断预置标识
        if (isSysPreSetNode(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("预置数据无法编辑。",
                    "TaxItemTreeListPlugin_10", "sit-sitbs-formplugin"));
            return;
        }

        // 若是一级节点提示
        if (isFirstLevelNode(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许编辑一级节点。",
                    "TaxItemTreeListPlugin_2", "sit-sitbs-formplugin"));
            return;
        }
        // Preset records and first-level nodes have already been refused above, so only
        // user-created categories reach the edit form.
        editGroupNode(currentNodeId);
    }

    private void editGroupNode(String currentNodeId) {
        // 获取当前节点项目类别所属的国家id
        String countryId;
        // Works out the country the same way validateNode does and passes it to the form together
        // with the node id. setPkId opens the category record whose id is the current tree node.
        DynamicObject taxItemTypeDy =
                TaxItemHelper.getTaxItemTypeDy(currentNodeId);
        if (null == taxItemTypeDy) {
            countryId = currentNodeId;
        } else {
            countryId = taxItemTypeDy.getString("country.id");
        }

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("sitbs_taxitemtype");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close, closedCallBack with action group_bar_edit rebuilds the tree and refocuses the
        // node by the returned name.
        CloseCallBack callBack = new CloseCallBack(this, "group_bar_edit");
        formShowParameter.setCloseCallBack(callBack);
        formShowParameter.setCustomParam("id", currentNodeId);
        formShowParameter.setCustomParam("countryId", countryId);

        formShowParameter.setPkId(getTreeModel().getCurrentNodeId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.SUBMIT);

        this.getView().showForm(formShowParameter);
    }

    /**
     * description: 判断当前节点是否为预置数据
     */
    private boolean isSysPreSetNode(String currentNodeId) {
        // A node with no matching category record, such as a country or the general node, counts
        // as not preset.
        DynamicObject taxItemTypeDy =
                TaxItemHelper.getTaxItemTypeDy(currentNodeId);
        if (null != taxItemTypeDy) {
            return taxItemTypeDy.getBoolean("issyspreset");
        }
        return false;
    }

    /**
     * description: 判断节点是否为一级节点
     */
    private boolean isFirstLevelNode(String currentNodeId) {
        // First-level nodes are those whose parent is root 100000, that is the general node and
        // the country nodes. The lookup is limited to CHILDREN_LEVEL depth.
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode currNode = root.getTreeNode(currentNodeId, CHILDREN_LEVEL);
        return "100000".equals(currNode.getParentid());
    }

    private void addGroupNode(String currentNodeId) {
        // 获取当前节点项目类别所属的国家id
        String countryId;
        // When adding under a country node, the node id is the country id. When adding under a
        // category, its country is used, and creating under a category whose country id is 1000001
        // is refused.
        DynamicObject taxItemTypeDy =
                TaxItemHelper.getTaxItemTypeDy(currentNodeId);
        if (null == taxItemTypeDy) {
            countryId = currentNodeId;
        } else {
            countryId = taxItemTypeDy.getString("country.id");
            // 如果是中国项目类型下，不允许创建子类别
            if (HRStringUtils.equals("1000001", countryId)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("不允许在中国个税项目类别下创建子类别。",
                                "TaxItemTreeListPlugin_19", "sit-sitbs-formplugin"));
                return;
            }
        }

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("sitbs_taxitemtype");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The form opens in add mode with the selected node's id and country. When the node is not
        // the root, the node is also passed as the parent through tree_parent_id.
        CloseCallBack callBack = new CloseCallBack(this, "group_bar_add");
        formShowParameter.setCloseCallBack(callBack);
        formShowParameter.setCustomParam("id", currentNodeId);
        formShowParameter.setCustomParam("operate", "addnew");
        formShowParameter.setCustomParam("countryId", countryId);

        if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
            getParentNode("sitbs_taxitemtype", currentNodeId, formShowParameter);
        }

        this.getView().showForm(formShowParameter);
    }

    /**
     * description: 带出父节点信息
     */
    private void getParentNode(String entityId, String currentNodeId,
                               BillShowParameter formShowParameter) {
        // Looks through the metadata of the entity for its first ParentBasedataProp. It puts that
        // property's name and the node id into the tree_parent_id custom parameter. If the
        // metadata is missing or has no such property, the parameter is not set.
        BasedataEntityType basedataEntityType = (BasedataEntityType) (EntityMetadataCache.getDataEntityType(entityId));
        if (basedataEntityType == null)
            return;
        Map<String, Object> parentInfo = new HashMap<String, Object>(16);
        for (Iterator iterator = basedataEntityType.getProperties().iterator(); iterator.hasNext(); ) {
            IDataEntityProperty pro = (IDataEntityProperty) iterator.next();
            if (pro instanceof ParentBasedataProp) {
                parentInfo.put("key", pro.getName());
                parentInfo.put("value", currentNodeId);
                formShowParameter.setCustomParam("tree_parent_id", parentInfo);
                return;
            }
        }
    }

    /**
     * Only the add and edit forms are handled. If the return data is not a HashMap, as when the
     * form is closed without saving, the tree is left as it is.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "group_bar_add":
            case "group_bar_edit": {
                Object map = closedCallBackEvent.getReturnData();
                if (!(map instanceof HashMap)) {
                    return;
                }
                refreshTree();
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (HashMap<String, Object>) map;
                // Focuses the saved category by the name the form returned, after refreshTree has
                // rebuilt the nodes.
                focusNodeBySearchName((String) returnData.get("name"));
                break;
            }
            default:
                break;
        }
    }

    private void focusNodeBySearchName(String name) {
        // Appends the #s# marker so that search treats this as locating a node after a change, not
        // as a user search.
        SearchEnterEvent searchEnterEvent = new SearchEnterEvent(this, name + "#s#");
        search(searchEnterEvent);
    }

    /**
     * 搜索目录。以特殊字符"#s#"结尾表示是新增、编辑或删除后的定位，需要在刷新后的目录中选中对应节点
     * */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Normal user searches go to the base implementation. Marked searches strip the
        // three-character suffix and then look for an exact text match.
        if(!searchText.endsWith("#s#")){
            super.search(evt);
        }else{
            searchText = searchText.substring(0, searchText.length()-3);
            TreeNode rootNode = this.getTreeModel().getRoot();
            // Collects the nodes whose text matches the search text. loadChildNodes is passed in
            // so that child nodes can be loaded during the lookup.
            List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, node -> loadChildNodes(node),
                    16);

            // The 100000 marker node stays the target when nothing matches exactly. If several
            // nodes have the same name, the last one in the list wins.
            TreeNode targetNode = initTreeNode();
            for (TreeNode treeNode : treeNodes) {
                // 按文本搜索为模糊匹配，需筛去名称不完全一致的节点
                if (searchText.equals(treeNode.getText())) {
                    targetNode = treeNode;
                }
            }
            if (targetNode.getId().equals("100000")) {
                return;
            }
            TreeView treeView = this.getTreeListView().getTreeView();
            focusNode(treeView, rootNode, targetNode);
        }
    }

    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // Ancestors are expanded first so that the parent can be shown and the node focused. The
        // click then reloads the list for that node.
        expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * Recurses up to the top before expanding, so ancestors open from the top down. The node is
     * redrawn when its parent is the root, when its parent is not found within depth 20, or when
     * it has no parent.
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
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
            treeView.updateNode(node);
        }
    }

    private void refreshTree() {
        // Refreshes the root in both the model and the view, so every node is rebuilt.
        ITreeListView treeListView = ((IListView) this.getView()).getTreeListView();
        String rootId = treeListView.getTreeModel().getRoot().getId();
        treeListView.getTreeModel().refreshNode(rootId);
        treeListView.refreshTreeNode(rootId);
    }

    /**
     * description: 监听确认框回调，处理相关业务。
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Both delete confirmations end here. A Yes result runs doDel. Any other result recomputes
        // the subtree of the current node and releases the modify locks that delAction took.
        switch (event.getCallBackId()) {
            case "group_bar_del":
            case ISCONTINUEDEL:
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    doDel();
                } else {
                    ITreeModel treeModel = getTreeModel();
                    String currentNodeId = (String) treeModel.getCurrentNodeId();
                    TreeNode currNode = treeModel.getRoot().getTreeNode(currentNodeId, CHILDREN_LEVEL);

                    List<Long> childIds = TreeUtils.getSubNodes(currNode);
                    for (Long childId : childIds) {
                        MutexServiceHelper.release("sitbs_taxitemtype", String.valueOf(childId), "modify");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * description: 执行删除操作
     */
    private void doDel() {
        ITreeModel treeModel = this.getTreeModel();
        // Works on the current node id, which is expected to be the node delAction locked; the ids
        // are recomputed from that node's subtree.
        String currentNodeId = (String) treeModel.getCurrentNodeId();

        TreeNode root = getTreeModel().getRoot();
        TreeNode currNode = root.getTreeNode(currentNodeId, CHILDREN_LEVEL);

        // 获取当前节点及其所有子节点
        List<Long> childIds = TreeUtils.getSubNodes(currNode);
        // Deletes every category in the subtree in one call, then releases each lock. The locks
        // are released only after the delete has been issued.
        TaxItemHelper.deleteTaxItemTypesByTypeIds(childIds);
        for (Long childId : childIds) {
            MutexServiceHelper.release("sitbs_taxitemtype", String.valueOf(childId), "modify");
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "TaxItemTreeListPlugin_6", "sit-sitbs-formplugin"));

        refreshTree();

        // 选中删除节点的父节点
        String parentid = currNode.getParentid();
        DynamicObject taxItemTypeDy = TaxItemHelper.getTaxItemTypeDy(String.valueOf(parentid));
        // 父节点不是项目类别时不再定位
        if (taxItemTypeDy == null) {
            return;
        }
        focusNodeBySearchName(taxItemTypeDy.getString("name"));
    }

    /**
     * description: 判断节点下（包含子节点）是否存在个税项目
     */
    private boolean checkHasDatas(String currentNodeId) {
        TreeNode root = getTreeModel().getRoot();
        // The subtree is the node plus all its descendants, so tax items under any sub-category
        // also block deletion.
        TreeNode currNode = root.getTreeNode(currentNodeId, CHILDREN_LEVEL);

        // 获取当前节点及其所有子节点
        List<Long> childIds = TreeUtils.getSubNodes(currNode);

        return TaxItemHelper.checkHasDatas(childIds);
    }

    /**
     * description: 重写刷新操作，重建树并定位当前节点
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the refresh operation is taken over. It is cancelled and replaced by refreshNode on
        // the current node, which rebuilds the tree and reselects that node. With no current node,
        // the tree view is simply cleared.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "refresh":
                // 重写刷新按钮
                args.setCancel(true);
                String nodeId = (String)this.getTreeModel().getCurrentNodeId();
                if (Strings.isNullOrEmpty(nodeId)) {
                    TreeView treeView = this.getView().getControl("treeview");
                    treeView.deleteAllNodes();
                    return;
                }
                refreshNode(new RefreshNodeEvent(this, nodeId));
                break;

            default:
                break;
        }
    }
}
