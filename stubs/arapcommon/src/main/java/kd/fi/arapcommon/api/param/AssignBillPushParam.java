// Stand-in for the AR/AP module's push request for one source row: which row to push, the values its target row takes, and invoice rows for the target bill.
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignBillPushParam {

    private Long sourBillId;
    private Long sourEntryId;
    private Map<String, Object> tarFieldValueMap = new HashMap<>();
    private List<Map<String, Object>> tarInvEntrys = new ArrayList<>();

    public AssignBillPushParam() {
    }

    public AssignBillPushParam(Long sourBillId, Long sourEntryId) {
        this.sourBillId = sourBillId;
        this.sourEntryId = sourEntryId;
    }

    /** The source bill's id. */
    public Long getSourBillId() {
        return sourBillId;
    }

    public void setSourBillId(Long sourBillId) {
        this.sourBillId = sourBillId;
    }

    /** The source row's id. */
    public Long getSourEntryId() {
        return sourEntryId;
    }

    public void setSourEntryId(Long sourEntryId) {
        this.sourEntryId = sourEntryId;
    }

    /** Values the target row takes, by target field (for example "quantity"). */
    public Map<String, Object> getTarFieldValueMap() {
        return tarFieldValueMap;
    }

    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap == null ? new HashMap<>() : tarFieldValueMap;
    }

    /** Invoice rows for the target bill, each as its field values (i_srctype, i_serialno, ...). */
    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys == null ? new ArrayList<>() : tarInvEntrys;
    }
}
