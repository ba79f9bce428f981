// Stand-in for the AR/AP module's base of the row price calculators: the shared inputs (quantity, tax rate in percent, discount, precision, adjustment) and results.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class AbstractPriceCalculator implements IPriceCalculate {

    /** Scale of unit prices. */
    protected static final int PRICE_SCALE = 10;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    protected final BigDecimal qty;
    protected final BigDecimal taxRate;
    protected final String discountMode;
    protected final BigDecimal discountRate;
    protected final int precision;
    protected final BigDecimal adjustAmt;
    protected final BigDecimal discountAmt;

    protected BigDecimal amount;
    protected BigDecimal tax;
    protected BigDecimal pricetaxtotal;
    protected BigDecimal actunitprice;
    protected BigDecimal acttaxunitprice;
    /** Unit prices before the discount, and the row's discount amount. */
    protected BigDecimal unitprice;
    protected BigDecimal taxunitprice;
    protected BigDecimal discountamount = BigDecimal.ZERO;

    /**
     * Missing numbers count as zero. The tax rate is a percentage (13 means 13%). The discount
     * rate is read by the discount mode: a percentage for PERCENT, an amount per unit for PERUNIT;
     * TOTAL takes the whole row's discount from discountAmt.
     */
    protected AbstractPriceCalculator(BigDecimal qty, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
                                      int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        this.qty = nz(qty);
        this.taxRate = nz(taxRate);
        this.discountMode = discountMode;
        this.discountRate = nz(discountRate);
        this.precision = precision;
        this.adjustAmt = nz(adjustAmt);
        this.discountAmt = nz(discountAmt);
    }

    /** Replaces the calculated (or not yet calculated) amount with tax by a known one. */
    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = pricetaxtotal;
    }

    /** Replaces the calculated (or not yet calculated) amount without tax by a known one. */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /** Replaces the calculated (or not yet calculated) tax by a known one. */
    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    @Override
    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }

    @Override
    public BigDecimal getUnitprice() {
        return unitprice;
    }

    @Override
    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    @Override
    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    @Override
    public BigDecimal getQuantity() {
        return qty;
    }

    @Override
    public BigDecimal getAdjustamt() {
        return round(adjustAmt);
    }

    protected static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Rounds an amount half up to the row's precision. */
    protected BigDecimal round(BigDecimal value) {
        return value.setScale(precision, RoundingMode.HALF_UP);
    }

    /** 1 + tax rate / 100. */
    protected BigDecimal taxFactor() {
        return BigDecimal.ONE.add(taxRate.divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
    }

    /** discount rate / 100, for the PERCENT mode. */
    protected BigDecimal discountPercent() {
        return discountRate.divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP);
    }

    protected boolean isMode(String mode) {
        return mode.equals(discountMode);
    }

    /** value / quantity at the price scale; zero when there is no quantity. */
    protected BigDecimal perUnit(BigDecimal value) {
        return qty.signum() == 0 ? BigDecimal.ZERO : value.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
    }
}
