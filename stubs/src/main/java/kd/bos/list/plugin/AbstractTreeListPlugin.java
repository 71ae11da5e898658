// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Layout;
import kd.bos.host.Store;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.form.FormView;

/**
 * A list with a tree of the records of another entity (the "treeEntity" of the list's layout, under
 * the tree filter) under a root node; the root is current after the tree is built. The tree is built
 * again when the form binds, so that filters set while it initializes count. A click on a node other
 * than the root lists the rows whose "treeField" (of the layout, if any) is that node's record.
 * Otherwise as the standard tree list.
 */
public abstract class AbstractTreeListPlugin extends StandardTreeListPlugin {
    public static final String ROOT_ID = "root";

    @Override
    public void initializeTree(EventObject e) {
        Layout layout = ((FormView) getView()).getLayout();
        TreeNode root = new TreeNode("", ROOT_ID, layout.getJson().getString("name"));
        String treeEntity = layout.getJson().getString("treeEntity");
        if (treeEntity != null) {
            for (DynamicObject row : Store.query(treeEntity, getTreeModel().getTreeFilter().toArray(new QFilter[0]))) {
                root.addChild(new TreeNode(ROOT_ID, String.valueOf(row.getPkValue()), row.getString("name")));
            }
        }
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(ROOT_ID);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initializeTree(e);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String treeField = ((FormView) getView()).getLayout().getJson().getString("treeField");
        if (treeField != null && !ROOT_ID.equals(String.valueOf(e.getNodeId()))) {
            e.addQFilter(new QFilter(treeField + ".id", "=", e.getNodeId()));
        }
    }
}
