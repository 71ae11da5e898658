// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;

/** Turns flat formula tree items into tree nodes. */
public final class FormulaTreeNodeUtils {
    private FormulaTreeNodeUtils() {
    }

    /**
     * The shown items as trees: an item hangs under the item of its parent id, the others are roots.
     * Empty when no item is shown.
     */
    public static Optional<List<TreeNode>> loadTreeNodeItemList(List<TreeNodeItem> items) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (TreeNodeItem item : items) {
            if (item.isShow()) {
                TreeNode node = new TreeNode(item.getParentId(), item.getId(), item.getName());
                node.setData(item.getUniqueCode());
                node.setIsOpened(item.isExpand());
                nodes.put(item.getId(), node);
            }
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else {
                roots.add(node);
            }
        }
        return roots.isEmpty() ? Optional.empty() : Optional.of(roots);
    }
}
