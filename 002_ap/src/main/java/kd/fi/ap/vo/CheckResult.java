package kd.fi.ap.vo;

/**
 * Result of a check, which counts as passed until a caller calls setIspass(false).
 */
public class CheckResult {

    private boolean ispass = true;

    /**
     * Stays null unless a message is set, which usually goes with a failure.
     */
    private String message = null;

    public boolean isIspass() {
        return ispass;
    }

    public void setIspass(boolean ispass) {
        this.ispass = ispass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
