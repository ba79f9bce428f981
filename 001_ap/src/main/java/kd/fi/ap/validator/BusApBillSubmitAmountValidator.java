/*
 * Sets up, for the business payable bill, the amount rules used by the inherited submit amount
 * validator. Three overridden hooks build lists of ValidateAndCorrectParam rules: per-row rules
 * for the "entry" and "planentity" collections, rules that compare header fields with sums over
 * rows, and header-only rules. Each rule names a source field key, optional target keys, an
 * optional strategy and a localized message. Several rules are added only when the inherited
 * isInDataBase flag is true. A static helper lists field keys, including every key these rules
 * reference.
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
 * 业务应付单提交金额校验
 * 单据体字段映射：分录-》entry 计划行-》planentity
 **/
public class BusApBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

    /**
     * Returns a new list that holds the single collection key "entry". The capacity of 2 only
     * sizes the backing array and does not limit the list.
     */
    @Override
    protected List<String> entryKeys() {
        List<String> entryKeys = new ArrayList<>(2);
        entryKeys.add("entry");
        return entryKeys;
    }

    /**
     * Returns per-row rules keyed by collection name: "entry" rows get invoiced, write-off and
     * local-currency rules, and "planentity" rows get the plan-line versions. Going by their
     * messages, a rule with no target keys expects its source field to be 0. A rule with one
     * target and no strategy expects the two fields to be equal.
     */
    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>();
        List<ValidateAndCorrectParam> entryParams = new ArrayList<>(10);
        entryParamMap.put("entry", entryParams);

        // The rules in this block are registered only when the inherited isInDataBase flag is
        // true. Otherwise the entry list starts with the local-currency invoiced rule below. For
        // example, a row with e_quantity 5 must also show e_uninvoicedqty 5 under message _2.
        if (isInDataBase) {
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedamt").setTarKeys(new String[]{"e_pricetaxtotal"}).setValidateInfo(
                    ResManager.loadKDString("未开票金额与应付金额不相等,请检查!", "BusApBillSubmitAmountValidator_0", "fi-ap-opplugin",
                            new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedqty").setTarKeys(new String[]{"e_quantity"})
                    .setValidateInfo(ResManager.loadKDString("未开票数量与数量不相等,请检查!", "BusApBillSubmitAmountValidator_2", "fi-ap-opplugin", new Object[0])));
            // This rule has no target key, so by its message the invoiced amount must be 0 at
            // submit. A row with e_invoicedamt 20 would raise message _3.
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedamt")
                    .setValidateInfo(ResManager.loadKDString("已开票金额应等于0,请检查!", "BusApBillSubmitAmountValidator_3", "fi-ap-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedqty")
                    .setValidateInfo(ResManager.loadKDString("已开票数量应等于0,请检查!", "BusApBillSubmitAmountValidator_5", "fi-ap-opplugin", new Object[0])));
            // e_unwoffamt is also added later with a different target and a strategy. Each add
            // call is a separate rule, so both rules apply when this block runs.
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffamt").setTarKeys(new String[]{"e_pricetaxtotal"}).setValidateInfo(
                    ResManager.loadKDString("分录未冲回金额与应付金额不相等,请检查!", "BusApBillSubmitAmountValidator_17", "fi-ap-opplugin",
                            new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffqty").setTarKeys(new String[]{"e_quantity"})
                    .setValidateInfo(ResManager.loadKDString("分录未冲回数量与数量不相等,请检查!", "BusApBillSubmitAmountValidator_18", "fi-ap-opplugin", new Object[0])));
        }
        // From here on, rules are added whatever the isInDataBase flag says. These cover
        // local-currency invoiced and write-off amounts that are checked against
        // e_pricetaxtotalbase.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedlocamt")
                .setValidateInfo(ResManager.loadKDString("已开票金额(本位币)应等于0,请检查!", "BusApBillSubmitAmountValidator_4", "fi-ap-opplugin", new Object[0])));
        // By message _19, the local write-off balance must equal the local payable amount. For
        // example, e_pricetaxtotalbase 1130 requires e_unwofflocamt 1130.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwofflocamt").setTarKeys(new String[]{"e_pricetaxtotalbase"}).setValidateInfo(
                ResManager.loadKDString("分录未冲回金额(本位币)与应付金额(本位币)不相等,请检查!", "BusApBillSubmitAmountValidator_19", "fi-ap-opplugin",
                        new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedlocamt")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"}).setValidateInfo(
                        ResManager.loadKDString("未开票金额(本位币)与应付金额(本位币)不相等,请检查!", "BusApBillSubmitAmountValidator_1", "fi-ap-opplugin",
                                new Object[0])));
        //其他一些只需要有值的判断
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_tax").setTarKeys(new String[]{"e_taxlocalamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(
                        ResManager.loadKDString("税额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_31", "fi-ap-opplugin",
                                new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_discountamount")
                .setTarKeys(new String[]{"e_discountlocalamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(
                        ResManager.loadKDString("折扣额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_32", "fi-ap-opplugin",
                                new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_amount").setTarKeys(new String[]{"e_localamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("金额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_33", "fi-ap-opplugin", new Object[0])));
        //本位币金额不能为空
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_pricetaxtotal")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("应付金额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_34", "fi-ap-opplugin", new Object[0])));
        // These rules keep the same pattern. The source is a transaction-currency field and the
        // single target is its local-currency twin, checked with
        // NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO. Each message reports a local amount that equals 0.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffamt").setTarKeys(new String[]{"e_unwofflocamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("未冲回应付金额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_35", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffnotaxamt").setTarKeys(new String[]{"e_unwoffnotaxlocamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("未冲回金额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_36", "fi-ap-opplugin", new Object[0])));

        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwofftax").setTarKeys(new String[]{"e_unwofftaxlocal"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("未冲回税额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_37", "fi-ap-opplugin", new Object[0])));
        // e_uninvoicedamt now gets a second rule, paired with its local twin, alongside the
        // equality rule against e_pricetaxtotal added in the isInDataBase block.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedamt").setTarKeys(new String[]{"e_uninvoicedlocamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("未开票应付金额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_38", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvnotaxamt").setTarKeys(new String[]{"e_uninvnotaxlocalamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("未开票金额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_39", "fi-ap-opplugin", new Object[0])));

        // The plan-line rules mirror the entry rules. They require uninvoiced to equal payable in
        // both currencies, invoiced to be 0, and non-zero local amounts. Unlike the entry block,
        // none of these are gated by isInDataBase.
        List<ValidateAndCorrectParam> planEntryParams = new ArrayList<>(16);
        entryParamMap.put("planentity", planEntryParams);

        // By message _20, a plan line with planpricetax 500 must show p_uninvoicedamt 500.
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_uninvoicedamt").setTarKeys(new String[]{"planpricetax"}).setValidateInfo(
                ResManager.loadKDString("计划行未开票金额与应付金额不相等,请检查!", "BusApBillSubmitAmountValidator_20", "fi-ap-opplugin",
                        new Object[0])));
        // No target key is given, so by its message the plan line's invoiced amount must be 0.
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_invoicedamt")
                .setValidateInfo(ResManager.loadKDString("计划行已开票金额不等于0,请检查!", "BusApBillSubmitAmountValidator_22", "fi-ap-opplugin", new Object[0])));
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_uninvoicedlocamt").setTarKeys(new String[]{"planpricetaxloc"})
                .setValidateInfo(ResManager.loadKDString("计划行未开票金额(本位币)与应付金额(本位币)不相等,请检查!", "BusApBillSubmitAmountValidator_21", "fi-ap-opplugin",
                        new Object[0])));
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_invoicedlocamt")
                .setValidateInfo(ResManager.loadKDString("计划行已开票金额(本位币)不等于0,请检查!", "BusApBillSubmitAmountValidator_23", "fi-ap-opplugin", new Object[0])));

        // The plan payable amount is paired with its local twin under the non-zero local strategy,
        // following the entry rule for e_pricetaxtotal.
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("planpricetax").setTarKeys(new String[]{"planpricetaxloc"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("计划行应付金额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_40", "fi-ap-opplugin", new Object[0])));
        // p_uninvoicedamt also has the equality rule at the top of this list. This is a second,
        // separate rule on the same source.
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_uninvoicedamt").setTarKeys(new String[]{"p_uninvoicedlocamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(
                        ResManager.loadKDString("计划行未开票应付金额(本位币)不应等于0,请检查!", "BusApBillSubmitAmountValidator_41", "fi-ap-opplugin", new Object[0])));
        // The returned map has two keys, "entry" and "planentity", and each list is built fresh on
        // every call.
        return entryParamMap;
    }

    /**
     * Returns rules that compare a header field, the source key, with the sum of the target key
     * over a collection's rows, keyed by collection name. For example, entry rows with e_amount 40
     * and 60 require header amount 100 under message _6.
     */
    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
        List<ValidateAndCorrectParam> params = new ArrayList<>(10);
        paramMap.put("entry", params);

        // setCorrectFlag(true) is applied to each of the ten entry sum rules in this list.
        params.add(ValidateAndCorrectParam.New().setSrcKey("amount").setTarKeys(new String[]{"e_amount"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头金额与分录金额总和不相等,请检查!", "BusApBillSubmitAmountValidator_6", "fi-ap-opplugin",
                        new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[]{"e_pricetaxtotal"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头应付金额与分录应付金额总和不相等,请检查!", "BusApBillSubmitAmountValidator_7", "fi-ap-opplugin",
                        new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedamt").setTarKeys(new String[]{"e_uninvoicedamt"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头未开票金额与分录未开票金额总和不相等,请检查!", "BusApBillSubmitAmountValidator_8", "fi-ap-opplugin",
                        new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("localamt").setTarKeys(new String[]{"e_localamt"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头金额(本位币)与分录金额(本位币)总和不相等,请检查!", "BusApBillSubmitAmountValidator_9", "fi-ap-opplugin",
                        new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotalbase").setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setCorrectFlag(true).setValidateInfo(
                        ResManager.loadKDString("表头应付金额(本位币)与分录应付金额(本位币)总和不相等,请检查!", "BusApBillSubmitAmountValidator_10",
                                "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedlocamt").setTarKeys(new String[]{"e_uninvoicedlocamt"})
                .setCorrectFlag(true).setValidateInfo(
                        ResManager.loadKDString("表头未开票金额(本位币)与分录未开票金额(本位币)总和不相等,请检查!", "BusApBillSubmitAmountValidator_11", "fi-ap-opplugin",
                                new Object[0])));
        // Header tax is checked against the sum of e_tax, and taxlocamt against the sum of
        // e_taxlocalamt. The header and entry local tax keys are spelled differently.
        params.add(ValidateAndCorrectParam.New().setSrcKey("tax").setTarKeys(new String[]{"e_tax"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头税额与分录税额总和不相等,请检查!", "BusApBillSubmitAmountValidator_12", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("taxlocamt").setTarKeys(new String[]{"e_taxlocalamt"}).setCorrectFlag(true).
                setValidateInfo(ResManager.loadKDString("表头税额(本位币)与分录税额(本位币)总和不相等,请检查!", "BusApBillSubmitAmountValidator_14", "fi-ap-opplugin",
                        new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("unwoffamt").setTarKeys(new String[]{"e_unwoffamt"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头未冲回金额与分录未冲回金额总和不相等,请检查!", "BusApBillSubmitAmountValidator_15", "fi-ap-opplugin",
                        new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("unwofflocamt").setTarKeys(new String[]{"e_unwofflocamt"}).setCorrectFlag(true).
                setValidateInfo(ResManager.loadKDString("表头未冲回金额(本位币)与分录未冲回金额(本位币)总和不相等,请检查!", "BusApBillSubmitAmountValidator_16", "fi-ap-opplugin",
                        new Object[0])));
        // The two plan-line sum rules do not set the correct flag, unlike the entry sums above.
        // Both require the header payable amount to equal the plan-line sum, once in transaction
        // currency and once in local currency.
        List<ValidateAndCorrectParam> planEntryParams = new ArrayList<>(16);
        paramMap.put("planentity", planEntryParams);
        // For example, plan lines with planpricetax 300 and 200 require header pricetaxtotal 500
        // under message _24.
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[]{"planpricetax"}).
                setValidateInfo(ResManager.loadKDString("表头应付金额与计划行应付金额总和不相等,请检查!", "BusApBillSubmitAmountValidator_24", "fi-ap-opplugin",
                        new Object[0])));
        planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotalbase").setTarKeys(new String[]{"planpricetaxloc"}).
                setValidateInfo(ResManager.loadKDString("表头应付金额(本位币)与计划行应付金额(本位币)总和不相等,请检查!", "BusApBillSubmitAmountValidator_25", "fi-ap-opplugin",
                        new Object[0])));
        return paramMap;
    }

    /**
     * Returns rules that compare header fields with each other, with no row involved.
     */
    @Override
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList<>(16);
        // Only when isInDataBase is true, the header unwoffamt and uninvoicedamt must each equal
        // pricetaxtotal, going by their messages.
        if (isInDataBase) {
            params.add(ValidateAndCorrectParam.New().setSrcKey("unwoffamt").setTarKeys(new String[]{"pricetaxtotal"})
                    .setValidateInfo(ResManager.loadKDString("表头未冲回金额与表头应付金额不相等,请检查!", "BusApBillSubmitAmountValidator_28", "fi-ap-opplugin", new Object[0])));
            params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedamt").setTarKeys(new String[]{"pricetaxtotal"})
                    .setValidateInfo(ResManager.loadKDString("表头未开票金额与表头应付金额不相等,请检查!", "BusApBillSubmitAmountValidator_26", "fi-ap-opplugin", new Object[0])));
        }
        // The local-currency versions are always added. uninvoicedlocamt and unwofflocamt must
        // each equal pricetaxtotalbase.
        params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedlocamt").setTarKeys(new String[]{"pricetaxtotalbase"})
                .setValidateInfo(ResManager.loadKDString("表头未开票金额(本位币)与表头应付金额(本位币)不相等,请检查!", "BusApBillSubmitAmountValidator_27", "fi-ap-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("unwofflocamt").setTarKeys(new String[]{"pricetaxtotalbase"})
                .setValidateInfo(ResManager.loadKDString("表头未冲回金额(本位币)与表头应付金额(本位币)不相等,请检查!", "BusApBillSubmitAmountValidator_29", "fi-ap-opplugin", new Object[0])));
        // With two target keys, message _30 reads as amount plus tax checked against
        // pricetaxtotal. For example, amount 100 and tax 13 require pricetaxtotal 113.
        params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[]{"amount", "tax"})
                .setValidateInfo(ResManager.loadKDString("表头金额与税额相加与表头应付金额不相等,请检查!", "BusApBillSubmitAmountValidator_30", "fi-ap-opplugin", new Object[0])));
        return params;
    }

    /**
     * Returns a new LinkedList on each call, so a caller can add to it without touching other
     * callers' lists. Besides the header, entry and plan keys used by the rules above, it also
     * lists billstatus, quantity, amountbase, e_amountbase, entry.seq and exchangerate, which no
     * rule here names.
     */
    public static List<String> getRequiredFields() {
        List<String> lst = new LinkedList<String>();
        lst.add("billstatus");
        lst.add("amount");
        lst.add("localamt");
        lst.add("pricetaxtotal");
        lst.add("tax");
        lst.add("amountbase");
        lst.add("pricetaxtotalbase");
        lst.add("uninvoicedamt");
        lst.add("uninvoicedlocamt");
        lst.add("quantity");
        lst.add("e_amount");
        lst.add("e_localamt");
        lst.add("e_tax");
        lst.add("e_pricetaxtotal");
        lst.add("e_pricetaxtotalbase");
        lst.add("e_amountbase");
        lst.add("e_quantity");
        lst.add("e_invoicedamt");
        lst.add("e_invoicedlocamt");
        lst.add("e_uninvoicedamt");
        lst.add("e_uninvoicedlocamt");

        lst.add("e_invoicedqty");
        lst.add("e_uninvoicedqty");
        // "entry.seq" is the only key in this list written with its collection prefix. The other
        // entry and plan keys are given by bare field name.
        lst.add("entry.seq");
        lst.add("e_unwoffamt");
        lst.add("e_unwofflocamt");
        lst.add("e_unwoffqty");
        lst.add("unwoffamt");
        lst.add("unwofflocamt");
        lst.add("taxlocamt");
        lst.add("e_taxlocalamt");
        // The plan-line keys start here. They cover each field that the planentity row and sum
        // rules read.
        lst.add("p_uninvoicedamt");
        lst.add("planpricetax");
        lst.add("p_uninvoicedlocamt");
        lst.add("planpricetaxloc");
        lst.add("p_invoicedamt");
        lst.add("p_invoicedlocamt");
        lst.add("e_discountamount");
        lst.add("e_discountlocalamt");
        // exchangerate is not a source or target of any rule in this class.
        lst.add("exchangerate");
        lst.add("e_unwoffnotaxamt");
        lst.add("e_unwoffnotaxlocamt");
        lst.add("e_unwofftax");
        lst.add("e_unwofftaxlocal");
        lst.add("e_uninvnotaxlocalamt");
        lst.add("e_uninvnotaxamt");
        return lst;
    }
}
