// Stand-in for the platform's result of an operation: the bills that passed and each message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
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

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> pkIds) {
        successPkIds.clear();
        successPkIds.addAll(pkIds);
    }

    public List<OperateInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errorInfos);
    }

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return new kd.bos.entity.validate.ValidateResultCollection(errorInfos);
    }

    public void addErrorInfo(OperateInfo info) {
        errorInfos.add(info);
    }
}
