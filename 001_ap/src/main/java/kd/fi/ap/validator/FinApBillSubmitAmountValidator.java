/*
 * Declares the amount-consistency rules that an accounts-payable bill must pass on submit, as
 * ValidateAndCorrectParam descriptors handed back to the inherited
 * AbstractBillSubmitAmountValidator. There are three levels of rules. Per-row rules compare fields
 * within one row of detailentry or planentity. Sum rules compare a header field with the total of
 * an entry column. Total rules compare header fields with each other. Many rules are added only
 * when the inherited isInDataBase flag is set, and getRequiredFields lists the field keys the
 * rules read.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * Holds no state of its own; every rule list is rebuilt on each call and depends only on the
 * inherited isInDataBase flag at that moment.
 */
public class FinApBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {
    /**
     * Names the two entries the rules cover, detail rows first and then plan rows. Both strings
     * must match the map keys used in buildEntryValidateParam and buildEntrySumValidateParam, or
     * those rule lists are keyed to an entry that is not in this list.
     */
    protected List<String> entryKeys() {
        List<String> entryKeys = new ArrayList(2);
        entryKeys.add("detailentry");
        entryKeys.add("planentity");
        return entryKeys;
    }

    /**
     * Builds the per-row rules as a map from entry key to an ordered list. A rule with a source
     * key and target keys compares those fields within one row; a rule with only a source key
     * carries a message saying that field should equal 0. Any rule without an explicit strategy
     * uses whatever default the base class applies.
     */
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap();
        List<ValidateAndCorrectParam> entryParams = new ArrayList(11);
        entryParamMap.put("detailentry", entryParams);
        // Rules for the untouched state of a row are added only when isInDataBase is true. They
        // cover unverified and unsettled values matching their full amounts and verified, settled
        // and locked values being zero. When the flag is false, the detail list starts with
        // settledamtbase instead.
        if (this.isInDataBase) {
            // This rule and the quantity rule below use the NOTTANSPAY_AND_AMOUNT_EQUALS strategy
            // instead of the default. The istanspay field that getRequiredFields loads is read
            // alongside these fields.
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unverifyamount").setTarKeys(new String[]{"e_amount"}).setValidateStrategy(AmountValidator.NOTTANSPAY_AND_AMOUNT_EQUALS.instance()).setValidateInfo(ResManager.loadKDString("未核销金额与金额不相等,请检查!", "FinApBillSubmitAmountValidator_0", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("unverifyquantity").setTarKeys(new String[]{"quantity"}).setValidateStrategy(AmountValidator.NOTTANSPAY_AND_AMOUNT_EQUALS.instance()).setValidateInfo(ResManager.loadKDString("未核销数量与数量不相等,请检查!", "FinApBillSubmitAmountValidator_1", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("unsettleamt").setTarKeys(new String[]{"e_pricetaxtotal"}).setValidateInfo(ResManager.loadKDString("未结算金额与应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_2", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("unlockamt").setTarKeys(new String[]{"e_pricetaxtotal"}).setValidateInfo(ResManager.loadKDString("未锁定金额与应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_3", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("unsettleamtbase").setTarKeys(new String[]{"e_pricetaxtotalbase"}).setValidateInfo(ResManager.loadKDString("未结算金额(本位币)与应付金额(本位币)不相等,请检查!", "FinApBillSubmitAmountValidator_4", "fi-ap-opplugin", new Object[0])));
            // From here to lockedamt, each rule names a single field with no target. The attached
            // message says that row value should be 0, so a row with verifyamount 5 would be
            // reported.
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("verifyamount").setValidateInfo(ResManager.loadKDString("已核销金额应等于0,请检查!", "FinApBillSubmitAmountValidator_6", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("verifyquantity").setValidateInfo(ResManager.loadKDString("已核销数量应等于0,请检查!", "FinApBillSubmitAmountValidator_7", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_verifybaseqty").setValidateInfo(ResManager.loadKDString("已核销基本数量应等于0,请检查!", "FinApBillSubmitAmountValidator_38", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("settledamt").setValidateInfo(ResManager.loadKDString("已结算金额应等于0,请检查!", "FinApBillSubmitAmountValidator_8", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("lockedamt").setValidateInfo(ResManager.loadKDString("已锁定金额应等于0,请检查!", "FinApBillSubmitAmountValidator_9", "fi-ap-opplugin", new Object[0])));
        }

        // Added whatever isInDataBase holds, so the local-currency settled amount of every detail
        // row is checked on every submit.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("settledamtbase").setValidateInfo(ResManager.loadKDString("已结算金额（本位币）应等于0,请检查!", "FinApBillSubmitAmountValidator_10", "fi-ap-opplugin", new Object[0])));
        // Six rules from here pair an original-currency field with its local-currency counterpart
        // and use NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO. Their messages report a local-currency
        // amount of 0, for example e_amount 100 with e_amountbase 0.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_amount").setTarKeys(new String[]{"e_amountbase"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("金额(本位币)不应等于0,请检查!", "FinApBillSubmitAmountValidator_39", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_tax").setTarKeys(new String[]{"e_taxlocalamt"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("税额(本位币)不应等于0,请检查!", "FinApBillSubmitAmountValidator_40", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("discountamount").setTarKeys(new String[]{"discountlocalamt"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("折扣额(本位币)不应等于0,请检查!", "FinApBillSubmitAmountValidator_41", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_pricetaxtotal").setTarKeys(new String[]{"e_pricetaxtotalbase"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("应付金额(本位币)不应等于0,请检查!", "FinApBillSubmitAmountValidator_42", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("unsettleamt").setTarKeys(new String[]{"unsettleamtbase"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("未结算金额(本位币)不应等于0,请检查!", "FinApBillSubmitAmountValidator_43", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_adjustamount").setTarKeys(new String[]{"e_adjustlocalamt"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("抵消金额((本位币)不应等于0,请检查!", "FinApBillSubmitAmountValidator_44", "fi-ap-opplugin", new Object[0])));
        // Uses three target keys, and the message says their sum must equal the source. With
        // e_amount 100, e_tax 13 and e_adjustamount 0, e_pricetaxtotal must be 113.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_pricetaxtotal").setTarKeys(new String[]{"e_amount", "e_tax", "e_adjustamount"}).setValidateInfo(ResManager.loadKDString("金额与税额、调整金额相加不等于应付金额,请检查!", "FinApBillSubmitAmountValidator_33", "fi-ap-opplugin", new Object[0])));
        // The plan-entry list is registered under "planentity" even when isInDataBase is false. In
        // that case it still receives the three rules added after the guarded block.
        List<ValidateAndCorrectParam> planEntryParams = new ArrayList(4);
        entryParamMap.put("planentity", planEntryParams);
        // Plan-row state rules are only added for a bill already in the database. Settled and
        // locked plan amounts should be 0, and the unlocked and unsettled plan amounts should each
        // equal planpricetax.
        if (this.isInDataBase) {
            planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("plansettledamt").setValidateInfo(ResManager.loadKDString("计划行已结算金额应等于0,请检查!", "FinApBillSubmitAmountValidator_18", "fi-ap-opplugin", new Object[0])));
            planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("planlockedamt").setValidateInfo(ResManager.loadKDString("计划行已锁定金额应等于0,请检查!", "FinApBillSubmitAmountValidator_19", "fi-ap-opplugin", new Object[0])));
            planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("unplanlockamt").setTarKeys(new String[]{"planpricetax"}).setValidateInfo(ResManager.loadKDString("计划行未锁定金额与计划行应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_20", "fi-ap-opplugin", new Object[0])));
            planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("unplansettleamt").setTarKeys(new String[]{"planpricetax"}).setValidateInfo(ResManager.loadKDString("计划行未结算金额与计划行应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_21", "fi-ap-opplugin", new Object[0])));
        }

