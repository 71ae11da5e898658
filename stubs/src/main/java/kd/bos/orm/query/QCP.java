// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.orm.query;

/** The compare operators of QFilter. */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
