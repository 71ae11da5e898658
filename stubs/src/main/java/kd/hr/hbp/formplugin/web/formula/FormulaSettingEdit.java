// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.formplugin.web.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * The formula setting card: after binding it builds the variable tree ("itemtreeview"), the data
 * grade tree ("datagradetreeview") and the result item cache from the hooks. The caches are JSON
 * lists in the page cache under {@link #ITEM_TREE_CACHE}, {@link #DATA_GRADE_CACHE} and
 * {@link #RESULT_ITEM_CACHE}.
 */
public class FormulaSettingEdit extends HRDataBaseEdit {
    public static final String ITEM_TREE_CACHE = "formula_itemtree";
    public static final String DATA_GRADE_CACHE = "formula_datagradetree";
    public static final String RESULT_ITEM_CACHE = "formula_resultitems";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initItemTree(getTreeNodeItemList().orElseGet(ArrayList::new), true);
        initDataGradeTree(getDataGradeItemList().orElseGet(ArrayList::new), true);
        initResultItemCache(getResultItemList().orElseGet(ArrayList::new), true);
    }

    protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
        return Optional.empty();
    }

    protected Optional<List<TreeNodeItem>> getDataGradeItemList() {
        return Optional.empty();
    }

    protected Optional<List<ResultItem>> getResultItemList() {
        return Optional.empty();
    }

    /** The root node the data grades hang under. */
    protected TreeNodeItem getDataGradeRootItem() {
        TreeNodeItem root = new TreeNodeItem("DG", "DG", "", "数据分级");
        root.setExpand(true);
        return root;
    }

    /** Shows the variable tree; with isUpdateCache the items are also cached. */
    protected void initItemTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        if (isUpdateCache) {
            getView().getPageCache().put(ITEM_TREE_CACHE, JSON.toJSONString(treeNodeCacheList));
        }
        showTree("itemtreeview", treeNodeCacheList);
    }

    /** Shows the data grade tree under its root (empty without grades); with isUpdateCache the items are also cached. */
    protected void initDataGradeTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        if (isUpdateCache) {
            getView().getPageCache().put(DATA_GRADE_CACHE, JSON.toJSONString(treeNodeCacheList));
        }
        List<TreeNodeItem> items = new ArrayList<>();
        if (!treeNodeCacheList.isEmpty()) {
            TreeNodeItem root = getDataGradeRootItem();
            items.add(root);
            for (TreeNodeItem item : treeNodeCacheList) {
                if (item.getParentId() == null || item.getParentId().isEmpty()) {
                    item.setParentId(root.getId());
                }
                items.add(item);
            }
        }
        showTree("datagradetreeview", items);
    }

    /** Caches the result items (with isUpdateCache). */
    protected void initResultItemCache(List<ResultItem> resultItems, boolean isUpdateCache) {
        if (isUpdateCache) {
            getView().getPageCache().put(RESULT_ITEM_CACHE, JSON.toJSONString(resultItems));
        }
    }

    private void showTree(String key, List<TreeNodeItem> items) {
        Control control = getView().getControl(key);
        if (control instanceof TreeView) {
            ((TreeView) control).deleteAllNodes();
            FormulaTreeNodeUtils.loadTreeNodeItemList(items).ifPresent(((TreeView) control)::addNodes);
        }
    }
}
