// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list.events;

/** Hears clicks on the rows of a bill list. */
public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent e) {
    }
}
