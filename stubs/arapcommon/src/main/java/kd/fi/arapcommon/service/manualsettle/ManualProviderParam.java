// Stand-in for the AR/AP module's options of a bill provider of the manual settlement screen: the settlement org, the settle relation, the grid's columns, the settlement mode and the counterparty chosen on the screen.
package kd.fi.arapcommon.service.manualsettle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ManualProviderParam {

    private Object orgPk;
    private String settleRelation;
    private List<String> fields = new ArrayList<>();
    private Map<String, Object> settleEntryParam = new HashMap<>();
    private DynamicObject asstact;

    /** The settlement org's id; null when none is chosen. */
    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Object orgPk) {
        this.orgPk = orgPk;
    }

    /** The settle relation (a SettleRelationEnum value), which names the bills of each side. */
    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    /** The grid columns (without the side's prefix) the provider fills. */
    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields == null ? new ArrayList<>() : fields;
    }

    /** The settlement options of the screen ("settleparam": the org's settlement mode). */
    public Map<String, Object> getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(Map<String, Object> settleEntryParam) {
        this.settleEntryParam = settleEntryParam == null ? new HashMap<>() : settleEntryParam;
    }

    /** The counterparty the screen limits the bills to; null for any. */
    public DynamicObject getAsstact() {
        return asstact;
    }

    public void setAsstact(DynamicObject asstact) {
        this.asstact = asstact;
    }
}
