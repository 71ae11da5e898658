// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.property;

/** The parent reference of a tree base data entity. */
public class ParentBasedataProp extends BasedataProp {
}
