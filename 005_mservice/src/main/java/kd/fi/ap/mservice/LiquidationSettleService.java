/*
 * Plugs clearing-bill rules into the inherited entry settlement flow. The hooks decide which
 * payable detail row may meet which clearing row, name the entry collection and amount fields on
 * each side, and add the extra fields to load. afterWriteBack then carries each payable's settled
 * total to its header totals and to its payment plan rows.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 清算单结算：主方为财务应付单，辅方为由其生成的清算单。清算单分录只与其来源应付单明细
 * （sourcebillid、sourceentryid）结算，双方未结算金额同时减少；应付单表头未结算金额、已结算金额
 * 及付款计划行的未结算金额随之更新。结算关系记为 APLIQUIDATIONSETTLE。
 */
public class LiquidationSettleService extends AbstractEntrySettleService {

    /**
     * Every hook compares the entity with this key. Any other entity, which here is the clearing
     * bill, takes the other branch.
     */
    private static final String FINAPBILL = "ap_finapbill";

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APLIQUIDATIONSETTLE.getValue();
    }

    /**
     * 清算单分录只结算其来源应付单的明细行；未记来源分录时可结算来源应付单的任一明细行。
     */
    @Override
    protected boolean canSettle(SettleRow mainRow, SettleRow asstRow) {
        // Rows with opposite signs never meet, and a zero open amount only pairs with another
        // zero.
        if (asstRow.entry == null || mainRow.openAmt.signum() != asstRow.openAmt.signum()) {
            return false;
        }
        // A source entry id of 0 means no source row was recorded. For example, sourcebillid 100
        // with sourceentryid 0 matches every detail row of payable 100, while sourceentryid 7
        // matches only row 7 of that payable.
        long sourceEntryId = asstRow.entry.getLong("sourceentryid");
        return asstRow.entry.getLong("sourcebillid") == mainRow.billId
                && (sourceEntryId == 0 || sourceEntryId == mainRow.entryId);
    }

    @Override
    protected String getEntryKey(String entity) {
        // Payables keep their settlement rows in detailentry, and clearing bills keep them in
        // entryentity.
        return FINAPBILL.equals(entity) ? "detailentry" : "entryentity";
    }

    @Override
    protected String getUnSettleField(String entity) {
        // Both sides keep their open amount under the same field name.
        return "unsettleamt";
    }

    /**
     * 清算单分录不记已结算金额
     */
    @Override
    protected String getSettledField(String entity) {
        return FINAPBILL.equals(entity) ? "settledamt" : null;
    }

    @Override
    protected List<String> getWriteBackSelectors(String entity) {
        // The payable's header totals and plan fields added here are exactly the fields
        // afterWriteBack reads and sets, so they must be loaded with the bill.
        List<String> selectors = super.getWriteBackSelectors(entity);
        if (FINAPBILL.equals(entity)) {
            selectors.add("unsettleamount");
            selectors.add("settleamount");
            selectors.add("planentity.id");
            selectors.add("planentity.unplansettleamt");
            selectors.add("planentity.plansettledamt");
        }
        return selectors;
    }

    /**
     * 应付单表头未结算金额减少、已结算金额增加；结算金额再按付款计划行顺序依次冲减各行未结算金额。
     */
    @Override
    protected void afterWriteBack(String entity, DynamicObject bill, BigDecimal settledAmt) {
        // Clearing bills have no header totals to update here, and a zero settlement changes
        // nothing.
        if (!FINAPBILL.equals(entity) || settledAmt.signum() == 0) {
            return;
        }
        bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").subtract(settledAmt));
        bill.set("settleamount", bill.getBigDecimal("settleamount").add(settledAmt));
        BigDecimal remainAmt = settledAmt;
        for (DynamicObject planEntry : bill.getDynamicObjectCollection("planentity")) {
            BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
            // A plan row is skipped when its open amount has a different sign from the amount
            // left, or is zero, so a red settlement only reduces red plan rows.
            if (unSettleAmt.signum() != remainAmt.signum()) {
                continue;
            }
            // Takes whichever is smaller by absolute value. With 150 left and plan rows open 100
            // and 80, the first row takes 100 (50 left) and the second takes 50 (30 stays open).
            BigDecimal curAmt = remainAmt.abs().compareTo(unSettleAmt.abs()) > 0 ? unSettleAmt : remainAmt;
            planEntry.set("unplansettleamt", unSettleAmt.subtract(curAmt));
            planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt").add(curAmt));
            remainAmt = remainAmt.subtract(curAmt);
            // Stops as soon as the whole settled amount has been placed on plan rows.
            if (remainAmt.signum() == 0) {
                break;
            }
        }
    }
}
