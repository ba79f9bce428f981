/*
 * Runs the shared auto verification with relation appurin; the no-argument constructor fixes the
 * main side to im_purinbill with no default ids, so main ids must come with each autoVerify call
 * or nothing verifies.
 */
package kd.fi.ap.mservice.verify;

import java.util.Set;

/**
 * 采购入库单与财务应付单自动核销（核销关系 appurin）
 */
public class ApPurAutoVerifyService extends AbstractAutoVerifyService {

    private static final String PUR_IN_BILL = "im_purinbill";

    /**
     * 由服务工厂创建：核销采购入库单，主方单据在核销时传入
     */
    public ApPurAutoVerifyService() {
        this(PUR_IN_BILL, null);
    }

    /**
     * @param entityKey 主方单据标识，即采购入库单
     * @param mainIds 主方单据ID
     */
    public ApPurAutoVerifyService(String entityKey, Set<Long> mainIds) {
        super(entityKey, mainIds);
    }

    @Override
    protected String getVerifyRelation() {
        return "appurin";
    }
}
