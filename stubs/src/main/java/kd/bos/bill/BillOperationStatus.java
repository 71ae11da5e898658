// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT, VIEW, SUBMIT, AUDIT
}
