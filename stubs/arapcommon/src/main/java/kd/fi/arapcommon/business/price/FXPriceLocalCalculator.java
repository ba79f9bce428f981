// Stand-in for the AR/AP module's base-currency calculation of a fine-tuned row: the fine-tuned amounts turned into the base currency by the exchange rate.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class FXPriceLocalCalculator {

    private final FxCalculator calculator;
    private final BigDecimal rate;
    private final int precision;
    private final String quotation;

    private BigDecimal amountLocal;
    private BigDecimal taxLocal;
    private BigDecimal priceTaxTotalLocal;
    private BigDecimal adjustamtlocal;

    /** Quotation "1" divides by the rate, any other multiplies; a zero rate gives zero base amounts. */
    public FXPriceLocalCalculator(FxCalculator calculator, BigDecimal rate, int precision, String quotation) {
        this.calculator = calculator;
        this.rate = rate == null ? BigDecimal.ZERO : rate;
        this.precision = precision;
        this.quotation = quotation;
    }

    /** The base tax is the base total less the base amount, so the three add up. */
    public void calculate() {
        amountLocal = toLocal(calculator.getAmount());
        priceTaxTotalLocal = toLocal(calculator.getPricetaxtotal());
        taxLocal = priceTaxTotalLocal.subtract(amountLocal);
        adjustamtlocal = toLocal(calculator.getAdjustamt());
    }

    private BigDecimal toLocal(BigDecimal value) {
        return PriceLocalCalculator.toLocal(value, rate, precision, quotation);
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }

    /** The fine-tuned amounts are taken as final, with no discount of their own: zero. */
    public BigDecimal getDiscountamount() {
        return BigDecimal.ZERO;
    }

    public BigDecimal getDiscountamountLocal() {
        return BigDecimal.ZERO;
    }
}
