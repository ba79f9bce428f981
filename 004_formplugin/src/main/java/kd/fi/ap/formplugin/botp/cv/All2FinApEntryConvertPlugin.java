/*
 * After a conversion produces financial payable bills, this seeds the open balances of each detail
 * row. The unverified, lockable and unsettled amounts start at the row amount, and the unsettled
 * local amount starts at the row's local amount.
 */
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

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only targets of entity ap_finapbill are processed; any other targets in the set keep
        // their converted values.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_finapbill");

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject finAPBill = entity.getDataEntity();
            // 分录行
            DynamicObjectCollection entries = finAPBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                // Example: a row with amount 100 and local amount 700 ends with unverified,
                // lockable and unsettled amounts of 100 and an unsettled local amount of 700,
                // since nothing has been verified, locked or settled yet.
                BigDecimal amount = entry.getBigDecimal("e_amount");
                BigDecimal amountLoc = entry.getBigDecimal("e_amountbase");
                // 未核销金额 = 金额
                entry.set("e_unverifyamount", amount);
                // 可锁定金额 = 金额
                entry.set("unlockamt", amount);
                // 原币未结算金额 = 金额
                entry.set("unsettleamt", amount);
                // 本币未结算金额 = 本币金额
                entry.set("unsettleamtbase", amountLoc);
            }
        }
    }

}
