/*
 * Supplies the payment-application rules that the shared submit-amount base class runs. These are
 * per-entry amount rules and header-versus-entry-sum rules, all on the single entry collection
 * named entry. Each build method creates new parameter objects and maps the key entry to its list,
 * the same key that entryKeys returns. No bill-total rules are added here.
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
 * 付款申请单提交前金额校验器
 */
public class ApplyPaySubmitAmountValidator extends AbstractBillSubmitAmountValidator {

    @Override
    protected List<String> entryKeys() {
        List<String> entryKeys = new ArrayList<>(2);
        // Only one entry collection is declared; the map keys built below must use this same name.
        entryKeys.add("entry");
        return entryKeys;
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>(16);
        List<ValidateAndCorrectParam> entryParams = new ArrayList<>(10);
        // The first two rules below set no strategy, so whatever default ValidateAndCorrectParam
        // carries applies; their messages ask for zero paid and locked amounts. The next two pair
        // a source amount with its settlement-currency target field under the not-null,
        // local-amount-not-zero strategy.
        entryParamMap.put("entry", entryParams);
        //分录已付款金额应=0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_paidamt")
                .setValidateInfo(ResManager.loadKDString("分录已付款金额应等于0,请检查!", "ApplyPaySubmitValidator_3", "fi-ap-opplugin", new Object[]{})));

        //分录已锁定金额应=0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("lockedamt")
                .setValidateInfo(ResManager.loadKDString("分录已锁定金额是否应等于0,请检查!", "ApplyPaySubmitValidator_4", "fi-ap-opplugin", new Object[]{})));

        // localAmt != 0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_applyamount")
                .setTarKeys(new String[]{"e_appseleamount"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("申请金额折结算币别不应等于0,请检查!", "ApplyPaySubmitValidator_9", "fi-ap-opplugin", new Object[]{})));

        // Same shape as the applied-amount rule above: the approved amount is checked together
        // with e_approvedseleamt.
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_approvedamt")
                .setTarKeys(new String[]{"e_approvedseleamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("核准金额折结算币别不应等于0,请检查!", "ApplyPaySubmitValidator_10", "fi-ap-opplugin", new Object[]{})));
        return entryParamMap;
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>(16);
        List<ValidateAndCorrectParam> params = new ArrayList<>(10);
        // Each rule below pairs a header field as source key with an entry field as target key.
        // Per its message, the header value must equal the sum of that entry field over all rows.
        // Every rule sets the correct flag.
        paramMap.put("entry", params);

        //申请金额：过账币
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("applyamount")
                .setTarKeys(new String[]{"e_applyamount"})
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头申请金额与分录行申请金额总和不相等,请检查!", "ApplyPaySubmitValidator_5", "fi-ar-opplugin", new Object[]{})));

        //申请金额：结算币
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("appseleamount")
                .setTarKeys(new String[]{"e_appseleamount"})
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头申请金额折结算币别与分录行申请金额折结算币别总和不相等,请检查!", "ApplyPaySubmitValidator_6", "fi-ar-opplugin", new Object[]{})));

        //核准金额：过账币
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("approvalamount")
                .setTarKeys(new String[]{"e_approvedamt"})
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头核准金额与分录行核准金额总和不相等,请检查!", "ApplyPaySubmitValidator_7", "fi-ar-opplugin", new Object[]{})));

        //核准金额：结算币
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("aprseleamount")
                .setTarKeys(new String[]{"e_approvedseleamt"})
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头核准金额折结算币别与分录行核准金额折结算币别总和不相等,请检查!", "ApplyPaySubmitValidator_8", "fi-ar-opplugin", new Object[]{})));
        return paramMap;
    }

    @Override
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        // Returns an empty list instead of null, so this validator adds no bill-total rules.
        return new ArrayList<>(0);
    }

    /**
     * Builds a new list on each call, so callers may add to it freely; it names the amount fields
     * that the rules above read, plus e_payamount.
     */
    public static List<String> getRequiredFields() {
        List<String> lst = new LinkedList<>();
        lst.add("e_approvedamt");
        lst.add("e_applyamount");
        lst.add("e_approvedseleamt");
        lst.add("e_appseleamount");
        lst.add("e_applyamount");
        lst.add("e_payamount");
        lst.add("e_paidamt");
        lst.add("lockedamt");
        lst.add("applyamount");
        lst.add("appseleamount");
        lst.add("approvalamount");
        lst.add("aprseleamount");
        return lst;
    }
}
