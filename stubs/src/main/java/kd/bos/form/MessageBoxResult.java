// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
