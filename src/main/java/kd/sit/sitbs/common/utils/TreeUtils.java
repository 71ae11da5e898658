package kd.sit.sitbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Tree helpers.
 */
public final class TreeUtils {
    private TreeUtils() {
    }

    /** The id of the node and of all its descendants; ids that are not numbers are skipped. */
    public static List<Long> getSubNodes(TreeNode node) {
        List<Long> ids = new ArrayList<>();
        if (node == null) {
            return ids;
        }
        if (node.getId() != null && node.getId().matches("-?\\d{1,18}")) {
            ids.add(Long.valueOf(node.getId()));
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                ids.addAll(getSubNodes(child));
            }
        }
        return ids;
    }
}
