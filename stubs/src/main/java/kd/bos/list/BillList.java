// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The grid of a list form. */
public class BillList extends Control {
    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
