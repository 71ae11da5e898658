// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.EntryState;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/** What goes to the client of one view: grid states from the view, appended rows and cell locks kept. */
public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;
    private final List<Object[]> appendedRows = new ArrayList<>();

    ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public EntryState getEntryState(String entryKey) {
        Control grid = view.getControl(entryKey);
        int[] marked = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
        return new EntryState(marked, view.getModel().getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public void appendRow(String entryKey, List<Object> rowValues) {
        appendedRows.add(new Object[]{entryKey, rowValues});
    }

    /** The rows sent with appendRow, each as {entry key, row values}. */
    public List<Object[]> getAppendedRows() {
        return appendedRows;
    }

    /** The lock shows as the state "lock" of key#row, as FormView.isLocked reads it. */
    @Override
    public void setCellLock(String entryKey, String fieldKey, int row, boolean lock) {
        view.getState(fieldKey + "#" + row).put("lock", lock);
    }
}
