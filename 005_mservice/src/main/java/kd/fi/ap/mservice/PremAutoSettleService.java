package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 质保金自动结算：质保金应付单（ispremium）按其金额结算源财务应付单（PREMSETTLE）。
 * The retention bill itself stays open until the retention is paid.
 */
public class PremAutoSettleService extends AbstractSrcBillAutoSettleService {

    @Override
    protected String getSettleRelation() {
        // PREMSETTLE is served by FinApSrcSettleService through SettleServiceFactory.
        return SettleRelationEnum.PREMSETTLE.getValue();
    }

    @Override
    protected String getFlagField() {
        return "ispremium";
    }
}
