/*
 * Adapts the parent's entry settlement to financial payables through hooks that each branch on the
 * entity key, so other entities fall through to the parent unchanged. For a payable, the parent's
 * row write-back is followed by afterWriteBackEntry, which moves the row's local-currency amounts.
 * The bill write-back is followed by afterWriteBack, which updates the header amounts, the payment
 * plan rows and the settle status. moveBase and writeBackFinApHead are static so that
 * FinApSrcSettleService can apply the same arithmetic to source bills it loads itself.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Entry settlement where financial payables (ap_finapbill) take part: a payable settles on its
 * detail rows ("detailentry": unsettleamt down, settledamt up, their local amounts by the same share), and the bill's header amounts,
 * payment plan rows and settle status follow what its rows settled. Bills of other kinds keep the
 * entry fields of AbstractEntrySettleService.
 */
abstract class AbstractFinApEntrySettleService extends AbstractEntrySettleService {

    /**
     * Entity key compared against in every override below; any other entity key gets the parent's
     * behaviour.
     */
    protected static final String FINAPBILL = "ap_finapbill";

    /** 结算状态：未结算、部分结算、已结算 */
    static final String UNSETTLE = "unsettle";
    static final String PARTSETTLE = "partsettle";
    static final String SETTLED = "settled";

    @Override
    protected String getEntryKey(String entity) {
        // Payables settle on their detail rows rather than the parent's default entry.
        return FINAPBILL.equals(entity) ? "detailentry" : super.getEntryKey(entity);
    }

    @Override
    protected String getUnSettleField(String entity) {
        return FINAPBILL.equals(entity) ? "unsettleamt" : super.getUnSettleField(entity);
    }

    @Override
    protected String getSettledField(String entity) {
        return FINAPBILL.equals(entity) ? "settledamt" : super.getSettledField(entity);
    }

    @Override
    protected List<String> getWriteBackSelectors(String entity) {
        // The parent's selector list is extended in place and returned, so the parent's fields
        // stay first.
        List<String> selectors = super.getWriteBackSelectors(entity);
        if (FINAPBILL.equals(entity)) {
            // Every header, local-amount and plan-row field that the write-back methods below read
            // or set is listed here.
            selectors.add("settlestatus");
            selectors.add("unsettleamount");
            selectors.add("settleamount");
            selectors.add("unsettleamountbase");
            selectors.add("settleamountbase");
            selectors.add("detailentry.unsettleamtbase");
            selectors.add("detailentry.settledamtbase");
            selectors.add("planentity.id");
            selectors.add("planentity.unplansettleamt");
            selectors.add("planentity.plansettledamt");
            selectors.add("planentity.unplansettlelocamt");
            selectors.add("planentity.plansettledlocamt");
        }
        return selectors;
    }

    @Override
    protected void afterWriteBack(String entity, DynamicObject bill, BigDecimal settledAmt) {
        if (FINAPBILL.equals(entity)) {
            // The header is written back only for payables, with the amount the parent hands over
            // for this bill.
            writeBackFinApHead(bill, settledAmt);
        }
    }

    @Override
    protected void afterWriteBackEntry(String entity, DynamicObject entry, BigDecimal amt, BigDecimal unSettleAmt) {
        if (FINAPBILL.equals(entity)) {
            // The row's local amounts move in the same share as its original-currency amount, with
            // unSettleAmt taken as the open amount the share is based on.
            moveBase(entry, "unsettleamtbase", "settledamtbase", amt, unSettleAmt);
        }
    }

    /**
     * 本位币金额随原币结算金额按比例从未结算转到已结算：本位币金额 = 未结算本位币金额 × 结算金额 / 结算前未结算金额，
     * 结清时即全部未结算本位币金额，所以全部结算后本位币未结算金额恰为0。金额为负时即反向（反结算）。
     */
    static void moveBase(DynamicObject row, String unSettleBaseField, String settledBaseField, BigDecimal amt, BigDecimal openBefore) {
        BigDecimal openBase = row.getBigDecimal(unSettleBaseField);
        // A zero open amount returns with nothing moved, which also keeps the division below from
        // dividing by zero.
        if (openBefore.signum() == 0) {
            return;
        }
        // When the whole open amount settles, the full open local amount moves, so no rounding
        // remainder is left. Otherwise, for example, open base 1000.00, open 800 and settling 200
        // gives 1000.00 × 200 / 800 = 250.00, at scale max(2, 2) = 2.
        BigDecimal base = amt.compareTo(openBefore) == 0 ? openBase
                : openBase.multiply(amt).divide(openBefore, Math.max(openBase.scale(), 2), RoundingMode.HALF_UP);
        // The open local amount falls by the moved share and the settled local amount rises by it,
        // so their sum is unchanged.
        row.set(unSettleBaseField, openBase.subtract(base));
        row.set(settledBaseField, row.getBigDecimal(settledBaseField).add(base));
    }

    /**
     * 应付单表头未结算金额减少、已结算金额增加结算金额；结算金额再按付款计划行顺序依次冲减各行未结算金额；
     * 结算状态按表头金额更新：未结算金额为0即已结算，有已结算金额即部分结算。
     * Example: plan rows of 600 and 400 settling 700 leave 0 and 300 open.
     */
    static void writeBackFinApHead(DynamicObject bill, BigDecimal settledAmt) {
        // A zero amount leaves the header, plan rows and status untouched.
        if (settledAmt.signum() == 0) {
            return;
        }
        // This must run before unsettleamount is overwritten, because moveBase reads it as the
        // open amount before this settlement.
        moveBase(bill, "unsettleamountbase", "settleamountbase", settledAmt, bill.getBigDecimal("unsettleamount"));
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount").subtract(settledAmt);
        BigDecimal settleAmount = bill.getBigDecimal("settleamount").add(settledAmt);
        bill.set("unsettleamount", unSettleAmount);
        bill.set("settleamount", settleAmount);
        BigDecimal remainAmt = settledAmt;
        // Plan rows are consumed in collection order. For example, settling -150 against rows open
        // -100 and -80 takes -100 from the first and -50 from the second, leaving -30 open.
        for (DynamicObject planEntry : bill.getDynamicObjectCollection("planentity")) {
            BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
            // Rows whose open amount is zero or has the opposite sign are skipped, so no plan row
            // is pushed past zero.
            if (unSettleAmt.signum() != remainAmt.signum()) {
                continue;
            }
            // Each plan row takes at most its own open amount.
            BigDecimal curAmt = remainAmt.abs().compareTo(unSettleAmt.abs()) > 0 ? unSettleAmt : remainAmt;
            moveBase(planEntry, "unplansettlelocamt", "plansettledlocamt", curAmt, unSettleAmt);
            planEntry.set("unplansettleamt", unSettleAmt.subtract(curAmt));
            planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt").add(curAmt));
            remainAmt = remainAmt.subtract(curAmt);
            if (remainAmt.signum() == 0) {
                break;
            }
        }
        // The status is judged by the header totals. A zero open amount means settled even if
        // nothing was settled, and a reverse settlement that brings settleamount back to zero
        // returns the bill to unsettled.
        if (unSettleAmount.signum() == 0) {
            bill.set("settlestatus", SETTLED);
        } else if (settleAmount.signum() != 0) {
            bill.set("settlestatus", PARTSETTLE);
        } else {
            bill.set("settlestatus", UNSETTLE);
        }
    }
}
