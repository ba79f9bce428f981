/*
 * Chooses the manual verification service for a verification relation. The relation is compared
 * with each supported VerifyRelationEnum value in turn, and the first match returns a new
 * ManualVerifyService built from a main-side entity key, an assist-side entity key and the
 * relation itself. A relation that matches none of the branches ends in a KDBizException whose
 * localized message carries the relation.
 */
package kd.fi.ap.mservice.verify;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.ap.mservice.IManualVerifyService;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyRelationEnum;

/**
 * 核销服务工厂：按核销关系取手工核销服务，主方、辅方单据为手工核销查询取数的单据（退货为负数的入库单）
 */
public class VerifyServiceFactory {

    private static final String FINAPBILL = "ap_finapbill";

    private static final String PURINBILL = "im_purinbill";

    /**
     * @param verifyRelation 核销关系
     * @return 该核销关系的手工核销服务，每次取得新实例
     */
    public static IManualVerifyService getManualService(String verifyRelation) {
        // This key is read on every call, even for relations that never use it, and it comes from
        // VerifyServiceHelper rather than from a constant.
        String omInBillKey = VerifyServiceHelper.getOmInBillKey();
        // Purchase inbound and purchase return share one entity pair, so only the relation string
        // passed on tells the service which one applies.
        if (VerifyRelationEnum.APPURIN.getValue().equals(verifyRelation)
                || VerifyRelationEnum.APPURRETURN.getValue().equals(verifyRelation)) {
            return new ManualVerifyService(PURINBILL, FINAPBILL, verifyRelation);
        } else if (VerifyRelationEnum.PURSELF.getValue().equals(verifyRelation)) {
            return new ManualVerifyService(PURINBILL, PURINBILL, verifyRelation);
        } else if (VerifyRelationEnum.APPURRECED.getValue().equals(verifyRelation)) {
            return new ManualVerifyService("im_purreceivebill", FINAPBILL, verifyRelation);
        } else if (VerifyRelationEnum.APOMIN.getValue().equals(verifyRelation)
                || VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRelation)) {
            return new ManualVerifyService(omInBillKey, FINAPBILL, verifyRelation);
        } else if (VerifyRelationEnum.OMINSELF.getValue().equals(verifyRelation)) {
            return new ManualVerifyService(omInBillKey, omInBillKey, verifyRelation);
        } else if (VerifyRelationEnum.APFINSELF.getValue().equals(verifyRelation)) {
            return new ManualVerifyService(FINAPBILL, FINAPBILL, verifyRelation);
        }
        throw new KDBizException(ResManager.loadKDString("核销关系%s没有对应的手工核销服务。", "VerifyServiceFactory_0",
                "fi-ap-mservice", new Object[]{verifyRelation}));
    }
}
