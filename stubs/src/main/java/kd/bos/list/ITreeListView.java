// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

/** The tree part of a list with a tree. */
public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    /** Asks the plugins to reload the node (refreshNode). */
    void refreshTreeNode(String nodeId);

    /** The node becomes current and the list shows its rows (buildTreeListFilter). */
    void clickNode(String nodeId);
}
