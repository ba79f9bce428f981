// Stand-in for the AR/AP module's result of an open service call: success, or a failure with a code and message.
package kd.fi.arapcommon.vo;

public class Result {

    private final boolean success;
    private final String code;
    private final String message;

    private Result(boolean success, String code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public static Result success() {
        return new Result(true, "0", "");
    }

    public static Result fail(String code, String message) {
        return new Result(false, code, message);
    }

    /** A failure carrying the exception's message, with code "500". */
    public static Result ex(Exception e) {
        String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        return new Result(false, "500", message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
