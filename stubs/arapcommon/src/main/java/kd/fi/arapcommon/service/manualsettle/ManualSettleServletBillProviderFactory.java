// Stand-in for the AR/AP module's choice of the bill providers of the manual settlement screen: which bills each side of a settle relation shows.
package kd.fi.arapcommon.service.manualsettle;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Main and assistant bills of each settle relation: appaysettle payables and payments,
 * aparsettle payables and receivables, aprecsettle receipts and payments, payrecsettle payments
 * and receipts, apself payables on both sides and payself payments on both sides (the main side
 * then shows the positive rows, the assistant side the negative ones).
 */
public class ManualSettleServletBillProviderFactory {

    /** The provider of the main side's bills of the param's settle relation. */
    public static ManualSettleServletBillProvider getMainBillProvider(ManualProviderParam param) {
        return new ManualSettleServletBillProvider(param, entities(param.getSettleRelation())[0], true);
    }

    /** The provider of the assistant side's bills of the param's settle relation. */
    public static ManualSettleServletBillProvider getAsstBillProvider(ManualProviderParam param) {
        return new ManualSettleServletBillProvider(param, entities(param.getSettleRelation())[1], false);
    }

    private static String[] entities(String settleRelation) {
        if (settleRelation == null) {
            settleRelation = "";
        }
        switch (settleRelation) {
            case "appaysettle":
                return new String[] {"ap_finapbill", "cas_paybill"};
            case "aparsettle":
                return new String[] {"ap_finapbill", "ar_finarbill"};
            case "aprecsettle":
                return new String[] {"cas_recbill", "cas_paybill"};
            case "payrecsettle":
                return new String[] {"cas_paybill", "cas_recbill"};
            case "apself":
                return new String[] {"ap_finapbill", "ap_finapbill"};
            case "payself":
                return new String[] {"cas_paybill", "cas_paybill"};
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的结算关系：%s",
                    "ManualSettleServletBillProviderFactory_0", "fi-arapcommon"), settleRelation));
        }
    }
}
