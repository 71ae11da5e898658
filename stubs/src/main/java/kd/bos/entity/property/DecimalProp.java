// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
