// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

/** A clickable icon. */
public class Vector extends Control {
}
