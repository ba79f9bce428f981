// Stand-in for the AR/AP module's handling of the prepayment rows ("preentry") of financial bills: the payment or refund bills they name and the amounts they settle.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArApRecOrPayBillHelper {

    /** Drops the prepayment rows that name no bill ("y_billid") and settle nothing ("y_settleamt"). */
    public static void removeEmptyPreEntry(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("preentry").removeIf(
                row -> row.getLong("y_billid") == 0L && row.getBigDecimal("y_settleamt").signum() == 0);
        }
    }

    /**
     * Puts each bill's prepayment rows in the order of the dates of the bills they name
     * ("y_date"), rows without one last, and numbers them ("seq") from 1 again.
     */
    public static void sortPreEntryByDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("preentry");
            rows.sort(Comparator.comparing((DynamicObject row) -> row.getDate("y_date"),
                Comparator.nullsLast(Comparator.naturalOrder())));
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    /**
     * Refreshes each prepayment row's "y_unsettleamt" with what the bill it names has unsettled
     * now: the "e_unsettledamt" of its "entry" rows, on payment bills ("y_billtype" "cas_paybill")
     * only the rows of the financial bill's org; payable refund bills ("ap_paidbill") otherwise.
     * Rows naming a bill that is gone keep their value.
     */
    public static void updateHistoryPreEntrySettleAmt(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long orgId = bill.getLong("org.id");
            for (DynamicObject row : bill.getDynamicObjectCollection("preentry")) {
                long preBillId = row.getLong("y_billid");
                if (preBillId == 0L) {
                    continue;
                }
                boolean isPay = "cas_paybill".equals(row.getString("y_billtype"));
                DynamicObject preBill = BusinessDataServiceHelper.loadSingle(preBillId, isPay ? "cas_paybill" : "ap_paidbill");
                if (preBill == null) {
                    continue;
                }
                BigDecimal open = BigDecimal.ZERO;
                for (DynamicObject preRow : preBill.getDynamicObjectCollection("entry")) {
                    long rowOrg = preRow.getLong("settleorg.id");
                    if (isPay && rowOrg != 0L && rowOrg != orgId) {
                        continue;
                    }
                    open = open.add(preRow.getBigDecimal("e_unsettledamt"));
                }
                row.set("y_unsettleamt", open);
            }
        }
    }
}
