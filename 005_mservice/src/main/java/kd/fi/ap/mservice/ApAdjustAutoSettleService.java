package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 调整单自动结算：红字调整单（isadjust）与其源财务应付单自身结算（APSELF），调整单各行只冲销
 * 其源单分录，双方未结算金额同时减少。The caller decides whether the source can still take the
 * adjustment.
 */
public class ApAdjustAutoSettleService extends AbstractSrcBillAutoSettleService {

    @Override
    protected String getSettleRelation() {
        // Recorded under APSELF, the same relation used when blue and red payable rows settle
        // manually.
        return SettleRelationEnum.APSELF.getValue();
    }

    @Override
    protected String getFlagField() {
        return "isadjust";
    }
}
