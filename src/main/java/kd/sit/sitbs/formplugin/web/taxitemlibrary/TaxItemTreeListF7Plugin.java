/*
 * Builds the tree of a tax item picker and filters the list by the clicked node. The tree has a
 * fixed root with id "100000" and one child for each distinct tax category found on any tax item.
 * initializeTree builds the tree, and refreshNode serves children from the model.
 * buildTreeListFilter limits the list to items whose tax categories are among the ids TreeUtils
 * collects for the clicked node. The left panel of the split container is hidden after binding.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.common.utils.TreeUtils;

public class TaxItemTreeListF7Plugin extends StandardTreeListPlugin implements SearchEnterListener, TreeNodeClickListener {

    /**
     * Depth passed to getTreeNode when searching from the root; the tree built here is only two
     * levels deep.
     */
    private static final int CHILDREN_LEVEL = 10;

    public void initializeTree(EventObject event) {
        // The root goes into the model before the children, since loadChildNode adds them under
        // parent id "100000"; the same id is expanded in beforeBindData, so all three must stay
        // equal.
        TreeNode root = initRootNode();
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addNode(root);
        loadChildNode();
        treeView.focusNode(root);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        SplitContainer splitc = this.getControl("splitcontainerap");
        // 隐藏控件左侧边栏
        splitc.hidePanel(SplitDirection.left, true);
    }

    private TreeNode initRootNode() {
        TreeNode root = new TreeNode();
        root.setId("100000");
        root.setText(ResManager.loadKDString("个税种类", "TaxItemTreeListF7Plugin_0", "sit-sitbs-formplugin",new Object[0]));
        root.setData("");
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    private void loadChildNode(){
        TreeView treeView = this.getView().getControl("treeview");
        ITreeModel treeModel = this.getTreeModel();
        TreeMap<String, String> allTaxCategoryData = getAllTaxCategoryData();
        for (Map.Entry<String, String> entry : allTaxCategoryData.entrySet()) {
            // Children are added in the key order of the TreeMap, so by id as a string; for
            // example "10" comes before "9".
            TreeNode node = new TreeNode("100000", entry.getKey(), entry.getValue());
            String parentId = "100000";
            treeModel.addNode(parentId, node);
            treeView.addNode(node);
        }
    }

    /**
     * 获取个税项目所适用的全部个税种类，键为个税种类id，值为个税种类名称
     */
    private TreeMap<String, String> getAllTaxCategoryData() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxitem");
        TreeMap<String, String> taxCategoriesTreeMap = new TreeMap<>();
        String selectFields = "id,number,taxcategories";
        // An empty filter array queries every tax item, in ascending number order.
        QFilter[] filters = new QFilter[0];
        String orderBys = "number asc";
        DynamicObject[] dynamicObjects = helper.query(selectFields, filters, orderBys);
        // 遍历个税项目的个税种类，按id去重放入集合
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection taxCategoriesColl = dynamicObject.getDynamicObjectCollection("taxcategories");
            for (DynamicObject object : taxCategoriesColl) {
                String id = object.getString("fbasedataid_id");
                String name = object.getString("fbasedataid.name");
                // Keying by id removes duplicates: a category used by several items appears once,
                // with the name from the last item read.
                taxCategoriesTreeMap.put(id, name);
            }
        }
        return taxCategoriesTreeMap;
    }

    @Override
    public void refreshNode(RefreshNodeEvent event) {
        super.refreshNode(event);
        TreeNode root = this.getTreeModel().getRoot();
        String nodeId = (String) event.getNodeId();
        // The children come from the tree model built at initialization, not from a fresh query.
        TreeNode currNode = root.getTreeNode(nodeId, CHILDREN_LEVEL);
        event.setChildNodes(currNode.getChildren());
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeView treeView = this.getView().getControl("treeview");
        // 给构件添加节点点击事件监听
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        TreeView treeView = this.getView().getControl("treeview");
        // Expanding the root before binding shows the category nodes at once.
        treeView.expand("100000");
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
        TreeNode root = this.getTreeModel().getRoot();
        String currNodeId = (String) event.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);
        List<Long> childIds = TreeUtils.getSubNodes(currNode);
        QFilter filter = new QFilter("taxcategories.fbasedataid_id", "in", childIds);
        event.addQFilter(filter);
        event.setCancel(true);
    }
}
