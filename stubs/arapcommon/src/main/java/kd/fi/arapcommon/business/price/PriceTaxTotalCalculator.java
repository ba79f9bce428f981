// Stand-in for the AR/AP module's price calculator that starts from the row's amount with tax.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The amount with tax is taken as already discounted, so the discount inputs do not change the
 * row's amounts here.
 */
public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

    private final BigDecimal givenPricetaxtotal;
    /** Unit prices that a pushed row brings along and keeps (zero where not given). */
    private final boolean keepPrices;
    private final BigDecimal givenUnitprice;
    private final BigDecimal givenTaxunitprice;

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal pricetaxtotal, BigDecimal taxRate, String discountMode,
                                   BigDecimal discountRate, int precision) {
        this(qty, pricetaxtotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal pricetaxtotal, BigDecimal taxRate, String discountMode,
                                   BigDecimal discountRate, int precision, BigDecimal adjustAmt,
                                   BigDecimal discountAmt) {
        this(false, BigDecimal.ZERO, BigDecimal.ZERO, qty, pricetaxtotal, taxRate, discountMode, discountRate,
            precision, adjustAmt, discountAmt);
    }

    /**
     * With isBotpPush the row's given unit prices (without and with tax; zero where not given) are
     * kept instead of being worked out from the total.
     */
    public PriceTaxTotalCalculator(boolean isBotpPush, BigDecimal unitprice, BigDecimal taxunitprice, BigDecimal qty,
                                   BigDecimal pricetaxtotal, BigDecimal taxRate, String discountMode,
                                   BigDecimal discountRate, int precision, BigDecimal adjustAmt,
                                   BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.givenPricetaxtotal = nz(pricetaxtotal);
        this.keepPrices = isBotpPush;
        this.givenUnitprice = nz(unitprice);
        this.givenTaxunitprice = nz(taxunitprice);
    }

    /**
     * amount = total / (1 + rate), tax = total - amount; the unit prices are the total and the
     * amount per unit. Example: 113.00 for 2 at 13% gives 100.00, 13.00, 56.5 and 50.
     */
    @Override
    public void calculate() {
        pricetaxtotal = round(givenPricetaxtotal);
        amount = pricetaxtotal.divide(taxFactor(), precision, RoundingMode.HALF_UP);
        tax = pricetaxtotal.subtract(amount);
        acttaxunitprice = perUnit(pricetaxtotal);
        actunitprice = acttaxunitprice.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP);
        unitprice = keepPrices && givenUnitprice.signum() != 0 ? givenUnitprice : actunitprice;
        taxunitprice = keepPrices && givenTaxunitprice.signum() != 0 ? givenTaxunitprice : acttaxunitprice;
    }
}
