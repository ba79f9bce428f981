/*
 * Checks an accounts-payable bill of entity "ap_finapbill" for settlement amounts that disagree
 * with its settlement status. dataCheck first runs FinApQtyAndAmtDataCheck.returnResult on the
 * bill and, only if that passes, dispatches on "settlestatus" to one of three status checkers.
 * Each checker tests the header amounts, then walks the detail rows and the plan rows: it runs a
 * magnitude bounds check per row, then the status rule, and adds up settled and unsettled amounts.
 * It finally compares those sums with the header. Every check stops at the first failure and
 * returns a DataCheckResult carrying a localized message; a no-argument DataCheckResult is
 * returned when everything passes.
 */
package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

@SuppressWarnings({"all", "AlibabaLowerCamelCaseVariableNaming", "AlibabaLowerCamelCaseVariableNaming"})
public class FinApErrorDataCheck extends AbstractDataCheck {
    // Names the entity whose bills are loaded and handed to the checks.
    @Override
    public String getEntityName() {
        return "ap_finapbill";
    }

    // Header fields come first, then "planentity.*" plan-row paths and "detailentry.*" detail-row
    // paths, so each row collection is loaded with the listed properties. planentity.id and the
    // verify and quantity fields are not read by any method of this class.
    @Override
    public List<String> listSelector() {
        // 16 is only an initial capacity; the list ends up with 23 entries, and ArrayList grows
        // past its capacity on its own.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("pricetaxtotal");
        selector.add("settleamount");
        selector.add("unsettleamount");
        selector.add("settlestatus");
        //计划行
        selector.add("planentity.seq");
        selector.add("planentity.plansettledamt");
        selector.add("planentity.planpricetax");
        selector.add("planentity.unplansettleamt");
        selector.add("planentity.planlockedamt");
        selector.add("planentity.unplanlockamt");
        //物料行
        selector.add("detailentry.seq");
        selector.add("detailentry.e_pricetaxtotal");
        selector.add("detailentry.settledamt");
        selector.add("detailentry.unsettleamt");
        selector.add("detailentry.lockedamt");
        selector.add("detailentry.unlockamt");

        //计划行 id字段
        selector.add("planentity.id");
        //物料行核销及数量金额字段
        selector.add("detailentry.verifyquantity");
        selector.add("detailentry.verifyamount");
        selector.add("detailentry.e_amount");
        selector.add("detailentry.quantity");

        return selector;
    }

    // Adds no restriction of its own and returns the superclass base filter unchanged.
    @Override
    public QFilter getExtendQFilter() {
        return this.getBaseFilter();
    }

    @Override
    public boolean isBatch() {
        return false;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        return null;
    }

