/*
 * Checks bills before submit. validate looks at each bill whose status matches the saved value and
 * runs three groups of checks in a fixed order. First it checks every detail entry row and
 * compares header totals with the row sums. Then it does the same for payment plan rows. Last come
 * the header's own balance checks. The first failed check adds one localized message and jumps to
 * the next bill through the billLoop label, so a bill gets at most one error. The private
 * addErrorMessage overload adds the row's entity name and seq to row-level messages, and
 * getRequiredFields lists the fields these checks read so a caller can load them first.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillStatusEnum;

@Deprecated
public class FinApBillSubmitAmountValidatorOld extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Any failed check in the nested row loops or later sections uses continue billLoop. That
        // skips the rest of this bill's checks, including the remaining rows, unfinished sums and
        // header checks, so only the first problem found is reported.
        billLoop:
        for (ExtendedDataEntity data : datas) {
          DynamicObject bill = data.getDataEntity();
          // Only bills whose billstatus string equals BillStatusEnum.SAVE's value are checked; any
          // other status passes with no message. Calling equals on the enum value means a null
          // billstatus simply counts as not saved.
          if ( BillStatusEnum.SAVE.getValue().equals( bill.getString("billstatus"))) {
              // 获取单据信息
              BigDecimal amount = bill.getBigDecimal("amount"); // 金额
              // These header values are read once and used in three places: the entry-sum
              // comparisons, the plan-sum comparisons and the final header checks.
              BigDecimal tax = bill.getBigDecimal("tax"); // 税额
              BigDecimal recamount = bill.getBigDecimal("pricetaxtotal"); // 应付金额
              BigDecimal unsettleamount = bill.getBigDecimal("unsettleamount"); // 未结算金额
              BigDecimal unverifyamount = bill.getBigDecimal("unverifyamount"); // 未核销金额
              BigDecimal localamt = bill.getBigDecimal("amountbase"); // 本位币金额
              BigDecimal reclocalamt = bill.getBigDecimal("pricetaxtotalbase"); // 本位币应付金额
              BigDecimal unsettlelocalamt = bill.getBigDecimal("unsettleamountbase"); // 本位币未结算金额
              BigDecimal adjustamount = bill.getBigDecimal("adjustamount"); // 调整金额
              BigDecimal adjustlocalamt = bill.getBigDecimal("adjustlocalamt"); // 本位币调整金额
              // 分录行存在时校验分录并与表头比对
              DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
              // If detailentry is empty, this whole section is skipped, including the
              // header-versus-entry-sum comparisons. A bill with no entries is then checked only
              // against its plan rows and its own header rules.
              if (!ObjectUtils.isEmpty(entrys)) {
                  // 单据分录累计
                  BigDecimal amountSum = BigDecimal.ZERO;
                  // Each sum starts at zero and grows one row at a time. The sums are compared
                  // with the header only after every row has passed, because a failed row leaves
                  // through continue billLoop before the comparisons are reached.
                  BigDecimal recamountSum = BigDecimal.ZERO;
                  BigDecimal unsettleamtSum = BigDecimal.ZERO;
                  BigDecimal localamtSum = BigDecimal.ZERO;
                  BigDecimal reclocalamtSum = BigDecimal.ZERO;
                  BigDecimal unsettlelocalamtSum=BigDecimal.ZERO;
                  BigDecimal taxSum = BigDecimal.ZERO;
                  BigDecimal adjustamountSum=BigDecimal.ZERO;
                  BigDecimal adjustlocalamtSum=BigDecimal.ZERO;

                  // Each row is added to the sums before its own checks run. This does no harm,
                  // because a failing row ends the bill's checks, so a partial sum is never
                  // compared.
                  for (DynamicObject entry : entrys) {
                      // 校验
                      BigDecimal e_unverifyamt = entry.getBigDecimal("e_unverifyamount");
                      BigDecimal e_unverifyqty = entry.getBigDecimal("unverifyquantity");
                      BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");
                      BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");
                      BigDecimal e_quantity = entry.getBigDecimal("quantity");

                      BigDecimal e_amount = entry.getBigDecimal("e_amount");
                      BigDecimal e_tax = entry.getBigDecimal("e_tax");
                      BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");
                      BigDecimal e_verifiedamt = entry.getBigDecimal("verifyamount");
                      BigDecimal e_verifiedqty = entry.getBigDecimal("verifyquantity");
                      BigDecimal e_settledamt = entry.getBigDecimal("settledamt");
                      BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");
                      BigDecimal e_unsettlelocalamt = entry.getBigDecimal("unsettleamtbase");
                      BigDecimal e_settledlocalamt = entry.getBigDecimal("settledamtbase");
                      BigDecimal e_reclocalamt = entry.getBigDecimal("e_pricetaxtotalbase");
                      BigDecimal e_localamt = entry.getBigDecimal("e_amountbase");
                      BigDecimal e_adjustamount = entry.getBigDecimal("e_adjustamount");
                      BigDecimal e_adjustlocalamt = entry.getBigDecimal("e_adjustlocalamt");// 累计
                      amountSum = amountSum.add(e_amount);
                      recamountSum = recamountSum.add(e_recamount);
                      unsettleamtSum = unsettleamtSum.add(e_unsettleamt);
                      localamtSum = localamtSum.add(e_localamt);
                      reclocalamtSum = reclocalamtSum.add(e_reclocalamt);
                      unsettlelocalamtSum = unsettlelocalamtSum.add(e_unsettlelocalamt);
                      taxSum = taxSum.add(e_tax);
                      adjustamountSum = adjustamountSum.add(e_adjustamount);
                      adjustlocalamtSum = adjustlocalamtSum.add(e_adjustlocalamt);
                      // istanspay is read from the bill header, not the row. When it is true, both
                      // unverified checks (amount and quantity) are skipped for every row. For
                      // example, e_amount 100 with e_unverifyamount 100.00 passes, while 99.99
                      // fails and the message names this row's seq.
                      if (!bill.getBoolean("istanspay") && !checkAmountEquals(e_unverifyamt, e_amount)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("未核销金额与金额不相等,请检查!", "FinApBillSubmitAmountValidator_0", "fi-ap-opplugin", new Object[0]));
                          continue billLoop;
                      }
                      if (!bill.getBoolean("istanspay") && !checkAmountEquals(e_unverifyqty, e_quantity)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("未核销数量与数量不相等,请检查!", "FinApBillSubmitAmountValidator_1", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }

                      // A row being submitted from the saved state must still be fully open, so
                      // its unsettled amount has to equal its payable amount, e_pricetaxtotal.
                      if (!checkAmountEquals(e_unsettleamt, e_recamount)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("未结算金额与应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_2", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }
                      // In the same way, the unlocked amount has to equal the payable amount. A
                      // row with 113 payable and 100 unlocked fails here.
                      if (!checkAmountEquals(e_unlockamt, e_recamount)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("未锁定金额与应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_3", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }

                      // This repeats the unsettled check in local currency: unsettleamtbase must
                      // equal e_pricetaxtotalbase.
                      if (!checkAmountEquals(e_unsettlelocalamt, e_reclocalamt)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("未结算金额(本位币)与应付金额(本位币)不相等,请检查!", "FinApBillSubmitAmountValidator_4", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }

                      // The row's amount, tax and adjustment must add up to its payable amount.
                      // compareTo ignores scale, so 100 + 13 + 0 = 113 matches 113.00, while a
                      // payable of 112 fails. If any of the three addends is null, this line fails
                      // before the comparison.
                      if (!checkAmountEquals(e_amount.add(e_tax).add(e_adjustamount), e_recamount)) {
                          // compareTo treats 0.00 as zero. When the adjustment is zero, the
                          // message leaves the adjustment out; otherwise it names all three parts.
                          if(BigDecimal.ZERO.compareTo(e_adjustamount)==0){
                              addErrorMessage(data, entry,
                                      ResManager.loadKDString("金额与税额相加不等于应付金额,请检查!", "FinApBillSubmitAmountValidator_5", "fi-ap-opplugin",
                                              new Object[0]));
                          }else{
                              addErrorMessage(data, entry,
                                      ResManager.loadKDString("金额与税额、调整金额相加不等于应付金额,请检查!", "FinApBillSubmitAmountValidator_33",
                                              "fi-ap-opplugin",new Object[0]));

                          }

                          continue billLoop;
                      }

                      // The remaining row checks require every processed figure (verified amount,
                      // verified quantity, settled, locked and local settled) to be zero. A null
                      // value passes through checkAmountEqualsZero.
                      if (!checkAmountEqualsZero(e_verifiedamt)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("已核销金额应等于0,请检查!", "FinApBillSubmitAmountValidator_6", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }
                      if (!checkAmountEqualsZero(e_verifiedqty)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("已核销数量应等于0,请检查!", "FinApBillSubmitAmountValidator_7", "fi-ap-opplugin",
                                          new Object[0]));

                          continue billLoop;
                      }
                      if (!checkAmountEqualsZero(e_settledamt)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("已结算金额应等于0,请检查!", "FinApBillSubmitAmountValidator_8", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }
                      if (!checkAmountEqualsZero(e_lockedamt)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("已锁定金额应等于0,请检查!", "FinApBillSubmitAmountValidator_9", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }
                      if (!checkAmountEqualsZero(e_settledlocalamt)) {
                          addErrorMessage(data, entry,
                                  ResManager.loadKDString("已结算金额(本位币)应等于0,请检查!", "FinApBillSubmitAmountValidator_10",
                                          "fi-ap-opplugin", new Object[0]));
                          continue billLoop;
                      }
                  }

                  // Once every row has passed, each header total is compared with its row sum in a
                  // fixed order. These messages use the inherited two-argument addErrorMessage, so
                  // they carry no row number. For example, a header amount of 300 with rows of 100
                  // and 200 passes.
                  if (!checkAmountEquals(amount, amountSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头金额与分录金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_11",
                                      "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }

                  if (!checkAmountEquals(recamount, recamountSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头应付金额与分录应付金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_12",
                                      "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }

                  if (!checkAmountEquals(unsettleamount, unsettleamtSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头未结算金额与分录未结算金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_13",
                                      "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }

                  // The same header-to-sum comparisons are repeated for the local currency fields
                  // (amountbase, pricetaxtotalbase, unsettleamountbase), before tax and
                  // adjustment.
                  if (!checkAmountEquals(localamt, localamtSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头金额(本位币)与分录金额(本位币)总和不相等,请检查!", "FinApBillSubmitAmountValidator_14",
                                      "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }

                  if (!checkAmountEquals(reclocalamt, reclocalamtSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头应付金额(本位币)与分录应付金额(本位币)总和不相等,请检查!", "FinApBillSubmitAmountValidator_15",
                                      "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }

                  if (!checkAmountEquals(unsettlelocalamt, unsettlelocalamtSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头未结算金额(本位币)与分录未结算金额(本位币)总和不相等,请检查!",
                                      "FinApBillSubmitAmountValidator_16", "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }

                  if (!checkAmountEquals(tax, taxSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头税额与分录税额总和不相等,请检查!", "FinApBillSubmitAmountValidator_17",
                                      "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }
                  // Adjustment sums are compared last among the entry checks, in both transaction
                  // and local currency, so a mismatch here is reported only after all earlier
                  // totals have matched.
                  if (!checkAmountEquals(adjustamount, adjustamountSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头调整金额与分录调整金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_31",
                                      "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }
                  if (!checkAmountEquals(adjustlocalamt, adjustlocalamtSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头调整金额(本位币)与分录调整金额(本位币)总和不相等,请检查!",
                                      "FinApBillSubmitAmountValidator_32", "fi-ap-opplugin", new Object[0]));

                      continue billLoop;
                  }
              }
              // Plan rows are read only if the entry section passed or was skipped, because any
              // entry failure has already moved on to the next bill.
              DynamicObjectCollection planentitys = bill.getDynamicObjectCollection("planentity");
              // If there are no plan rows, the plan section is skipped entirely, and nothing
              // checks the header against plan totals.
              if (!ObjectUtils.isEmpty(planentitys)) {
                  BigDecimal planpricetaxSum = BigDecimal.ZERO; // 付款计划行应付金额累计
                  BigDecimal planpricetaxlocSum = BigDecimal.ZERO; // 付款计划行应付金额(本位币)累计
                  BigDecimal unplanlockamtSum=BigDecimal.ZERO; // 付款计划行未锁定金额累计
                  BigDecimal unplansettleamtSum=BigDecimal.ZERO; // 付款计划行未结算金额累计
                  // 校验付款计划行
                  for (DynamicObject plan : planentitys) {
                      BigDecimal plansettledamt = plan.getBigDecimal("plansettledamt");// 已结算
                      BigDecimal unplansettleamt = plan.getBigDecimal("unplansettleamt");// 未结算
                      BigDecimal planlockedamt = plan.getBigDecimal("planlockedamt");// 已锁定
                      BigDecimal unplanlockamt = plan.getBigDecimal("unplanlockamt");// 未锁定
                      BigDecimal planpricetax = plan.getBigDecimal("planpricetax");// 应付
                      BigDecimal planpricetaxloc = plan.getBigDecimal("planpricetaxloc");// 应付(本位币)
                      //累计
                      planpricetaxSum = planpricetaxSum.add(planpricetax);
                      planpricetaxlocSum = planpricetaxlocSum.add(planpricetaxloc);
                      unplansettleamtSum = unplansettleamtSum.add(unplansettleamt);
                      unplanlockamtSum = unplanlockamtSum.add(unplanlockamt);

                      // A plan row must have no settled or locked amount. Its unlocked and
                      // unsettled amounts must each equal its planpricetax. The rules are checked
                      // in that order, and the first failure is reported with the plan row's seq.
                      if(!checkAmountEqualsZero(plansettledamt)){
                          addErrorMessage(data, plan,
                                  ResManager.loadKDString("计划行已结算金额应等于0,请检查!", "FinApBillSubmitAmountValidator_18", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }
                      if(!checkAmountEqualsZero(planlockedamt)){
                          addErrorMessage(data, plan,
                                  ResManager.loadKDString("计划行已锁定金额应等于0,请检查!", "FinApBillSubmitAmountValidator_19", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }
                      if(!checkAmountEquals(unplanlockamt, planpricetax)){
                          addErrorMessage(data, plan,
                                  ResManager.loadKDString("计划行未锁定金额与计划行应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_20", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }
                      if(!checkAmountEquals(unplansettleamt, planpricetax)){
                          addErrorMessage(data, plan,
                                  ResManager.loadKDString("计划行未结算金额与计划行应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_21", "fi-ap-opplugin",
                                          new Object[0]));
                          continue billLoop;
                      }

                  }


                  // The plan sums of planpricetax, unplanlockamt and unplansettleamt are each
                  // compared with the same header pricetaxtotal. For example, a header of 113 with
                  // plan rows of 50 and 63 passes all three, as long as each row's unlocked and
                  // unsettled amounts equal its payable amount.
                  if (!checkAmountEquals(recamount, planpricetaxSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头应付金额与计划行应付金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_22",
                                      "fi-ap-opplugin", new Object[0]));
                      continue billLoop;
                  }
                  // The local currency plan sum is compared with pricetaxtotalbase. There is no
                  // local currency check for plan unlocked or unsettled amounts.
                  if (!checkAmountEquals(reclocalamt, planpricetaxlocSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头应付金额(本位币)与计划行应付金额(本位币)总和不相等,请检查!", "FinApBillSubmitAmountValidator_23",
                                      "fi-ap-opplugin", new Object[0]));
                      continue billLoop;
                  }
                  if (!checkAmountEquals(recamount, unplanlockamtSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头应付金额与计划行未锁定金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_24",
                                      "fi-ap-opplugin", new Object[0]));
                      continue billLoop;
                  }

                  if (!checkAmountEquals(recamount, unplansettleamtSum)) {
                      addErrorMessage(data,
                              ResManager.loadKDString("表头应付金额与计划行未结算金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_25",
                                      "fi-ap-opplugin", new Object[0]));
                      continue billLoop;
                  }
              }

              // 单据头校验
              if (!checkAmountEquals(unsettleamount, recamount)) {
                  // The header checks form an else-if chain rather than continue statements, so
                  // only the first header rule that fails adds a message. This is the last section
                  // for the bill, so no later check is skipped.
                  addErrorMessage(data,
                          ResManager.loadKDString("表头未结算金额与表头应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_26", "fi-ap-opplugin",
                                  new Object[0]));
              } else if (!bill.getBoolean("istanspay") && !checkAmountEquals(unverifyamount, amount)) {
                  addErrorMessage(data,
                          ResManager.loadKDString("表头未核销金额与表头金额不相等,请检查!", "FinApBillSubmitAmountValidator_27", "fi-ap-opplugin",
                                  new Object[0]));
              } else if (!checkAmountEquals(unsettlelocalamt, reclocalamt)) {
                  addErrorMessage(data,
                          ResManager.loadKDString("表头未结算金额(本位币)与表头应付金额(本位币)不相等,请检查!",
                                  "FinApBillSubmitAmountValidator_28", "fi-ap-opplugin", new Object[0]));
              } else if (!checkAmountEquals(amount.add(tax).add(adjustamount), recamount)) {
                  // This is the header version of the row sum rule: amount + tax + adjustamount
                  // must equal pricetaxtotal. For example, 1000 + 130 + 0 = 1130 passes. When the
                  // adjustment is zero, the shorter message is used.
                  if(BigDecimal.ZERO.compareTo(adjustamount)==0){
                      addErrorMessage(data, ResManager.loadKDString("表头金额与税额相加不等于表头应付金额,请检查!", "FinApBillSubmitAmountValidator_29", "fi-ap-opplugin",
                              new Object[0]));
                  }else{
                      addErrorMessage(data, ResManager.loadKDString("表头金额与税额、调整金额相加不等于表头应付金额,请检查!", "FinApBillSubmitAmountValidator_34", "fi-ap-opplugin",
                              new Object[0]));
                  }
              }
              }
        }
    }

    /**
     *
     * @param dataEntity  提交对象
     * @param row  行对象
     * @param content  提示内容
     */
    private void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject row, String content) {
        // Builds a row-level message from the row's entity display name in the current locale, its
        // seq, and the supplied content. The parts are placed into the localized pattern in that
        // order. The result is handed to the superclass with the bill's ExtendedDataEntity, so the
        // error belongs to the bill, not the row.
        String displayName = row.getDataEntityType().getDisplayName().getLocaleValue();
        // The seq is read with get and passed to String.format as an Object. A missing seq prints
        // as the text null rather than throwing.
        Object seq = row.get("seq");
        String message = String.format(ResManager.loadKDString("%1$s第%2$s行,%3$s", "FinApBillSubmitAmountValidator_30", "fi-ap-opplugin", new Object[0]), displayName, seq, content);
        super.addErrorMessage(dataEntity, message);
    }

    /**
     * 检查金额是否相等,任一为空默认true
     */
    public boolean checkAmountEquals(BigDecimal amount1, BigDecimal amount2) {
        // A comparison happens only when ObjectUtils.isEmpty reports neither value as empty.
        // compareTo ignores scale, so 1.0 and 1.00 are equal, which equals would not accept. The
        // callers rely on this, since stored amounts may differ in scale.
        if (!ObjectUtils.isEmpty(amount1) && !ObjectUtils.isEmpty(amount2)) {
            return amount1.compareTo(amount2) == 0;
        }
        return true;
    }

    /**
     * 检查金额是否等于0,为空默认true
     */
    public boolean checkAmountEqualsZero(BigDecimal amount1) {
        // compareTo against BigDecimal.ZERO accepts any zero, such as 0, 0.00 or 0E+2, so a stored
        // zero with a different scale still passes.
        if (!ObjectUtils.isEmpty(amount1)) {
            return amount1.compareTo(BigDecimal.ZERO) == 0;
        }
        return true;
    }

    /**
     * 获取查询字段集合
     */
    public static List<String> getRequiredFields() {
        // Returns a new LinkedList on each call, so a caller can change it without affecting later
        // calls. It lists the header, entry and plan field names that validate and addErrorMessage
        // read, so a caller can include them when loading bills. A field read in validate that is
        // not loaded gives that check nothing to compare.
        List<String> lst = new LinkedList<>();
        // istanspay and billstatus decide whether a bill is checked at all and whether the
        // unverified rules apply, so they must be loaded along with the amounts.
        lst.add("istanspay");
        lst.add("billstatus");
        lst.add("amount");
        lst.add("pricetaxtotal");
        lst.add("tax");
        lst.add("unsettleamount");

        lst.add("amountbase");
        lst.add("pricetaxtotalbase");
        lst.add("unsettleamountbase");
        lst.add("unverifyamount");
        lst.add("adjustamount");
        lst.add("adjustlocalamt");
        // The entry fields from here on are the names read from each detailentry row in validate.
        // Their order here has no effect on the order of the checks.
        lst.add("e_unverifyamount");
        lst.add("unverifyquantity");
        lst.add("unsettleamt");
        lst.add("unlockamt");
        lst.add("quantity");

        lst.add("e_amount");
        lst.add("e_tax");
        lst.add("e_pricetaxtotal");
        lst.add("verifyamount");
        lst.add("verifyquantity");
        lst.add("settledamt");
        lst.add("lockedamt");
        lst.add("unsettleamtbase");
        lst.add("settledamtbase");
        lst.add("e_pricetaxtotalbase");
        lst.add("settledamt");
        lst.add("e_amountbase");

        lst.add("e_adjustamount");
        lst.add("e_adjustlocalamt");

        // The six plan row fields read in the planentity loop: settled, unsettled, locked,
        // unlocked, payable and local payable.
        lst.add("unplansettleamt");
        lst.add("plansettledamt");
        lst.add("planlockedamt");
        lst.add("unplanlockamt");
        lst.add("planpricetax");
        lst.add("planpricetaxloc");

        // The seq paths give addErrorMessage the row numbers it prints. Their prefixes match the
        // detailentry and planentity collection names that validate iterates.
        lst.add("detailentry.seq");
        lst.add("planentity.seq");


        return lst;
    }

}
