// Stand-in for the AR/AP module's check of a financial bill's prepayment rows ("preentry"): the bills they name exist and still have the amounts the rows settle.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.APSettleStatusEnum;

public class FinBillPreInfoValidator extends AbstractValidator {

    private final boolean isAr;

    /**
     * isAr: receivables, whose rows name receipt bills ("cas_recbill") or receivable refund bills
     * ("ar_receivedbill"); otherwise payables, whose rows name payment bills ("cas_paybill") or
     * payable refund bills ("ap_paidbill").
     */
    public FinBillPreInfoValidator(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * For the rows with a settle amount ("y_settleamt"): each names its bill ("y_billid",
     * "y_billtype"), the amounts share the direction of the bill's total with tax and together are
     * not larger; and each named bill exists and its unsettled amount ("e_unsettledamt" of its
     * "entry" rows; on payment and receipt bills only the rows of the bill's org) covers what the
     * rows settle against it, as long as the bill has settled nothing yet ("settlestatus" empty or
     * "unsettle"; afterwards the named bills already gave their amounts).
     */
    @Override
    public void validate() {
        String cashEntity = isAr ? "cas_recbill" : "cas_paybill";
        String refundEntity = isAr ? "ar_receivedbill" : "ap_paidbill";
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("preentry");
            if (rows.isEmpty()) {
                continue;
            }
            BigDecimal total = bill.getBigDecimal("pricetaxtotal");
            BigDecimal settleSum = BigDecimal.ZERO;
            Map<String, BigDecimal> settleByBill = new LinkedHashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                if (settleAmt.signum() == 0) {
                    continue;
                }
                long preBillId = row.getLong("y_billid");
                if (preBillId == 0L) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：预付信息第%2$s行未选择单据。",
                        "FinBillPreInfoValidator_0", "fi-arapcommon"), dataEntity.getBillNo(), i + 1));
                    continue;
                }
                if (total.signum() != 0 && settleAmt.signum() != total.signum()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：预付信息第%2$s行结算金额方向与单据金额方向不一致。", "FinBillPreInfoValidator_1", "fi-arapcommon"),
                        dataEntity.getBillNo(), i + 1));
                }
                settleSum = settleSum.add(settleAmt);
                String preEntity = cashEntity.equals(row.getString("y_billtype")) ? cashEntity : refundEntity;
                settleByBill.merge(preEntity + "#" + preBillId, settleAmt, BigDecimal::add);
            }
            if (settleSum.abs().compareTo(total.abs()) > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "%s：预付信息结算金额合计不能大于单据金额。", "FinBillPreInfoValidator_2", "fi-arapcommon"), dataEntity.getBillNo()));
            }
            String settleStatus = bill.getString("settlestatus");
            if (!settleStatus.isEmpty() && !APSettleStatusEnum.UNSETTLE.getValue().equals(settleStatus)) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> entry : settleByBill.entrySet()) {
                String[] key = entry.getKey().split("#");
                DynamicObject preBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(key[1]), key[0]);
                if (preBill == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：预付信息引用的单据（%2$s）不存在或已删除。", "FinBillPreInfoValidator_3", "fi-arapcommon"),
                        dataEntity.getBillNo(), key[1]));
                    continue;
                }
                BigDecimal open = BigDecimal.ZERO;
                long orgId = bill.getLong("org.id");
                for (DynamicObject preRow : preBill.getDynamicObjectCollection("entry")) {
                    long rowOrg = preRow.getLong("settleorg.id");
                    if (cashEntity.equals(key[0]) && rowOrg != 0L && rowOrg != orgId) {
                        continue;
                    }
                    open = open.add(preRow.getBigDecimal("e_unsettledamt"));
                }
                if (open.abs().compareTo(entry.getValue().abs()) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：预付信息引用的单据%2$s未结算金额不足。", "FinBillPreInfoValidator_4", "fi-arapcommon"),
                        dataEntity.getBillNo(), preBill.getString("billno")));
                }
            }
        }
    }
}
