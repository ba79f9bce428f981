// Stand-in for the AR/AP module's parameter of the scheduled task that runs invoice match schemes: the schemes to run and the application (ap or ar).
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MatchSchemeExecuteTaskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> schemeIds;
    private String appId;

    public MatchSchemeExecuteTaskParam(List<Long> schemeIds, String appId) {
        this.schemeIds = schemeIds == null ? new ArrayList<>() : new ArrayList<>(schemeIds);
        this.appId = appId;
    }

    public List<Long> getSchemeIds() {
        return schemeIds;
    }

    public String getAppId() {
        return appId;
    }
}
