package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应付单提交：质保金（保费）校验。
 * The retention (premiumamt) is held back from settlement: on submit and audit it is occupied
 * before the bill settles with its prepayment rows, so those rows may settle at most the payable
 * amount less the retention. The rate is a percentage between 0 and 100, and a retention bill
 * (ispremium) made from another payable holds no retention of its own. Direction and size of the
 * retention against the payable amount are checked by FinApBillSubmitValidator.
 */
public class FinApSubmitPremiumValidator extends AbstractValidator {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal premiumRate = bill.getBigDecimal("premiumrate");
            // An out-of-range rate is reported, but the checks below still run, so one bill can
            // get several messages.
            if (premiumRate.signum() < 0 || premiumRate.compareTo(HUNDRED) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("质保金比例需在0到100之间，请修改后提交。",
                        "FinApSubmitPremiumValidator_0", "fi-ap-opplugin"));
            }
            BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");
            // With no retention, nothing else is checked, even for a retention bill.
            if (premiumAmt.signum() == 0) {
                continue;
            }
            // A retention bill that enters a retention is reported, and its settlement limit is
            // not checked.
            if (bill.getBoolean("ispremium")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("质保金应付单不允许录入质保金，请修改后提交。",
                        "FinApSubmitPremiumValidator_1", "fi-ap-opplugin"));
                continue;
            }
            BigDecimal preSettleAmt = BigDecimal.ZERO;
            for (DynamicObject preEntry : bill.getDynamicObjectCollection("preentry")) {
                preSettleAmt = preSettleAmt.add(preEntry.getBigDecimal("y_settleamt"));
            }
            // With no prepayment settlement, there is nothing to limit.
            if (preSettleAmt.signum() == 0) {
                continue;
            }
            // Magnitudes are compared so red bills are checked the same way. Example: a payable of
            // 1000 with a retention of 50 may settle 950 through its prepayment rows, not 960.
            BigDecimal settleableAmt = bill.getBigDecimal("pricetaxtotal").subtract(premiumAmt);
            // Only sizes are compared, not signs. toPlainString keeps the amounts in the message
            // out of exponent notation.
            if (preSettleAmt.abs().compareTo(settleableAmt.abs()) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("预付行本次结算金额合计%1$s大于可结算金额%2$s（应付金额减去质保金金额），请修改后提交。",
                        "FinApSubmitPremiumValidator_2", "fi-ap-opplugin", preSettleAmt.toPlainString(), settleableAmt.toPlainString()));
            }
        }
    }
}
