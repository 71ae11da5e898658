// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

/** The client state of an entry grid. */
public class EntryState {
    private final int[] selectedRows;
    private int focusRow = -1;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows;
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
