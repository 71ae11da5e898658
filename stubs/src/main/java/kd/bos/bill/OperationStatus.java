// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
