// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;

/** The tree the user sees: its nodes, the focused node and the expanded ones. A click filters the list. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new HashSet<>();
    private final TreeState state = new TreeState();
    private boolean rootVisible = true;
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final Set<String> checked = new HashSet<>();
    private boolean multi = true;
    private boolean draggable = true;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(n -> n.getId().equals(nodeId));
    }

    /** The nodes shown, in the order they were added. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node == null ? null : node.getId();
    }

    public void showNode(String nodeId) {
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void updateNode(TreeNode node) {
    }

    public void setRootVisible(boolean visible) {
        rootVisible = visible;
    }

    public TreeState getTreeState() {
        return state;
    }

    /** Clicks the node: it gets the focus, its listeners hear it; in a list it becomes current and the list shows the rows under it. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.focusNodeId = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
        if (getView() instanceof IListView) {
            ((IListView) getView()).getTreeListView().clickNode(nodeId);
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /** Marks the node checked; a single-select tree keeps only this one. */
    public void checkNode(TreeNode node) {
        if (!multi) {
            checked.clear();
        }
        checked.add(node.getId());
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setDroppable(boolean droppable) {
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
