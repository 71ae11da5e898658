// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

public enum SplitDirection {
    left
}
