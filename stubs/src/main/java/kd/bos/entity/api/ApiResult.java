// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.api;

/** The answer of a service call: success, a message and the data. */
public class ApiResult {
    private boolean success = true;
    private Object data;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
