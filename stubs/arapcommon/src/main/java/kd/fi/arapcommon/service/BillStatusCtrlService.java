// Stand-in for the AR/AP module's control of what a bill's status allows on its screen: only a new or saved bill (status empty or "A") may still change.
package kd.fi.arapcommon.service;

public class BillStatusCtrlService {

    /** Whether a bill in this status may still be changed: a new bill (no status) or a saved one ("A"). */
    public boolean isCanChange(String billStatus) {
        return billStatus == null || billStatus.isEmpty() || "A".equals(billStatus);
    }
}
