// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean showMessage = true;
    private boolean success = true;
    private List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * In this stub the flag is only stored and never read, while the platform uses it to decide
     * whether the operation's result message is shown.
     */
    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The error and validation messages; an operation that failed adds to them. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }
}
