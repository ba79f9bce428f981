// Stand-in for the AR/AP module's in-process control settings: "arap_execcontrol" objects (bizobj, a reference whose number is the entity; operation; plugin, a class name; enable) in the host's store.
package kd.fi.arapcommon.excecontrol;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExecCtrlHelper {

    /** The enabled ("enable" 1) controls set for the operation of the entity, lowest id first. */
    public static DynamicObject[] getNormalExecControl(String entityKey, String opName) {
        return BusinessDataServiceHelper.load("arap_execcontrol", "id,bizobj,operation,plugin,enable", new QFilter[] {
            new QFilter("bizobj.number", "=", entityKey), new QFilter("operation", "=", opName),
            new QFilter("enable", "=", "1")}, "id");
    }
}
