// Stand-in for the AR/AP module's price calculator that starts from the unit price with tax.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.arapcommon.enums.DiscountModeEnum;

public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    private final BigDecimal taxPrice;

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
                                  BigDecimal discountRate, int precision) {
        this(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
                                  BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.taxPrice = nz(taxUnitPrice);
    }

    /**
     * total = price with tax x quantity less the discount, amount = total / (1 + rate), tax =
     * total - amount; the discount is taken off the price with tax. Example: 2 at 113.00 with 13%
     * tax gives 226.00, 200.00 and 26.00.
     */
    @Override
    public void calculate() {
        BigDecimal gross = taxPrice.multiply(qty);
        BigDecimal discount;
        BigDecimal actual;
        if (isMode(DiscountModeEnum.PERCENT.getValue())) {
            discount = gross.multiply(discountPercent());
            actual = taxPrice.subtract(taxPrice.multiply(discountPercent()));
        } else if (isMode(DiscountModeEnum.PERUNIT.getValue())) {
            discount = discountRate.multiply(qty);
            actual = taxPrice.subtract(discountRate);
        } else if (isMode(DiscountModeEnum.TOTAL.getValue())) {
            discount = discountAmt;
            actual = qty.signum() == 0 ? taxPrice : perUnit(gross.subtract(discount));
        } else {
            discount = BigDecimal.ZERO;
            actual = taxPrice;
        }
        pricetaxtotal = round(gross.subtract(discount));
        amount = pricetaxtotal.divide(taxFactor(), precision, RoundingMode.HALF_UP);
        tax = pricetaxtotal.subtract(amount);
        acttaxunitprice = actual.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        actunitprice = actual.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP);
        taxunitprice = taxPrice;
        unitprice = taxPrice.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP);
        discountamount = round(discount);
    }
}
