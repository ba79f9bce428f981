// Stand-in for the AR/AP module's set-up of a bill made by conversion: base currency, rate table, quotation and exchange rate from the org's initial settings, the check of a rate the rule brought, and unit conversion of quantities.
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

public class InitConvertHelper {

    /**
     * Fills what the converted bill lacks: "basecurrency" and "exratetable" from the org's init
     * record, "currency" (the base currency), "exratedate" (the business date, else today),
     * "quotation" ("1" when the rate of the two currencies is quoted indirectly) and a missing or
     * zero "exchangerate" (1 for the base currency, else the table's rate on the rate date, zero
     * when the table keeps none). Values the conversion already brought are kept.
     */
    public InitConvertHelper(DynamicObject org, String initEntity, DynamicObject bill, String srcEntityName) {
        InitHelper init = new InitHelper(org.getLong("id"), initEntity);
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        if (baseCurrency == null) {
            baseCurrency = init.getStandardCurrency();
            if (baseCurrency == null) {
                throw new KDBizException(ResManager.loadKDString(
                    "组织“%1$s”未设置本位币，无法由“%2$s”生成单据。", "InitConvertHelper_0", "fi-arapcommon",
                    org.getString("name"), srcEntityName));
            }
            bill.set("basecurrency", baseCurrency);
        }
        DynamicObject rateTable = bill.getDynamicObject("exratetable");
        if (rateTable == null) {
            rateTable = init.getExrateTable();
            bill.set("exratetable", rateTable);
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency == null) {
            currency = baseCurrency;
            bill.set("currency", currency);
        }
        Date rateDate = bill.getDate("exratedate");
        if (rateDate == null) {
            rateDate = bill.getDate("bizdate") == null ? new Date() : bill.getDate("bizdate");
            bill.set("exratedate", rateDate);
        }
        long currencyId = currency.getLong("id");
        long baseCurrencyId = baseCurrency.getLong("id");
        String quotation = bill.getString("quotation");
        if (quotation.isEmpty()) {
            quotation = BaseDataServiceHelper.getRateConversionConfig(currencyId, baseCurrencyId, rateDate) ? "1" : "0";
            bill.set("quotation", quotation);
        }
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        if (rate == null || rate.signum() == 0) {
            if (currencyId == baseCurrencyId) {
                rate = BigDecimal.ONE;
            } else {
                rate = BaseDataHelper.getExchangeRate(rateTable == null ? null : rateTable.getLong("id"), currencyId,
                    baseCurrencyId, quotation, rateDate);
            }
            bill.set("exchangerate", rate == null ? BigDecimal.ZERO : rate);
        }
    }

    /**
     * Checks the exchange rate a conversion brought: where the rule maps "exchangerate", the rate
     * must not be below zero (a zero rate is left for the org's rate table, see the constructor).
     */
    public static void checkExRate(ConvertRuleElement rule, DynamicObject bill) {
        if (rule != null && rule.getMapping("exchangerate") != null && bill.getBigDecimal("exchangerate").signum() < 0) {
            throw new KDBizException(ResManager.loadKDString("转换生成的单据汇率不能小于0，请检查转换规则的汇率取值。",
                "InitConvertHelper_1", "fi-arapcommon"));
        }
    }

    /**
     * How many units of toUnit one unit of fromUnit is for the material: 1 for the same unit,
     * numerator / denominator of the material's unit conversion otherwise, null when there is
     * none.
     */
    public static BigDecimal getUnitRateConv(long materialId, long fromUnitId, long toUnitId) {
        if (fromUnitId == toUnitId) {
            return BigDecimal.ONE;
        }
        DynamicObject conversion = BaseDataServiceHelper.getMUConv(materialId, fromUnitId, toUnitId);
        if (conversion == null || conversion.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conversion.getBigDecimal("numerator").divide(conversion.getBigDecimal("denominator"), 10,
            RoundingMode.HALF_UP);
    }

    /**
     * quantity x rate in the base unit, rounded to the unit's precision by its rounding rule
     * ("precisionaccount" 2 rounds down, 3 rounds up, otherwise half up); unrounded without a
     * unit. A missing quantity or rate counts as zero or one.
     */
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal rate, DynamicObject baseUnit) {
        BigDecimal qty = (quantity == null ? BigDecimal.ZERO : quantity).multiply(rate == null ? BigDecimal.ONE : rate);
        if (baseUnit == null) {
            return qty;
        }
        RoundingMode mode;
        switch (baseUnit.getString("precisionaccount")) {
            case "2":
                mode = RoundingMode.DOWN;
                break;
            case "3":
                mode = RoundingMode.UP;
                break;
            default:
                mode = RoundingMode.HALF_UP;
                break;
        }
        return qty.setScale(baseUnit.getInt("precision"), mode);
    }
}
