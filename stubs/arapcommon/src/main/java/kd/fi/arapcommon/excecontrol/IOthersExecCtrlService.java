// Stand-in for the AR/AP module's in-process control that another application plugs into an operation: the fields it reads and its check of the bills.
package kd.fi.arapcommon.excecontrol;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOthersExecCtrlService {

    /** The fields the check reads, loaded on the bills before validate. */
    List<String> preparePropertys();

    /** The error message of each bill that fails the check, by bill id; bills that pass are left out. */
    Map<Long, String> validate(DynamicObject[] bills);
}