    // Order matters: the quantity-and-amount check runs first, and a failing result from it is
    // returned as is, so the status rules below only ever see bills that passed it.
    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        FinApQtyAndAmtDataCheck check = new FinApQtyAndAmtDataCheck();
        DataCheckResult result = check.returnResult(bill);
        if (result.isSuccess()) {
            String settleStatus = bill.getString("settlestatus");
            // A switch on a String throws NullPointerException when the value is null. A status
            // other than the three cases gets the same empty result that the checkers return on
            // success, so no amount rule is applied to it.
            switch (settleStatus) {
                case "unsettle":
                    return checkUnsettle(bill);
                case "partsettle":
                    return checkPartSettle(bill);
                case "settled":
                    return checkSettled(bill);
                default:
                    return new DataCheckResult();
            }
        }
        return result;
    }

    /**
     * 单据结算状态=未结算，部分数据错误校验
     *
     * @param bill 单据
     * @return 校验结果
     */
    public DataCheckResult checkUnsettle(DynamicObject bill) {
        String msg;

        //单据头金额校验
        BigDecimal recAmount = bill.getBigDecimal("pricetaxtotal");
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount");
        // compareTo ignores scale, so 100.00 and 100 count as equal here; BigDecimal.equals would
        // treat them as different.
        if (!(settleAmount.compareTo(BigDecimal.ZERO) == 0 && unSettleAmount.compareTo(recAmount) == 0)) {
            msg = ResManager.loadKDString("结算状态 = 未结算时，已结算金额不等于0，或者未结算金额不等于应收金额。",
                    "FinApErrorDataCheck_0", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        //定义计算用字段
        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO;

        //单据校验及计算(物料行校验)
        final DynamicObjectCollection entryList = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : entryList) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_settledamt = entry.getBigDecimal("settledamt");
            BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");
            BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");
            BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");

            //通用校验 --- 已结算金额、已锁定金额、未结算金额、未锁定金额、均不大于应收金额
            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            // The condition is true when the map's "isTrue" flag is false, that is, when a bound
            // was broken. entryComonCheck always puts that key, so the unboxing cannot meet a
            // missing value.
            if (Boolean.TRUE.equals(!(Boolean) entryMap.get("isTrue"))) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            //既定校验  ---  未结算状态：已结算 = 0  &&  未结算 = 应收
            if (e_settledamt.compareTo(BigDecimal.ZERO) == 0 && e_unsettleamt.compareTo(e_recamount) == 0) {
                entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
                entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);
            } else {
                msg = ResManager.loadKDString("结算状态 = 未结算时，物料行第%s行，已结算金额不等于0，"
                        + "或者未结算金额不等于应收金额。", "FinApErrorDataCheck_1", "fi-ap-formplugin", e_seq);
                return new DataCheckResult(msg);
            }

        }


        //计划行校验
        final DynamicObjectCollection planList = bill.getDynamicObjectCollection("planentity");
        // Plan rows get the same two steps as detail rows: first the bounds check, then the
        // unsettled rule on plansettledamt and unplansettleamt against planpricetax.
        for (DynamicObject row : planList) {
            BigDecimal amount = row.getBigDecimal("planpricetax");
            BigDecimal settleAmt = row.getBigDecimal("plansettledamt");
            BigDecimal unSettleAmt = row.getBigDecimal("unplansettleamt");
            BigDecimal lockedAmt = row.getBigDecimal("planlockedamt");
            BigDecimal unLockedAmt = row.getBigDecimal("unplanlockamt");
            int seq = row.getInt("seq");

            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            if (Boolean.TRUE.equals(!(Boolean) planMap.get("isTrue"))) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            if (settleAmt.compareTo(BigDecimal.ZERO) == 0 && unSettleAmt.compareTo(amount) == 0) {
                planSettleAmtSum = planSettleAmtSum.add(settleAmt);
                planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);
            } else {
                msg = ResManager.loadKDString("结算状态 = 未结算时，计划行第%s行，已结算金额不等于0，"
                        + "或者未结算金额不等于应收金额。", "FinApErrorDataCheck_2", "fi-ap-formplugin", seq);
                return new DataCheckResult(msg);
            }

        }

        //物料行合计校验
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("物料行已结算金额合计不等于表头已结算金额。", "FinApErrorDataCheck_3", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }
        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("物料行未结算金额合计不等于表头未结算金额。", "FinApErrorDataCheck_4", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        //计划行合计校验
        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("计划行已结算金额合计不等于表头已结算金额。", "FinApErrorDataCheck_5", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }
        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("计划行未结算金额合计不等于表头未结算金额。", "FinApErrorDataCheck_6", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }


        return new DataCheckResult();
    }


    /**
     * 单据结算状态=部分结算，部分数据错误校验
     *
     * @param bill 单据
     * @return 校验结果
     */
    public DataCheckResult checkPartSettle(DynamicObject bill) {
        String msg;

        //单据头金额校验
        BigDecimal recAmount = bill.getBigDecimal("pricetaxtotal");
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount");
        // Uses compareTo on the sum, so a difference of scale between the operands, such as 30.00
        // + 70 against 100, still passes.
        if (settleAmount.add(unSettleAmount).compareTo(recAmount) != 0) {
            msg = ResManager.loadKDString("结算状态 = 部分结算时，已结算金额 + 未结算金额不等于应收金额。",
                    "FinApErrorDataCheck_7", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        //定义计算用字段
        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO;

        //单据校验及计算(物料行校验)
        final DynamicObjectCollection entryList = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : entryList) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_settledamt = entry.getBigDecimal("settledamt");
            BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");
            BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");
            BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");

            //通用校验 --- 已结算金额、已锁定金额、未结算金额、未锁定金额、均不大于应收金额
            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            if (Boolean.TRUE.equals(!(Boolean) entryMap.get("isTrue"))) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            //既定校验  ---  部分结算状态：已结算 + 未结算 ==  应收
            if (e_settledamt.add(e_unsettleamt).compareTo(e_recamount) != 0) {
                msg = ResManager.loadKDString("结算状态 = 部分结算时，物料行第%s行，已结算金额 + 未结算金额不等于应收金额。",
                        "FinApErrorDataCheck_8", "fi-ap-formplugin", e_seq);
                return new DataCheckResult(msg);
            }

            // Summing happens after both row checks, so only rows that passed reach the totals
            // compared with the header below.
            entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
            entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);

        }


        //计划行校验
        final DynamicObjectCollection planList = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject row : planList) {
            BigDecimal amount = row.getBigDecimal("planpricetax");
            BigDecimal settleAmt = row.getBigDecimal("plansettledamt");
            BigDecimal unSettleAmt = row.getBigDecimal("unplansettleamt");
            BigDecimal lockedAmt = row.getBigDecimal("planlockedamt");
            BigDecimal unLockedAmt = row.getBigDecimal("unplanlockamt");
            int seq = row.getInt("seq");

            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            if (Boolean.TRUE.equals(!(Boolean) planMap.get("isTrue"))) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            // Same split rule on the plan row amounts.
            if (settleAmt.add(unSettleAmt).compareTo(amount) != 0) {
                msg = ResManager.loadKDString("结算状态 = 部分结算时，已结算金额 + 未结算金额不等于应收金额。",
                        "FinApErrorDataCheck_9", "fi-ap-formplugin", seq);
                return new DataCheckResult(msg);
            }

            planSettleAmtSum = planSettleAmtSum.add(settleAmt);
            planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);

        }

        //物料行合计校验
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("物料行已结算金额合计不等于表头已结算金额。", "FinApErrorDataCheck_10", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }
        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("物料行未结算金额合计不等于表头未结算金额。", "FinApErrorDataCheck_11", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        //计划行合计校验
        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("计划行已结算金额合计不等于表头已结算金额。", "FinApErrorDataCheck_12", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }
        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("计划行未结算金额合计不等于表头未结算金额。", "FinApErrorDataCheck_13", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        return new DataCheckResult();
    }

    /**
     * 单据结算状态=结算，部分数据错误校验
     *
     * @param bill 单据
     * @return 校验结果
     */
    public DataCheckResult checkSettled(DynamicObject bill) {
        String msg;

        //单据头金额校验
        BigDecimal recAmount = bill.getBigDecimal("pricetaxtotal");
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount");
        // For example, pricetaxtotal 100 needs settleamount 100 and unsettleamount 0. Header
        // settleamount 99.99 with 0.01 unsettled fails here before any row is read.
        if (!(unSettleAmount.compareTo(BigDecimal.ZERO) == 0 && settleAmount.compareTo(recAmount) == 0)) {
            msg = ResManager.loadKDString("结算状态 = 全部结算时，未结算金额不等于0，或者已结算金额不等于应收金额。",
                    "FinApErrorDataCheck_14", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }


        //定义计算用字段
        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO;

        //单据校验及计算(物料行校验)
        final DynamicObjectCollection entryList = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : entryList) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_settledamt = entry.getBigDecimal("settledamt");
            BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");
            BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");
            BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");

            //通用校验 --- 已结算金额、已锁定金额、未结算金额、未锁定金额、均不大于应收金额
            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            if (Boolean.TRUE.equals(!(Boolean) entryMap.get("isTrue"))) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            //既定条件  ---  全部结算状态：未结算 = 0  &&  已结算 = 应收
            if (e_unsettleamt.compareTo(BigDecimal.ZERO) == 0 && e_settledamt.compareTo(e_recamount) == 0) {
                entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
                entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);
            } else {
                msg = ResManager.loadKDString("结算状态 = 全部结算时，物料行第%s行，未结算金额不等于0，"
                        + "或者已结算金额不等于应收金额。", "FinApErrorDataCheck_15", "fi-ap-formplugin", e_seq);
                return new DataCheckResult(msg);
            }

        }


        //计划行校验
        final DynamicObjectCollection planList = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject row : planList) {
            BigDecimal amount = row.getBigDecimal("planpricetax");
            BigDecimal settleAmt = row.getBigDecimal("plansettledamt");
            BigDecimal unSettleAmt = row.getBigDecimal("unplansettleamt");
            BigDecimal lockedAmt = row.getBigDecimal("planlockedamt");
            BigDecimal unLockedAmt = row.getBigDecimal("unplanlockamt");
            int seq = row.getInt("seq");

            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            if (Boolean.TRUE.equals(!(Boolean) planMap.get("isTrue"))) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            // Plan rows must likewise be settled in full, for example planpricetax 40 with
            // plansettledamt 40 and unplansettleamt 0.
            if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0 && settleAmt.compareTo(amount) == 0) {
                planSettleAmtSum = planSettleAmtSum.add(settleAmt);
                planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);
            } else {
                msg = ResManager.loadKDString("结算状态 = 全部结算时，计划行第%s行，未结算金额不等于0，"
                        + "或者已结算金额不等于应收金额。", "FinApErrorDataCheck_16", "fi-ap-formplugin", seq);
                return new DataCheckResult(msg);
            }

        }


        //物料行合计校验
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("物料行已结算金额合计不等于表头已结算金额。", "FinApErrorDataCheck_16", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }
        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("物料行未结算金额合计不等于表头未结算金额。", "FinApErrorDataCheck_17", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        //计划行合计校验
        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("计划行已结算金额合计不等于表头已结算金额。", "FinApErrorDataCheck_18", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }
        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("计划行未结算金额合计不等于表头未结算金额。", "FinApErrorDataCheck_19", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        return new DataCheckResult();
    }


    /**
     * 物料行通用校验
     *
     * @param seq            行号
     * @param amount         应收、应退金额
     * @param settleAmt      已结算金额
     * @param unSettleAmt    未结算金额
     * @param lockedAmt      已锁定金额
     * @param unLockedAmt    未锁定金额
     * @return               校验结果
     */
    public Map<String, Object> entryComonCheck(int seq, BigDecimal amount, BigDecimal settleAmt, BigDecimal unSettleAmt,
                                               BigDecimal lockedAmt, BigDecimal unLockedAmt) {
        String msg;
        // Capacity 2 matches the at most two keys ever stored.
        Map<String, Object> map = new HashMap<>(2);
        Boolean isTrue = true;
        Boolean isFalse = false;
        map.put("isTrue", isTrue);


        // Comparing absolute values lets negative rows pass by magnitude. Amount -100 with settled
        // -80 passes and with -120 fails. Signs are not compared, so settled 80 against amount
        // -100 also passes.
        if (settleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            msg = ResManager.loadKDString("物料行第%s行，已结算金额大于应收金额", "FinApErrorDataCheck_20", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        if (unSettleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            msg = ResManager.loadKDString("物料行第%s行，未结算金额大于应收金额", "FinApErrorDataCheck_21", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        // The locked amounts are only held within the row amount here; no status rule in the
        // checkers reads them.
        if (lockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            msg = ResManager.loadKDString("物料行第%s行，已锁定金额大于应收金额", "FinApErrorDataCheck_22", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        if (unLockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            msg = ResManager.loadKDString("物料行第%s行，未锁定金额大于应收金额", "FinApErrorDataCheck_23", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        return map;
    }


    /**
     * 计划行通用校验
     *
     * @param seq            行号
     * @param amount         应收、应退金额
     * @param settleAmt      已结算金额
     * @param unSettleAmt    未结算金额
     * @param lockedAmt      已锁定金额
     * @param unLockedAmt    未锁定金额
     * @return               校验结果
     */
    public Map<String, Object> planComonCheck(int seq, BigDecimal amount, BigDecimal settleAmt, BigDecimal unSettleAmt,
                                              BigDecimal lockedAmt, BigDecimal unLockedAmt) {
        String msg;
        Map<String, Object> map = new HashMap<>(2);
        Boolean isTrue = true;
        Boolean isFalse = false;
        map.put("isTrue", isTrue);


        // Magnitude test as for detail rows: planpricetax -50 allows plansettledamt from -50 to 50
        // by absolute value.
        if (settleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            msg = ResManager.loadKDString("计划行第%s行，已结算金额大于应收金额", "FinApErrorDataCheck_24", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        if (unSettleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            msg = ResManager.loadKDString("计划行第%s行，未结算金额大于应收金额", "FinApErrorDataCheck_25", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        if (lockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            msg = ResManager.loadKDString("计划行第%s行，已锁定金额大于应收金额", "FinApErrorDataCheck_26", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        if (unLockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            msg = ResManager.loadKDString("计划行第%s行，未锁定金额大于应收金额", "FinApErrorDataCheck_27", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        return map;
    }
}
