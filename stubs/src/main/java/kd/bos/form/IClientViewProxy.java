// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

/** The actions queued for the client; the stand-in host queues none, so removing one changes nothing. */
public interface IClientViewProxy {
    default void removeAction(String action) {
    }

    /** The client state of an entry grid: the marked rows and the focused row. */
    default EntryState getEntryState(String entryKey) {
        return new EntryState(new int[0]);
    }

    /** Sends a new row of an entry grid to the client (row values in the grid's column order). */
    default void appendRow(String entryKey, java.util.List<Object> rowValues) {
    }

    /** Locks or unlocks one cell of an entry grid. */
    default void setCellLock(String entryKey, String fieldKey, int row, boolean lock) {
    }
}
