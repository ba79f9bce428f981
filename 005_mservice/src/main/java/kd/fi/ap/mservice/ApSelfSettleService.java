package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应付自身结算：蓝字应付明细与红字应付明细相互冲销，双方未结算金额同时向0减少。
 * A red row made from a payable row (e_sourcebillid, e_sourcebillentryid), such as the row of an
 * adjust bill, settles only with that source row when it meets its source bill; other rows pair
 * in the order given. The relation is APSELF, and the blue payable is the record's main bill.
 */
public class ApSelfSettleService extends AbstractFinApEntrySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APSELF.getValue();
    }

    @Override
    protected boolean canSettle(SettleRow mainRow, SettleRow asstRow) {
        // Pairs opposite directions only; two zero amounts never pair.
        if (mainRow.openAmt.signum() == asstRow.openAmt.signum()) {
            return false;
        }
        // Only a red row made from this very bill is held to its source row; all others pair in
        // order.
        if (asstRow.entry == null || asstRow.entry.getLong("e_sourcebillid") != mainRow.billId) {
            return true;
        }
        long sourceEntryId = asstRow.entry.getLong("e_sourcebillentryid");
        // A zero source entry id lets it take any row of its source bill.
        return sourceEntryId == 0 || sourceEntryId == mainRow.entryId;
    }
}
