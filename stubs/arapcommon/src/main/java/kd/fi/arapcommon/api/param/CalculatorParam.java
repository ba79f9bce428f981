// Stand-in for the AR/AP module's inputs of a row's price calculation in a push: quantity, prices, tax, discount, adjustment and currency.
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;

public class CalculatorParam {

    private final boolean includeTax;
    private final BigDecimal qty;
    private final BigDecimal price;
    private final BigDecimal priceTax;
    private final BigDecimal taxRate;
    private final String discountMode;
    private final BigDecimal discountRate;
    private final BigDecimal discountAmt;
    private final int precision;
    private final BigDecimal exchangeRate;
    private final String quotation;
    private final int localPrecision;
    private BigDecimal adjustAmt = BigDecimal.ZERO;

    /**
     * includeTax: the price with tax leads; taxRate in percent; precision of the bill currency and
     * localPrecision of the base currency; quotation "1" for an indirect rate.
     */
    public CalculatorParam(boolean includeTax, BigDecimal qty, BigDecimal price, BigDecimal priceTax, BigDecimal taxRate,
                           String discountMode, BigDecimal discountRate, BigDecimal discountAmt, int precision,
                           BigDecimal exchangeRate, String quotation, int localPrecision) {
        this.includeTax = includeTax;
        this.qty = qty;
        this.price = price;
        this.priceTax = priceTax;
        this.taxRate = taxRate;
        this.discountMode = discountMode;
        this.discountRate = discountRate;
        this.discountAmt = discountAmt;
        this.precision = precision;
        this.exchangeRate = exchangeRate;
        this.quotation = quotation;
        this.localPrecision = localPrecision;
    }

    public boolean isIncludeTax() {
        return includeTax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getPriceTax() {
        return priceTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public String getDiscountMode() {
        return discountMode;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }

    public int getPrecision() {
        return precision;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public String getQuotation() {
        return quotation;
    }

    public int getLocalPrecision() {
        return localPrecision;
    }

    /** The row's manual adjustment, carried beside its amounts. */
    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt == null ? BigDecimal.ZERO : adjustAmt;
    }
}
