// Stand-in for the AR/AP module's check of a financial bill's open amounts: each detail row's unverified and unsettled amounts lie within its amounts.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FinBillCheckAmtValidator extends AbstractValidator {

    private final boolean isAr;

    /** isAr: the bills are receivables ("entry" rows) rather than payables ("detailentry" rows). */
    public FinBillCheckAmtValidator(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * On each row the unverified amount ("e_unverifyamount") has the sign of the amount
     * ("e_amount") and is not larger, and the unsettled amount ("unsettleamt") has the sign of the
     * total with tax ("e_pricetaxtotal") and is not larger; a zero open amount always passes.
     * Transfer bills ("istanspay") verify nothing, so their unverified amounts are not checked.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean transfer = bill.getBoolean("istanspay");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (!transfer && !within(row.getBigDecimal("e_unverifyamount"), row.getBigDecimal("e_amount"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：第%2$s行未核销金额超出金额范围，请检查。", "FinBillCheckAmtValidator_0", "fi-arapcommon"),
                        dataEntity.getBillNo(), i + 1));
                }
                if (!within(row.getBigDecimal("unsettleamt"), row.getBigDecimal("e_pricetaxtotal"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：第%2$s行未结算金额超出应付金额范围，请检查。", "FinBillCheckAmtValidator_1", "fi-arapcommon"),
                        dataEntity.getBillNo(), i + 1));
                }
            }
        }
    }

    private static boolean within(BigDecimal open, BigDecimal amount) {
        return open.signum() == 0 || open.signum() == amount.signum() && open.abs().compareTo(amount.abs()) <= 0;
    }
}
