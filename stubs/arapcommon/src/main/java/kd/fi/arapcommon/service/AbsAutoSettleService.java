// Stand-in for the AR/AP module's base of automatic settlement services: a subclass settles one bill at a time through the settlement service of a relation; the base runs it over several bills.
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public abstract class AbsAutoSettleService implements IAutoSettleService {

    /** Settles the bill automatically, as the main side (isMain) or the assistant side. */
    public abstract void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException;

    /** Undoes the settlements of bills on the main side. */
    protected abstract void unSettle4Main(DynamicObject[] objs);

    /** The settlement service of the relation. */
    public abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /** Settles each bill in turn by autoSettle(obj, isMain); the first failure stops the rest. */
    public void autoSettle(DynamicObject[] objs, boolean isMain) {
        for (DynamicObject obj : objs) {
            autoSettle(obj, isMain);
        }
    }
}
