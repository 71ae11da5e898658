// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

/** The tree of a list: its model, its control "treeview" and the filter of the clicked node. */
public class TreeListView implements ITreeListView {
    private final AbstractListView view;
    private final Model model = new Model();
    private List<QFilter> nodeFilters = new ArrayList<>();

    TreeListView(AbstractListView view) {
        this.view = view;
    }

    public ITreeModel getTreeModel() {
        return model;
    }

    public TreeView getTreeView() {
        return view.getControl("treeview");
    }

    public void refreshTreeNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(view, nodeId);
        view.fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).refreshNode(e);
            }
        });
    }

    public void clickNode(String nodeId) {
        model.setCurrentNodeId(nodeId);
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(view, nodeId);
        view.fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).buildTreeListFilter(e);
            }
        });
        nodeFilters = e.getQFilters();
        view.refresh();
    }

    /** The filters of the last clicked node. */
    public List<QFilter> getNodeFilters() {
        return nodeFilters;
    }

    static class Model implements ITreeModel {
        private TreeNode root;
        private Object currentNodeId;
        private final List<QFilter> treeFilter = new ArrayList<>();

        public TreeNode getRoot() {
            return root;
        }

        public void setRoot(TreeNode root) {
            this.root = root;
        }

        /**
         * This stub ignores the flag and keeps no state, whereas the platform's tree model uses it
         * to decide whether the tree shows its root node.
         */
        public void setRootVisable(boolean visible) {
        }

        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        public void setCurrentNodeId(Object nodeId) {
            currentNodeId = nodeId;
        }

        public void addNode(String parentId, TreeNode node) {
            TreeNode parent = root == null ? null : root.getTreeNode(parentId, 20);
            if (parent != null) {
                parent.addChild(node);
            }
        }

        public void addNodes(String parentId, List<TreeNode> nodes) {
            nodes.forEach(n -> addNode(parentId, n));
        }

        public void refreshNode(Object nodeId) {
        }

        public List<QFilter> getTreeFilter() {
            return treeFilter;
        }
    }
}
