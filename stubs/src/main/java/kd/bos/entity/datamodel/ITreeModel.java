// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** The nodes of a tree list and its current node. */
public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    void setRootVisable(boolean visible);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    void addNode(String parentId, TreeNode node);

    void addNodes(String parentId, List<TreeNode> nodes);

    void refreshNode(Object nodeId);

    /** The filters on the records the tree shows as nodes. */
    List<kd.bos.orm.query.QFilter> getTreeFilter();
}
