// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.operatecol;

/** One link of an operation column. */
public class OperationColItem {
    private String operationKey;
    private String operationName;

    public OperationColItem(OperationColItem other) {
        this.operationKey = other.operationKey;
        this.operationName = other.operationName;
    }
}
