// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.operatecol;

/** One link of an operation column. */
public class OperationColItem {
    private String operationKey;
    private String operationName;

    public OperationColItem() {
    }

    public OperationColItem(OperationColItem other) {
        this.operationKey = other.operationKey;
        this.operationName = other.operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
