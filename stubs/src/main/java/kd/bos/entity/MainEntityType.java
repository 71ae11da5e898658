// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity;

/** The type of a form's main entity, read from its layout. */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
