// Stand-in for the AR/AP module's automatic settlement service as its callers hold it: settles one bill at a time.
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public interface IAutoSettleService {

    /** Settles the bill automatically, as the main side (isMain) or the assistant side. */
    void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException;
}
