// Stand-in for the AR/AP module's price calculator that starts from the unit price without tax.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.arapcommon.enums.DiscountModeEnum;

public class UnitPriceCalculator extends AbstractPriceCalculator {

    private final BigDecimal price;

    public UnitPriceCalculator(BigDecimal qty, BigDecimal price, BigDecimal taxRate, String discountMode,
                               BigDecimal discountRate, int precision) {
        this(qty, price, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public UnitPriceCalculator(BigDecimal qty, BigDecimal price, BigDecimal taxRate, String discountMode,
                               BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.price = nz(price);
    }

    /**
     * amount = price x quantity less the discount, tax = amount x rate, total = amount + tax.
     * Example: 3 at 10.00 with 10% off and 13% tax gives 27.00, 3.51 and 30.51.
     */
    @Override
    public void calculate() {
        BigDecimal gross = price.multiply(qty);
        BigDecimal discount;
        BigDecimal actual;
        if (isMode(DiscountModeEnum.PERCENT.getValue())) {
            discount = gross.multiply(discountPercent());
            actual = price.subtract(price.multiply(discountPercent()));
        } else if (isMode(DiscountModeEnum.PERUNIT.getValue())) {
            discount = discountRate.multiply(qty);
            actual = price.subtract(discountRate);
        } else if (isMode(DiscountModeEnum.TOTAL.getValue())) {
            discount = discountAmt;
            actual = qty.signum() == 0 ? price : perUnit(gross.subtract(discount));
        } else {
            discount = BigDecimal.ZERO;
            actual = price;
        }
        amount = round(gross.subtract(discount));
        tax = round(amount.multiply(taxFactor().subtract(BigDecimal.ONE)));
        pricetaxtotal = amount.add(tax);
        actunitprice = actual.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        acttaxunitprice = actual.multiply(taxFactor()).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        unitprice = price;
        taxunitprice = price.multiply(taxFactor()).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        discountamount = round(discount);
    }
}
