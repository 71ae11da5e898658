// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity;

/** The row type of a tree entry. */
public class TreeEntryType extends EntryType {
    public TreeEntryType(String name) {
        super(name);
    }
}
