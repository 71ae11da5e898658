// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.property;

/** A large text field: the model keeps its full text in KEY_tag too. */
public class LargeTextProp extends TextProp {
}
