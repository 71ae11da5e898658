// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

/**
 * A list with a tree on the left: the tree is built when the form initializes, the tree toolbar
 * buttons (btnnew, btnedit, btndel) raise treeToolbarClick with their BeforeClickEvent, and after
 * binding the current node is clicked so that the list shows its rows.
 */
public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    private static final String[] TREE_TOOLBAR = {"btnnew", "btnedit", "btndel"};

    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = ((IListView) view).getTreeListView();
    }

    @Override
    public void initialize() {
        EventObject e = new EventObject(this);
        initializeTree(e);
        initTreeToolbar(e);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(TREE_TOOLBAR);
        // the tree's search box ("searchap"), where the list has one, runs the plugin's search
        kd.bos.form.control.Control box = getView().getControl("searchap");
        if (box instanceof kd.bos.form.control.Search) {
            ((kd.bos.form.control.Search) box).addEnterListener(this::search);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        for (String key : TREE_TOOLBAR) {
            if (key.equals(((kd.bos.form.control.Control) e.getSource()).getKey())) {
                treeToolbarClick(e);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Object current = getTreeModel().getCurrentNodeId();
        if (current != null) {
            treeListView.getTreeView().treeNodeClick(null, current.toString());
        }
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    /** Focuses and clicks the first node whose text contains the search text. */
    public void search(SearchEnterEvent e) {
        TreeNode root = getTreeModel().getRoot();
        List<TreeNode> found = root == null ? new LinkedList<>()
                : root.getTreeNodeListByText(new LinkedList<>(), e.getText(), this::loadChildNodes, 16);
        if (!found.isEmpty()) {
            TreeView tree = treeListView.getTreeView();
            tree.focusNode(found.get(0));
            tree.treeNodeClick(found.get(0).getParentid(), found.get(0).getId());
        }
    }

    protected List<TreeNode> loadChildNodes(TreeNode node) {
        return node.getChildren();
    }
}
