// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.util;

/** The outcome of a service call and its data. */
public class BaseResult<T> {
    private final boolean success;
    private final T data;

    public BaseResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }
}
