// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.mvc.form.FormView;

/** The grid of an entry; the selected rows are those the user marked. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<Control> items = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();

    /** The column controls of the grid. */
    public List<Control> getItems() {
        return items;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** The rows are bound to the grid (when the form binds its data): the listeners hear it. */
    public void bindData() {
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this,
                ((FormView) getView()).getModel().getEntryEntity(getKey()));
        for (EntryGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.entryGridBindData(e);
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            ((FormView) getView()).getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }
}
