// Stand-in for the platform's arguments of a push from source bills to a target entity (the host's conversion takes the
// source, target and selected rows; the rule, right, app and custom parameters are kept for the platform's use only).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs extends ConvertArgs {

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private boolean hasRight;
    private String appId;
    private final Map<String, String> customParams = new LinkedHashMap<>();

    public PushArgs() {
        super(new ArrayList<>());
    }

    public PushArgs(List<ListSelectedRow> selectedRows) {
        super(selectedRows);
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        getSelectedRows().clear();
        getSelectedRows().addAll(selectedRows);
    }

    public void addCustomParam(String name, String value) {
        customParams.put(name, value);
    }
}
