// Stand-in for the AR/AP module's result of one bill's data check: passed, or failed with the check's message.
package kd.fi.arapcommon.check.base;

public class DataCheckResult {

    private boolean success = true;
    private String errorMessage;

    /** A bill that passes. */
    public DataCheckResult() {
    }

    /** A bill that breaks the rule, with the message telling how. */
    public DataCheckResult(String errorMessage) {
        this.success = false;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
