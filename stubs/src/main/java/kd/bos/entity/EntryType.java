// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
