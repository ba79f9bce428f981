// Stand-in for the platform's result of an upgrade handler: success, a log, an info text.
package kd.bos.service.upgrade;

import java.util.Map;

public class UpgradeResult {

    private boolean success = true;
    private String log = "";
    private String info = "";

    public UpgradeResult() {
    }

    public UpgradeResult(Map<String, Object> result) {
        success = Boolean.TRUE.equals(result.get("success"));
        info = String.valueOf(result.getOrDefault("info", ""));
        log = String.valueOf(result.getOrDefault("log", ""));
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getInfo() {
        return info;
    }
}
