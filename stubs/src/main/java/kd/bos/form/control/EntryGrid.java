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
    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new ArrayList<>();

    /** The column controls of the grid. */
    public List<Control> getItems() {
        return items;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The rows are bound to the grid (when the form binds its data): the listeners hear it. */
    public void bindData() {
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this);
        for (EntryGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.entryGridBindData(e);
        }
        packageRows();
    }

    /** Each row is sent to the client (on bind and on updateView): the package-data listeners hear it. */
    public void packageRows() {
        for (kd.bos.dataentity.entity.DynamicObject row : ((FormView) getView()).getModel().getEntryEntity(getKey())) {
            kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(this, row, null);
            for (kd.bos.entity.datamodel.events.PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                l.packageData(e);
            }
        }
    }

    /** The client state of the grid: the marked rows and the focused row. */
    public kd.bos.form.EntryState getEntryState() {
        return getView().getService(kd.bos.form.IClientViewProxy.class).getEntryState(getKey());
    }

    /** The rows the grid shows. */
    public EntryData getEntryData() {
        return new EntryData(((FormView) getView()).getModel().getEntryEntity(getKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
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

    /** Marks the rows and focuses one of them. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows;
        ((FormView) getView()).getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }
}
