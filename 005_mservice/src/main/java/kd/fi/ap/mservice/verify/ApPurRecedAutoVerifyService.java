/*
 * Runs the shared auto verification for a caller-given main entity and default ids, differing from
 * its siblings only in writing relation appurreced on each record.
 */
package kd.fi.ap.mservice.verify;

import java.util.Set;

/**
 * 采购收货单与财务应付单自动核销（核销关系 appurreced）
 */
public class ApPurRecedAutoVerifyService extends AbstractAutoVerifyService {

    /**
     * @param entityKey 主方单据标识，即采购收货单
     * @param mainIds 主方单据ID
     */
    public ApPurRecedAutoVerifyService(String entityKey, Set<Long> mainIds) {
        super(entityKey, mainIds);
    }

    @Override
    protected String getVerifyRelation() {
        return "appurreced";
    }
}
