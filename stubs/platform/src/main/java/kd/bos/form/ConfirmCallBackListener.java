// Stand-in for the platform's call back of a confirmation: its id, and the plug-in to call (every plug-in of the form where none is named).
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in to call back; null for every plug-in of the form. */
    public Object getPlugin() {
        return plugin;
    }
}
