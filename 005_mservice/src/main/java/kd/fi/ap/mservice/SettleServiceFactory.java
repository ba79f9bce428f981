/*
 * Maps a settlement relation code to a service object. getService returns automatic services, and
 * getManualService returns services for the manual settlement screen, mostly by wrapping an entry
 * settlement service in EntryManualSettleService. Every call builds a new object, so instances
 * carry no state between callers. A code without a branch ends in a KDBizException that names the
 * code.
 */
package kd.fi.ap.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.IManualSettleService;

/**
 * 结算服务工厂：按结算关系取应付的结算服务，每次取得新实例
 */
public class SettleServiceFactory {

    /**
     * @param settleRelation 结算关系
     * @return 该结算关系的结算服务
     */
    public static AbstractSettleTemplate getService(String settleRelation) {
        // Each comparison calls equals on the constant, so a null relation does not throw here but
        // falls through to the exception.
        if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
            return new PayRecSettleService();
        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            return new PaySelfSettleService();
        } else if (SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation)) {
            return new LiquidationSettleService();
        } else if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            return new ApPaySettleService();
        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            return new ApSelfSettleService();
        } else if (SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation)
                || SettleRelationEnum.PREMSETTLE.getValue().equals(settleRelation)) {
            // Transfer and retention settlement share one class, which is told which of the two
            // relations it serves.
            return new FinApSrcSettleService(settleRelation);
        }
        // Reached by every relation not listed above, including APARSETTLE and APRECSETTLE, which
        // have only manual services.
        throw new KDBizException(ResManager.loadKDString("结算关系%s没有对应的结算服务。", "SettleServiceFactory_0",
                "fi-ap-mservice", new Object[]{settleRelation}));
    }

    /**
     * @param settleRelation 手工结算界面选择的结算关系
     * @return 该结算关系的手工结算服务
     */
    public static IManualSettleService getManualService(String settleRelation) {
        // Payment-receipt settlement has its own manual class; the other relations wrap the same
        // entry services used automatically, so their matching rules are the same in both modes.
        if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
            return new PayRecManualSettleService();
        } else if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            return new EntryManualSettleService(new ApPaySettleService());
        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            return new EntryManualSettleService(new ApSelfSettleService());
        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            return new EntryManualSettleService(new PaySelfSettleService());
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            return new EntryManualSettleService(new ApArSettleService());
        } else if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
            return new EntryManualSettleService(new RecPaySettleService());
        }
        // Relations such as APLIQUIDATIONSETTLE, PAYTRANS and PREMSETTLE have no manual service
        // and end here.
        throw new KDBizException(ResManager.loadKDString("结算关系%s没有对应的手工结算服务。", "SettleServiceFactory_1",
                "fi-ap-mservice", new Object[]{settleRelation}));
    }
}
