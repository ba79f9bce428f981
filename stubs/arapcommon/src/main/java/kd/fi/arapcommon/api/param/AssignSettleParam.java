// Stand-in for the AR/AP module's request of an assigned settlement: the main bills and the assistant bills with the amounts each settles.
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.List;

public class AssignSettleParam {

    private final long orgId;
    private final String settleType;
    private final String settleDetailType;
    private String mainEntity;
    private String asstEntity;
    private final List<SettleDetailParam> mainDetailParamList = new ArrayList<>();
    private final List<SettleDetailParam> asstDetailParamList = new ArrayList<>();
    private boolean notNeedLock;

    /**
     * The settling org, how the settlement was started (a SettleTypeEnum value) and the level the
     * amounts are given at (a SettleDetailTypeEnum value).
     */
    public AssignSettleParam(long orgId, String settleType, String settleDetailType) {
        this.orgId = orgId;
        this.settleType = settleType;
        this.settleDetailType = settleDetailType;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getSettleType() {
        return settleType;
    }

    public String getSettleDetailType() {
        return settleDetailType;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public String getAsstEntity() {
        return asstEntity;
    }

    public void setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
    }

    /** The main bills with their amounts; callers add to this list. */
    public List<SettleDetailParam> getMainDetailParamList() {
        return mainDetailParamList;
    }

    /** The assistant bills with their amounts; callers add to this list. */
    public List<SettleDetailParam> getAsstDetailParamList() {
        return asstDetailParamList;
    }

    /** Whether the caller already holds the settlement locks of the bills, so the service takes none. */
    public boolean isNotNeedLock() {
        return notNeedLock;
    }

    public void setNotNeedLock(boolean notNeedLock) {
        this.notNeedLock = notNeedLock;
    }
}
