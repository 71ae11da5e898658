// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    void clearSelection();

    void refresh();

    /** The tree of a list with a tree, else null. */
    default ITreeListView getTreeListView() {
        return null;
    }
}
