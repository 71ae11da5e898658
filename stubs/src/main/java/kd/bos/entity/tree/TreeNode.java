// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A node of a tree: id, parent id, text and children. */
public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or a descendant with the id, searching at most depth levels down. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds the descendants whose text contains the text; loader gives the children of a node. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String searchText,
                                                Function<TreeNode, List<TreeNode>> loader, int depth) {
        if (depth <= 0) {
            return result;
        }
        List<TreeNode> nodes = loader == null ? children : loader.apply(this);
        if (nodes != null) {
            for (TreeNode child : nodes) {
                if (child.getText() != null && child.getText().contains(searchText)) {
                    result.add(child);
                }
                child.getTreeNodeListByText(result, searchText, loader, depth - 1);
            }
        }
        return result;
    }
}
