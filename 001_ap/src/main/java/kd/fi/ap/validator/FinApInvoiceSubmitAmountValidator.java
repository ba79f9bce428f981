/*
 * Declares the amount rules that a shared submit-time validator applies to an accounts-payable
 * invoice bill. There are three groups: per-row checks on the single "entry" collection, checks
 * that header totals match the sums of that collection's rows, and header-only checks. The base
 * class calls entryKeys and the three build methods and runs the parameter objects they return;
 * this class only supplies field keys, strategies and localized messages. Header fields mostly
 * mirror the row fields without the "e_" prefix.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

public class FinApInvoiceSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

    @Override
    protected List<String> entryKeys() {
        // Only the "entry" collection is named here, and both entry build methods below put their
        // parameter lists under this same key.
        List<String> entryKeys = new ArrayList<>(2);
        entryKeys.add("entry");
        return entryKeys;
    }

    /**
     *	分录字段校验
     */
    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>();
        List<ValidateAndCorrectParam> entryParams = new ArrayList<>(16);
        entryParamMap.put("entry", entryParams);

        //表体关联金额不等于0，提示：关联金额应等于0,请检查!
        if(isInDataBase) {
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_relatedamt")
                    .setValidateInfo(ResManager.loadKDString("关联金额应等于0,请检查!", "FinApInvoiceSubmitAmountValidator_1", "fi-ap-opplugin")));
        }

        // Each strategy check pairs a source field with its local-currency target field. The
        // strategy's name adds a not-null condition to the rule, stated in the message, that the
        // local-currency value must not be 0.
        entryParams.add(ValidateAndCorrectParam.New()
                //表体金额不能为0，提示：”金额(本位币)不应等于0,请检查!"
                .setSrcKey("e_amount")
                .setTarKeys(new String[]{"e_amountbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("金额(本位币)不应等于0,请检查!", "FinApInvoiceSubmitAmountValidator_2", "fi-ap-opplugin"))

        );

        //折扣额：本位币不能为0，提示：”折扣额(本位币)不应等于0,请检查!"
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("discountamt")
                .setTarKeys(new String[]{"discountlocalamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("折扣额(本位币)不应等于0,请检查!", "FinApInvoiceSubmitAmountValidator_3", "fi-ap-opplugin"))

        );

        //价税合计：本位币不能为0，提示：价税合计(本位币)不应等于0,请检查!";
        entryParams.add(ValidateAndCorrectParam.New()
                //价税合计本位币不能为0；
                .setSrcKey("e_pricetaxtotal")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                //错误信息
                .setValidateInfo(ResManager.loadKDString("价税合计(本位币)不应等于0,请检查!", "FinApInvoiceSubmitAmountValidator_4", "fi-ap-opplugin"))
        );

        return entryParamMap;
    }

    /**
     *	分录合计字段校验
     */
    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        // Each parameter here pairs a header field (source key) with the entry field whose row
        // total it must match, as the messages state. Every one of the four sets the correct flag,
        // and none sets a validation strategy.
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
        List<ValidateAndCorrectParam> params = new ArrayList<>(10);
        paramMap.put("entry", params);

        //表头应付金额本位币应等于分录金额(本位币)总和
        params.add(ValidateAndCorrectParam.New().setSrcKey("amountbase")
                .setTarKeys(new String[]{"e_amountbase"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头应付金额(本位币)与分录金额(本位币)总和不相等,请检查!", "FinApInvoiceSubmitAmountValidator_6", "fi-ap-opplugin"))
        );
        // Compares the local-currency pricetaxtotalbase with the sum of e_pricetaxtotalbase.
        params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotalbase")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头价税合计(本位币)与分录价税合计(本位币)总和不相等,请检查!", "FinApInvoiceSubmitAmountValidator_8", "fi-ap-opplugin"))
        );

        // This is the non-local counterpart of the amountbase check above: the header amount is
        // compared against the total of e_amount.
        params.add(ValidateAndCorrectParam.New().setSrcKey("amount")
                .setTarKeys(new String[]{"e_amount"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头金额与分录金额总和不相等,请检查!", "FinApInvoiceSubmitAmountValidator_5", "fi-ap-opplugin"))
        );
        // Compares the non-local pricetaxtotal with the sum of e_pricetaxtotal.
        params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal")
                .setTarKeys(new String[]{"e_pricetaxtotal"}).setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头应付金额与分录应付金额总和不相等,请检查!", "FinApInvoiceSubmitAmountValidator_7", "fi-ap-opplugin"))
        );


        return paramMap;
    }


    /**
     *	表头字段校验
     */
    @Override
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        // These are header-only checks with no entry key. Both reuse message keys _4 and _2 from
        // the row checks, so a zero local price-tax total or amount shows the same text at header
        // and row level.
        List<ValidateAndCorrectParam> params = new ArrayList<>(4);
        params.add(ValidateAndCorrectParam.New()
                //表头价税合计本位币不能为0；
                .setSrcKey("pricetaxtotal")
                .setTarKeys(new String[]{"pricetaxtotalbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                //错误信息
                .setValidateInfo(ResManager.loadKDString("价税合计(本位币)不应等于0,请检查!", "FinApInvoiceSubmitAmountValidator_4", "fi-ap-opplugin"))
        );
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("amount")
                .setTarKeys(new String[]{"amountbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("金额(本位币)不应等于0,请检查!", "FinApInvoiceSubmitAmountValidator_2", "fi-ap-opplugin"))
        );

        return params;
    }

}
