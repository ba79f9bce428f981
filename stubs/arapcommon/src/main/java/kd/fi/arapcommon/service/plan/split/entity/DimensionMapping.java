// Stand-in for the AR/AP module's mapping of one plan split dimension: the detail row field and the plan row field that carry it.
package kd.fi.arapcommon.service.plan.split.entity;

public class DimensionMapping {

    private final String detailEntryKey;
    private final String planEntryKey;

    public DimensionMapping(String detailEntryKey, String planEntryKey) {
        this.detailEntryKey = detailEntryKey;
        this.planEntryKey = planEntryKey;
    }

    /** The field of the detail rows. */
    public String getDetailEntryKey() {
        return detailEntryKey;
    }

    /** The field of the plan rows. */
    public String getPlanEntryKey() {
        return planEntryKey;
    }
}
