// Stand-in for the AR/AP module's base-currency calculation of a row: the row calculator's amounts turned into the base currency by the exchange rate.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceLocalCalculator {

    private final IPriceCalculate calculator;
    private final BigDecimal rate;
    private final int precision;
    private final boolean isCalculate;
    private final String quotation;

    private BigDecimal amountlocal;
    private BigDecimal taxlocal;
    private BigDecimal pricetaxtotallocal;
    private BigDecimal adjustamt;
    private BigDecimal adjustamtlocal;
    private BigDecimal actunitprice;
    private BigDecimal acttaxunitprice;
    private BigDecimal discountamountlocal;

    /** Runs the row calculator first and quotes the rate directly (amount x rate). */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal rate, int precision) {
        this(calculator, rate, precision, true, "0");
    }

    /** Runs the row calculator first; quotation "1" means an indirect rate (see below). */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal rate, int precision, String quotation) {
        this(calculator, rate, precision, true, quotation);
    }

    /**
     * With isCalculate false the row calculator's amounts are taken as they are (already known
     * and set on it). Quotation "1" means an indirect rate: base amount = amount / rate;
     * otherwise base amount = amount x rate. A missing or zero rate gives zero base amounts.
     */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal rate, int precision, boolean isCalculate,
                                String quotation) {
        this.calculator = calculator;
        this.rate = rate == null ? BigDecimal.ZERO : rate;
        this.precision = precision;
        this.isCalculate = isCalculate;
        this.quotation = quotation;
    }

    /** The tax in the base currency is the base total less the base amount, so the three add up. */
    public void calculate() {
        if (isCalculate) {
            calculator.calculate();
        }
        amountlocal = toLocal(calculator.getAmount());
        pricetaxtotallocal = toLocal(calculator.getPricetaxtotal());
        taxlocal = pricetaxtotallocal.subtract(amountlocal);
        adjustamt = calculator.getAdjustamt() == null ? BigDecimal.ZERO : calculator.getAdjustamt();
        adjustamtlocal = toLocal(adjustamt);
        actunitprice = calculator.getActunitprice();
        acttaxunitprice = calculator.getActtaxunitprice();
        discountamountlocal = toLocal(calculator.getDiscountamount());
    }

    private BigDecimal toLocal(BigDecimal value) {
        return toLocal(value, rate, precision, quotation);
    }

    /** The amount in the base currency: quotation "1" divides by the rate, any other multiplies; a zero rate gives zero. */
    static BigDecimal toLocal(BigDecimal value, BigDecimal rate, int precision, String quotation) {
        if (value == null || rate.signum() == 0) {
            return BigDecimal.ZERO.setScale(precision);
        }
        if ("1".equals(quotation)) {
            return value.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return value.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /** The row's amount without tax in its own currency, as the row calculator gives it. */
    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    /** The row's amount with tax in its own currency, as the row calculator gives it. */
    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    public BigDecimal getQuantity() {
        return calculator.getQuantity();
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getDiscountamountlocal() {
        return discountamountlocal;
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }

    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }
}