        // Pairs plan amounts with their local-currency versions under the same not-zero strategy
        // used for detail rows.
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("planpricetax").setTarKeys(new String[]{"planpricetaxloc"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("应付金额((本位币)不应等于0,请检查!", "FinApBillSubmitAmountValidator_46", "fi-ap-opplugin", new Object[0])));
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("unplansettleamt").setTarKeys(new String[]{"unplansettlelocamt"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("未结算金额((本位币)不应等于0,请检查!", "FinApBillSubmitAmountValidator_47", "fi-ap-opplugin", new Object[0])));
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("plansettledlocamt").setValidateInfo(ResManager.loadKDString("计划行已结算金额(本位币)应等于0,请检查!", "FinApBillSubmitAmountValidator_45", "fi-ap-opplugin", new Object[0])));
        return entryParamMap;
    }

    /**
     * Builds header-versus-entry-sum rules. The source key is a header field and the target key is
     * a column summed over the rows of the entry named by the map key. For example, header amount
     * 300 with e_amount rows of 100 and 200 passes.
     */
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap();
        List<ValidateAndCorrectParam> params = new ArrayList(10);
        paramMap.put("detailentry", params);
        // Every detail-entry sum rule sets the correct flag to true. None of the plan-entry sum
        // rules further down set it.
        params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotalbase").setTarKeys(new String[]{"e_pricetaxtotalbase"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头应付金额折本币与分录应付金额折本币总和不相等,请检查!", "FinApBillSubmitAmountValidator_15", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("unsettleamountbase").setTarKeys(new String[]{"unsettleamtbase"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头未结算金额折本币与分录未结算金额折本币总和不相等,请检查!", "FinApBillSubmitAmountValidator_16", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("amountbase").setTarKeys(new String[]{"e_amountbase"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头金额折本币与分录金额折本币总和不相等,请检查!", "FinApBillSubmitAmountValidator_14", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("amount").setTarKeys(new String[]{"e_amount"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头金额与分录金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_11", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[]{"e_pricetaxtotal"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头应付金额与分录应付金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_12", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("tax").setTarKeys(new String[]{"e_tax"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头税额与分录税额总和不相等,请检查!", "FinApBillSubmitAmountValidator_17", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("adjustamount").setTarKeys(new String[]{"e_adjustamount"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头调整金额与分录调整金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_31", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("adjustlocalamt").setTarKeys(new String[]{"e_adjustlocalamt"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头调整金额折本币与分录调整金额折本币总和不相等,请检查!", "FinApBillSubmitAmountValidator_32", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedamt").setTarKeys(new String[]{"e_uninvoicedamt"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头未开票金额与分录未开票金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_35", "fi-ar-opplugin", new Object[0])));
        // Header unsettled and unverified sums are only checked when isInDataBase is set, matching
        // the guarded per-row rules on the same columns.
        if (this.isInDataBase) {
            params.add(ValidateAndCorrectParam.New().setSrcKey("unsettleamount").setTarKeys(new String[]{"unsettleamt"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头未结算金额与分录未结算金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_13", "fi-ap-opplugin", new Object[0])));
            params.add(ValidateAndCorrectParam.New().setSrcKey("unverifyamount").setTarKeys(new String[]{"e_unverifyamount"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头未核销金额与分录未核销金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_36", "fi-ar-opplugin", new Object[0])));
        }

        // Plan rules compare header detail totals with plan-row sums. For example, header
        // pricetaxtotal 113 needs planpricetax rows such as 50 and 63.
        List<ValidateAndCorrectParam> planParams = new ArrayList(10);
        paramMap.put("planentity", planParams);
        planParams.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[]{"planpricetax"}).setValidateInfo(ResManager.loadKDString("付款计划应付金额总和与明细行应付金额总和不相等，请检查!", "FinApBillSubmitAmountValidator_22", "fi-ap-opplugin", new Object[0])));
        planParams.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotalbase").setTarKeys(new String[]{"planpricetaxloc"}).setValidateInfo(ResManager.loadKDString("付款计划应付金额折本币总和与明细行应付金额折本币总和不相等,请检查!", "FinApBillSubmitAmountValidator_23", "fi-ap-opplugin", new Object[0])));
        // When the bill is in the database, the unlocked and unsettled plan sums must each also
        // equal header pricetaxtotal. This mirrors the per-row rule that those plan values equal
        // planpricetax.
        if (this.isInDataBase) {
            planParams.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[]{"unplanlockamt"}).setValidateInfo(ResManager.loadKDString("付款计划未锁定金额总和与明细行应付金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_24", "fi-ap-opplugin", new Object[0])));
            planParams.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[]{"unplansettleamt"}).setValidateInfo(ResManager.loadKDString("付款计划未结算金额总和与明细行应付金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_25", "fi-ap-opplugin", new Object[0])));
        }

        return paramMap;
    }

    /**
     * Builds rules that compare header fields with other header fields, with no entry involved.
     * They are returned as a plain list because there is no entry key.
     */
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList(4);
        // Only for a bill in the database: the unsettled header amounts must equal the payable
        // totals, the unverified amount must equal amount, and settleamount should be 0.
        if (this.isInDataBase) {
            params.add(ValidateAndCorrectParam.New().setSrcKey("unsettleamount").setTarKeys(new String[]{"pricetaxtotal"}).setValidateInfo(ResManager.loadKDString("表头未结算金额与表头应付金额不相等,请检查!", "FinApBillSubmitAmountValidator_26", "fi-ap-opplugin", new Object[0])));
            params.add(ValidateAndCorrectParam.New().setSrcKey("unverifyamount").setTarKeys(new String[]{"amount"}).setValidateStrategy(AmountValidator.NOTTANSPAY_AND_AMOUNT_EQUALS.instance()).setValidateInfo(ResManager.loadKDString("表头未核销金额与表头金额不相等,请检查!", "FinApBillSubmitAmountValidator_27", "fi-ap-opplugin", new Object[0])));
            params.add(ValidateAndCorrectParam.New().setSrcKey("unsettleamountbase").setTarKeys(new String[]{"pricetaxtotalbase"}).setValidateInfo(ResManager.loadKDString("表头未结算金额折本币与表头应付金额折本币不相等,请检查!", "FinApBillSubmitAmountValidator_28", "fi-ap-opplugin", new Object[0])));
            params.add(ValidateAndCorrectParam.New().setSrcKey("settleamount").setValidateInfo(ResManager.loadKDString("表头已结算金额应等于0,请检查!", "FinApBillSubmitAmountValidator_36", "fi-ap-opplugin", new Object[0])));
        }

        // Header counterpart of the row rule on e_pricetaxtotal: amount plus tax plus adjustamount
        // must equal pricetaxtotal. For example, 300 plus 39 plus 0 needs 339.
        params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[]{"amount", "tax", "adjustamount"}).setValidateInfo(ResManager.loadKDString("表头金额与税额、调整金额相加不等于表头应付金额,请检查!", "FinApBillSubmitAmountValidator_34", "fi-ap-opplugin", new Object[0])));
        // Always added, so the header local-currency settled amount is checked whatever
        // isInDataBase holds.
        params.add(ValidateAndCorrectParam.New().setSrcKey("settleamountbase").setValidateInfo(ResManager.loadKDString("表头已结算金额(本位币)应等于0,请检查!", "FinApBillSubmitAmountValidator_37", "fi-ap-opplugin", new Object[0])));
        return params;
    }

    /**
     * Static, so callers can collect the field keys to load before any validator instance exists.
     * It builds a fresh LinkedList on each call, so callers may change the list they get back. The
     * list covers header, detail and plan field keys.
     */
    public static List<String> getRequiredFields() {
        List<String> lst = new LinkedList();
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
        lst.add("uninvoicedamt");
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
        lst.add("e_uninvoicedamt");
        lst.add("e_verifybaseqty");
        lst.add("unplansettleamt");
        lst.add("unplansettlelocamt");
        lst.add("plansettledamt");
        lst.add("planlockedamt");
        lst.add("unplanlockamt");
        lst.add("planpricetax");
        lst.add("planpricetaxloc");
        // Row sequence fields are given with their entry prefix, unlike the bare amount keys, so
        // both entries' seq values are requested.
        lst.add("detailentry.seq");
        lst.add("planentity.seq");
        lst.add("plansettledlocamt");
        lst.add("settleamountbase");
        lst.add("settleamount");
        // exchangerate, like billstatus near the top, is listed even though no rule in this class
        // names it as a source or target key.
        lst.add("exchangerate");
        lst.add("e_taxlocalamt");
        lst.add("discountamount");
        lst.add("discountlocalamt");
        return lst;
    }
}
