package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 转单生成财务应付单，初始化分录的未核销、未锁定、未结算金额
 */
public class All2FinApEntryConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Each detail row of every generated payable starts fully open. The unverified amount equals
     * the row amount, the lockable and unsettled amounts the payable amount, so e_amount 100 with
     * e_pricetaxtotal 106 sets 100, 106 and 106.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_finapbill");

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject finAPBill = entity.getDataEntity();
            // 分录行
            DynamicObjectCollection entries = finAPBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                BigDecimal amount = entry.getBigDecimal("e_amount");
                BigDecimal payableAmt = entry.getBigDecimal("e_pricetaxtotal");
                // The local-currency unsettled amount is copied from e_pricetaxtotalbase and is not
                // recomputed from e_pricetaxtotal.
                BigDecimal payableAmtLoc = entry.getBigDecimal("e_pricetaxtotalbase");
                // 未核销金额 = 金额
                entry.set("e_unverifyamount", amount);
                // 可锁定金额 = 应付金额
                entry.set("unlockamt", payableAmt);
                // 原币未结算金额 = 应付金额
                entry.set("unsettleamt", payableAmt);
                // 本币未结算金额 = 本币应付金额
                entry.set("unsettleamtbase", payableAmtLoc);
            }
        }
    }

}
