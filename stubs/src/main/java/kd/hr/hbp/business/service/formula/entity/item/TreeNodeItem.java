// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.business.service.formula.entity.item;

/** A node of a formula variable tree: id, unique code, parent id and name; hidden nodes are not shown. */
public class TreeNodeItem {
    private String id;
    private String uniqueCode;
    private String parentId;
    private String name;
    private boolean expand;
    private boolean show = true;

    public TreeNodeItem() {
    }

    public TreeNodeItem(String id, String uniqueCode, String parentId, String name) {
        this.id = id;
        this.uniqueCode = uniqueCode;
        this.parentId = parentId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
