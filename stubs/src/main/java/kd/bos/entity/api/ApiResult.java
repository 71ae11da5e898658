// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.api;

/** The answer of a service call: success, a message and the data. */
public class ApiResult {
    private boolean success = true;
    private String message;
    private Object data;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
