// Stand-in for the AR/AP module's settlement template: the base of the settlement services, each of which settles main bills against assistant bills by its own rules.
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * A plain stand-in for the settlement engine, which would outgrow all its callers: the pairing,
 * the write-back to the bills and the settle records are the work of each settlement service.
 */
public abstract class AbstractSettleTemplate {

    /**
     * Settles the main bills against the assistant bills under the scheme; settleType (a
     * SettleTypeEnum value) says how the settlement was started. The ids of the settle records
     * made end up in the scheme's record pks.
     */
    public abstract void settle(DynamicObject[] mainObjs, DynamicObject[] asstObjs, SettleSchemeVO scheme,
                                String settleType);
}
