// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
