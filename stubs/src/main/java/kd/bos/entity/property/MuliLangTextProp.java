// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.property;

/** A text field whose value is a LocaleString. */
public class MuliLangTextProp extends TextProp {
}
