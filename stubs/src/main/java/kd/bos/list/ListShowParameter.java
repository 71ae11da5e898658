// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens the list of an entity (the bill form id), plainly or as a lookup (F7). */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean showTitle = true;
    private boolean multiSelect = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows;
    private final kd.bos.tree.TreeFilterParameter treeFilterParameter = new kd.bos.tree.TreeFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The pks the lookup opens with already selected. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    private kd.bos.entity.list.option.ListUserOption listUserOption;

    public kd.bos.entity.list.option.ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(kd.bos.entity.list.option.ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public kd.bos.tree.TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
