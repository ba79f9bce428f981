package kd.fi.ap.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应付付款结算：主方为财务应付单明细，辅方为付款单（cas_paybill）或付款处理单（ap_paidbill）分录。
 * A payable row settles with payment rows of the same direction: blue payables with payments,
 * red payables with refunds, both open amounts going down, and only bills of the same counterparty
 * (the payable's asstacttype and asstact, the payment's payeetype and payee) and currency meet. When only rows of the same core bill
 * may meet, a payable row (corebillentryid, corebillno) settles only with payment rows of that
 * core bill (e_corebillentryid, e_corebillno). The relation is APPAYSETTLE.
 */
public class ApPaySettleService extends AbstractFinApEntrySettleService {

    /**
     * False unless the caller sets it, so rows meet regardless of core bill by default.
     */
    private boolean onlyByCoreBill;

    /**
     * @param onlyByCoreBill 是否只结算核心单据相同的分录
     */
    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APPAYSETTLE.getValue();
    }

    @Override
    protected boolean canSettle(SettleRow mainRow, SettleRow asstRow) {
        if (mainRow.openAmt.signum() != asstRow.openAmt.signum()) {
            return false;
        }
        // The counterparty and currency check reads both bill headers, so rows without an entry
        // skip it and match on direction alone.
        if (mainRow.entry != null && asstRow.entry != null
                && !isSameAsstactAndCurrency((DynamicObject) mainRow.entry.getParent(), (DynamicObject) asstRow.entry.getParent())) {
            return false;
        }
        if (!onlyByCoreBill) {
            return true;
        }
        // Rows handed over as settlement items carry no core bill, so they cannot be matched.
        if (mainRow.entry == null || asstRow.entry == null) {
            return false;
        }
        return isSameCoreBill(mainRow.entry, asstRow.entry);
    }

    private boolean isSameAsstactAndCurrency(DynamicObject apBill, DynamicObject payBill) {
        // The payable's asstacttype is compared with the payment's payeetype, and asstact with
        // payee.
        return apBill.getString("asstacttype").equals(payBill.getString("payeetype"))
                && apBill.getLong("asstact") == payBill.getLong("payee") && apBill.getLong("currency") == payBill.getLong("currency");
    }

    /**
     * 核心单据分录都有时按分录匹配，否则按核心单据编号匹配
     */
    private boolean isSameCoreBill(DynamicObject apRow, DynamicObject payRow) {
        long apCoreEntryId = apRow.getLong("corebillentryid");
        long payCoreEntryId = payRow.getLong("e_corebillentryid");
        // Zero means no core entry was recorded. Example: ids 0 and 42 fall back to comparing
        // corebillno.
        if (apCoreEntryId != 0 && payCoreEntryId != 0) {
            return apCoreEntryId == payCoreEntryId;
        }
        String apCoreBillNo = apRow.getString("corebillno");
        // An empty core bill number never matches, so two rows without any core bill do not settle
        // together.
        return !apCoreBillNo.isEmpty() && apCoreBillNo.equals(payRow.getString("e_corebillno"));
    }
}
