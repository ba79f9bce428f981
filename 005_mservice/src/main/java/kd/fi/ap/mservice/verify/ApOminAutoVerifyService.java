/*
 * Binds the shared auto verification to the main entity key the caller passes; each record it
 * writes carries relation apomin, and no other step differs.
 */
package kd.fi.ap.mservice.verify;

import java.util.Set;

/**
 * 委外入库单与财务应付单自动核销（核销关系 apomin）；委外入库单据标识见 VerifyServiceHelper.getOmInBillKey
 */
public class ApOminAutoVerifyService extends AbstractAutoVerifyService {

    /**
     * @param entityKey 委外入库单据标识
     * @param mainIds 主方单据ID
     */
    public ApOminAutoVerifyService(String entityKey, Set<Long> mainIds) {
        super(entityKey, mainIds);
    }

    @Override
    protected String getVerifyRelation() {
        return "apomin";
    }
}
